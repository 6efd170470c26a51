/*
 * Lets the script side pick files with the system picker and get back paths to copies in the
 * external cache directory. chooseFile stores the caller's callback in shared companion state and
 * starts an ACTION_GET_CONTENT picker under a fixed request code. The listener from initListener
 * copies each returned URI with copyUriToFile, which names the copy through getFileNameFromUri and
 * generateUniqueFileName, and then passes the collected paths to the callback. Failures come back
 * as empty strings or empty arrays.
 */
package uts.sdk.modules.hanmakerFileManager

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.indexOf
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.minus
import io.dcloud.uts.split
import io.dcloud.uts.substring
import io.dcloud.uts.utsArrayOf
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * 文件管理
 */
open class FileManager {
	companion object {
		/**
		 * 复制文件到缓存目录
		 */
		fun copyUriToFile(context: Context, uri: Uri): String {
			val contentResolver = context.contentResolver;

			// 获取原始文件名
			val originalFileName = getFileNameFromUri(context, uri);

			// 获取MIME类型
			val mimeType = contentResolver.getType(uri) ?: "";

			// 生成唯一的文件名，避免重复
			val uniqueFileName = generateUniqueFileName(originalFileName, mimeType);

			// The existing-name check in generateUniqueFileName looks in the app context's cache
			// directory, which matches this one when the caller passes the app context, as the
			// listener does.
			val targetFile = File(context.getExternalCacheDir(), uniqueFileName);

			try {
				// A null stream gives "", the same marker as a failed copy, and the listener drops
				// such paths.
				val inputStream = contentResolver.openInputStream(uri) ?: return "";

				// 使用缓冲流
				val bufferedInputStream = BufferedInputStream(inputStream, 256 * 1024);
				val bufferedOutputStream = BufferedOutputStream(FileOutputStream(targetFile), 256 * 1024);

				// Only len bytes are written each time, so a short last chunk is not padded: a 600
				// KB file is copied as 256, 256, then 88 KB before read returns -1.
				val buffer = ByteArray(256 * 1024); // 256KB缓冲区
				var len: Int;

				// 持续循环读写操作，直到文件全部被复制（read方法返回-1）
				while (true) {
					len = bufferedInputStream.read(buffer);
					if (len == -1) {
						break;
					}
					bufferedOutputStream.write(buffer, 0, len);
				}

				// 刷新缓冲区并关闭流
				bufferedInputStream.close();
				// Closing the buffered output stream flushes its buffer; the tail of the file is
				// written only then.
				bufferedOutputStream.close();
			} catch (expection: Throwable) {
				console.log(expection);
				return "";
			}

			return targetFile.getPath();
		}

		/**
		 * 生成唯一的文件名，避免重复
		 */
		fun generateUniqueFileName(originalName: String, mimeType: String): String {
			// Only the last path segment is kept: "a/b/c.txt" becomes "c.txt".
			val baseFileName = baseName(originalName);
			var fileName = baseFileName;
			var extension = "";

			// 如果原始文件名为空，使用时间戳和MIME类型推断扩展名
			if (fileName == "") {
				// With no usable name the result is "temp_" plus Date.now() plus the extension for
				// the MIME type, or no extension when it is empty or unknown.
				val timestamp = Date.now();
				val guessedExtension = if (mimeType != "") getExtensionFromMimeType(mimeType) else "";
				return "temp_" + timestamp + guessedExtension;
			}

			// 分离文件名和扩展名
			val lastDotIndex = fileName.lastIndexOf(".");
			// The split is at the last dot: "archive.tar.gz" gives "archive.tar" and ".gz", and a
			// name with no dot keeps an empty extension.
			if (lastDotIndex >= 0) {
				extension = fileName.substring(lastDotIndex);
				fileName = fileName.substring(0, lastDotIndex);
			}

			// 检查文件是否已存在，如果存在则添加时间戳
			val appContext = UTSAndroid.getAppContext();
			if (appContext != null) {
				val testFile = File(appContext.getExternalCacheDir(), baseFileName);
				if (testFile.exists()) {
					// The timestamp goes before the extension, so an existing "photo.jpg" becomes
					// "photo_<now>.jpg".
					return fileName + "_" + Date.now() + extension;
				}
			}

			return baseFileName;
		}

		/**
		 * 只保留文件名的最后一段
		 */
		private fun baseName(name: String): String {
			// Both separators are stripped, so "dir\\x.txt" gives "x.txt", and a trailing slash
			// gives "".
			val last = name.substringAfterLast('/').substringAfterLast('\\');
			// "." and ".." become "", which sends the caller to the temp_ naming.
			return if (last == "." || last == "..") "" else last;
		}

		/**
		 * 根据MIME类型获取文件扩展名
		 */
		fun getExtensionFromMimeType(mimeType: String): String {
			val mimeTypeMap = MimeTypeMap.getSingleton();
			val extension = mimeTypeMap.getExtensionFromMimeType(mimeType);
			if (extension != null) {
				// The dot is added here because MimeTypeMap returns the extension without one, or
				// null when the type is unknown.
				return "." + extension;
			}
			return "";
		}

		/**
		 * 根据URI获取原始文件名
		 */
		fun getFileNameFromUri(context: Context, uri: Uri): String {
			val contentResolver = context.contentResolver;
			var fileName = "";

			// 尝试从content provider获取文件名
			val cursor = contentResolver.query(uri, utsArrayOf(OpenableColumns.DISPLAY_NAME).toTypedArray(), null, null, null);
			if (cursor != null) {
				try {
					// Only the first row's display name is read.
					if (cursor.moveToFirst()) {
						val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
						if (nameIndex != -1) {
							fileName = cursor.getString(nameIndex);
						}
					}
				} catch (expection: Throwable) {
					console.log("获取文件名失败:", expection);
				} finally {
					cursor.close();
				}
			}

			// 如果content provider方式失败，尝试从URI路径获取
			if (fileName == "") {
				try {
					val uriString = uri.toString();
					if (uriString.startsWith("content://")) {
						// 尝试从URI路径中提取文件名
						val pathSegments = uriString.split("/");
						if (pathSegments.length > 0) {
							val lastSegment = pathSegments[pathSegments.length - 1];
							val queryIndex = lastSegment.indexOf("?");
							if (queryIndex > 0) {
								fileName = lastSegment.substring(0, queryIndex);
							} else {
								fileName = lastSegment;
							}
						}
					}
				} catch (expection: Throwable) {
					console.log("从URI获取文件名失败:", expection);
				}
			}

			return baseName(fileName);
		}

		/**
		 * The same code launches the picker and is matched in the result listener.
		 */
		private var customRequestCode: Number = 12000; // 使用自定义常量
		/**
		 * A non-null value means a pick is in progress; a second chooseFile call before the result
		 * arrives replaces it.
		 */
		private var currentCallback: MyCallBack? = null;
		private fun initListener() {
			if (currentCallback == null) {
				// The listener sees every activity result and ignores those with another request
				// code or with no pending callback.
				UTSAndroid.onAppActivityResult({ requestCode: Int, resultCode: Int, data: Intent? ->
					if (requestCode == customRequestCode.toInt() && currentCallback != null) {
						if (resultCode == Activity.RESULT_OK) {
							if (data != null) {
								try {
									val clipData = data.getClipData();
									if (clipData != null) {
										// 处理多文件选择
										val paths: UTSArray<String> = UTSArray();

										// Items whose copy fails are skipped, so the list can be
										// shorter than the selection or empty.
										for (i in 0 until clipData.getItemCount()) {
											val item = clipData.getItemAt(i);
											val uri = item.getUri();

											if (uri != null) {
												val filePath = copyUriToFile(UTSAndroid.getAppContext()!!, uri);
												if (filePath != "") {
													paths.push(filePath);
												}
											}
										}
										currentCallback!!.complete(paths);
									} else {
										// 处理单文件选择
										val uri = data.getData();
										if (uri != null) {
											val filePath = copyUriToFile(UTSAndroid.getAppContext()!!, uri);
											if (filePath != "") {
												currentCallback!!.complete(utsArrayOf(filePath));
											} else {
												currentCallback!!.complete(UTSArray<String>());
											}
										} else {
											currentCallback!!.complete(UTSArray<String>());
										}
									}
								} catch (expection: Throwable) {
									// Any error during copying gives the caller an empty array.
									currentCallback!!.complete(UTSArray<String>());
									console.log("文件处理错误:", expection);
								}
							} else {
								currentCallback!!.complete(UTSArray<String>());
							}
						} else {
							// 用户取消选择
							console.log("用户取消了文件选择");
							// Cancel gives the same empty array as failure, and the callback is
							// then cleared so later results are ignored.
							currentCallback!!.complete(UTSArray<String>());
						}

						// 清理回调，避免重复调用
						currentCallback = null;
					}
				});
			}
		}

		/**
		 * 选择文件
		 */
		public fun chooseFile(callback: MyCallBack) {
			// This has to run before the callback is stored, because initListener registers only
			// while currentCallback is null.
			initListener()
			currentCallback = callback

			val intent = Intent(Intent.ACTION_GET_CONTENT);
			// 设置文件类型
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			// CATEGORY_OPENABLE limits results to URIs that can be opened as streams, which
			// copyUriToFile needs.
			intent.addCategory(Intent.CATEGORY_OPENABLE);

			// 启用多选
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

			// 指定数量限制
			intent.putExtra("android.intent.extra.MAX_ITEMS", 10); // 最多10个
			// These extras are only hints to the picker; the result listener copies every item
			// returned, however many.
			intent.putExtra("max_select_count", 10);

			// 检查系统是否支持该Intent
			if (intent.resolveActivity(UTSAndroid.getUniActivity()!!.getPackageManager()) != null) {
				// 启动文件选择器
				UTSAndroid.getUniActivity()!!.startActivityForResult(intent, customRequestCode.toInt());
			}
		}
	}
}
