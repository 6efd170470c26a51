/*
 * Lists files in a directory on external storage after asking for read permission, and gives each
 * file a random id that can later become a readable copy in the app's external cache. A lazily
 * created single instance holds the activity and three maps: id to FileInfo, id to File, and
 * absolute path to id. getFileListInTargetDir requests permission and then runs readTargetDir,
 * which fills the maps through addFileInfoToMap. getFilePathById can only find ids stored there.
 * Failures come back as resolved FileResults with a non-200 code, because the promise's reject
 * callback is never called.
 */
package uts.sdk.modules.hanmakerFilePicker

import android.app.Activity
import android.os.Environment
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.wrapUTSPromise
import io.dcloud.uts.console
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.div
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.parseFloat
import io.dcloud.uts.toFixed
import io.dcloud.uts.charAt
import java.io.File

open class Management {
	/**
	 * Resolver of the latest getFileListInTargetDir promise, which rejectWithError uses to report
	 * code 201.
	 */
	private var pendingPromiseResolve: ((result: FileResult) -> Unit)? = null

	companion object {
		private var instance: Management? = null

		private val ERROR_FAILED = "调用失败"
		internal val ERROR_DIRECTORY_NOT_FOUND = "目录不存在"
		internal val ERROR_PARTIALLY_AGREE_GRANTEDLIST = "用户仅同意了 grantedList 中的权限"
		internal val ERROR_REJECT_DO_NOT_ASK_AGAIN = "用户拒绝了权限，并且选择不再询问"
		internal val ERROR_REJECT_PARTIALLY_AGREE_GRANTEDLIST = "用户拒绝了部分权限，仅允许了 grantedList 中的权限"
		/**
		 * If the constructor throws because no activity is available, instance stays null and the
		 * next call tries again.
		 */
		public fun getInstance(): Management {
			if (instance == null) {
				instance = Management()
			}
			return instance!!
		}
		public fun formatBytes(bytes: Number): String {
			val k = 1024
			val sizes = utsArrayOf(
				"B",
				"KB",
				"MB",
				"GB",
				"TB"
			)

			if (bytes.toDouble() == 0.0) {
				return "0 B"
			}

			// The exponent picks the unit. For 1536, log(1536)/log(1024) ≈ 1.06 floors to 1, and
			// 1536/1024 = 1.5. toFixed(2) gives "1.50", and parseFloat drops the zero, giving "1.5
			// KB".
			val i = Math.floor(Math.log(bytes) / Math.log(k))
			return (parseFloat(((bytes / Math.pow(k, i)).toFixed(2))) + " " + sizes.get(i)!!)
		}
		public fun generateRandomString(length: Number): String{
			var result = ""
			val characters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
			
			var i: Number = 0
			while (i < length) {
				// Flooring Math.random() * 62 gives an index from 0 to 61 into the 62-character
				// set.
				result += characters.charAt(Math.floor(Math.random() * 62))
				i++
			}

			return result
		}
	}

	private var fileInfoMap = Map<String, FileInfo>() // 用于存储文件信息的映射
	private var fileMap = Map<String, File>() // 用于存储文件的映射
	/**
	 * Lets a file that is listed again keep its first id and FileInfo.
	 */
	private var fileInfoMapByPath = Map<String, String>() // 用于通过路径存储文件信息的映射

	private var activity: Activity? = null

	/**
	 * Private, so instances come only from getInstance.
	 */
	private constructor() {
		try {
			this.activity = UTSAndroid.getUniActivity()
			if (this.activity == null) {
				throw UTSError("get uni activity fail")
			}

		} catch (e: Throwable) {
			throw UTSError("Management 初始化失败: " + e.toString())
		}
	}

	public fun getFileListInTargetDir(options: GetFileListOptions): UTSPromise<FileResult> {
		return UTSPromise(fun(resolve: (result: FileResult) -> Unit, _reject: (error: Any?) -> Unit) {
			try {
				if (activity == null) {
					throw UTSError("Activity 不可用")
				}
				this.pendingPromiseResolve = resolve


				// Codes resolved here: 200 from readTargetDir, 201 when the grant is incomplete,
				// 403 for denial with do-not-ask-again, and 401 otherwise.
				val permissionsToRequest = utsArrayOf(
					"android.permission.READ_EXTERNAL_STORAGE",
				)

				// 请求文件读取权限
				xxPermissions.requestSystemPermission(permissionsToRequest, "", fun(isGranted: Boolean, _grantedList: UTSArray<String>){
					if (isGranted){
						this.readTargetDir(options, fun (result: FileResult){
							resolve(result)
						})
					}
					else{
						val err = FileResultImpl(
							201,
							null,
							ERROR_PARTIALLY_AGREE_GRANTEDLIST,
						)
						resolve(err)
					}
				}, fun(doNotAsk: Boolean, _grantedList: UTSArray<String>){
					if (doNotAsk){
						val err = FileResultImpl(
							403,
							null,
							ERROR_REJECT_DO_NOT_ASK_AGAIN,
						)

						resolve(err)
					}
					val err = FileResultImpl(
						401,
						null,
						ERROR_REJECT_PARTIALLY_AGREE_GRANTEDLIST,
					)

					resolve(err)
				})
			} catch (error: Throwable) {
				val errorMessage: String = ERROR_FAILED
				this.rejectWithError(errorMessage + ": " + error.toString())
			}
		});
	}

	/**
	 * Results go to callBack, while the returned promise completes with Unit. The codes are 404
	 * for a missing path or a non-directory, 201 when listFiles returns null, and 200 with the
	 * collected entries.
	 */
	internal fun readTargetDir(options: GetFileListOptions, callBack: ((result: FileResult) -> Unit)?): UTSPromise<Unit> {
		return wrapUTSPromise(suspend w@{
			var dir = options.directory
			val recursion = options.recursion
			val fs: File
			// A leading slash is appended to the storage root string, so "/Download" becomes
			// <root>/Download. A relative name resolves under the root, and null lists the root
			// itself.
			if (dir != null && dir.startsWith("/")) {
				val absolutePath: String = Environment.getExternalStorageDirectory().getAbsolutePath() + dir
				fs = File(absolutePath)
			} else {
				val storageDir: File = Environment.getExternalStorageDirectory()
				fs = if (dir != null) File(storageDir, dir) else storageDir
			}

			if (!fs.exists() || !fs.isDirectory()) {
				callBack?.invoke(FileResultImpl(404, null, ERROR_DIRECTORY_NOT_FOUND));
				return@w;
			}

			val files: UTSArray<FileInfo> = utsArrayOf<FileInfo>()
			val filePathList: Array<File> = fs.listFiles() ?: run {
				callBack?.invoke(FileResultImpl(201, null, ERROR_FAILED))
				return@w
			}
			for (item in filePathList) {
				if (item.isFile) {
					files.push(this.addFileInfoToMap(item))
				}
				// Without recursion, a directory is listed with size 0 and type "directory", and
				// its absolute path takes the place of an id. It is not put into fileMap, so
				// getFilePathById cannot resolve it.
				if (item.isDirectory()) {
					// 递归遍历子目录
					if (recursion != true) {
						// 不递归
						files.push(FileInfo(
							item.getAbsolutePath(),
							item.getName(),
							0,
							"0 B",
							"directory",
							false,
							item.lastModified()
						))
					} else {
						// 递归
						// 拼接当前目录
						val newPath: String = if (dir != null && dir.endsWith("/")) {
							dir + item.name
						} else {
							dir + "/" + item.name
						}
						// Each subdirectory goes through getFileListInTargetDir again, so
						// permission is requested once more. Its files are appended flat into this
						// list, and any non-200 result adds nothing.
						val options = GetFileListOptions(newPath, recursion);
						val res: FileResult = this.getFileListInTargetDir(options).await()
						if (res.code.toInt() == 200) {
							val subDirFileList = res.data?.files
							if (subDirFileList != null && subDirFileList.size > 0) {
								for (i in 0 until subDirFileList.size) {
									val item: FileInfo = subDirFileList[i]
									files.push(item);
								}
							}
						}
					}
				}
			}

			if (files.size > 0) {
				for (i in 0 until files.size) {
					val item: FileInfo = files[i]
				}
			}

			var res = FileResultDataImpl(files)
			var result = FileResultImpl(
				200,
				res,
				"ok",
			)
			callBack?.invoke(result);
		})
	}

	private fun rejectWithError(message: String) {
		if (this.pendingPromiseResolve != null) {
			this.pendingPromiseResolve!!.invoke(FileResultImpl(
				201,
				null,
				message,
			))
		}
	}

	/**
	 * A path entry whose FileInfo has gone is removed from the maps, and the file is then
	 * registered afresh.
	 */
	internal fun addFileInfoToMap(file: File): FileInfo {
		try {
			// 获取文件的绝对路径
			val filePath = file.getAbsolutePath()
			
			// 检查是否已经通过路径计算过
			if (this.fileInfoMapByPath.has(filePath)) {
				val id = this.fileInfoMapByPath.get(filePath)
				if (id != null) {
					val existingFileInfo = this.fileInfoMap.get(id)
					if (existingFileInfo != null) {
						return existingFileInfo
					} else {
						// 如果ID存在但文件信息不存在（可能被清理了），则删除这个过时的引用
						this.fileInfoMapByPath.delete(filePath)
						this.fileInfoMap.delete(id)
					}
				}
			}
			
			val fileName = file.getName()
			val fileExtension = file.extension
			// If this id already exists in fileInfoMap, the method calls itself to draw a new one.
			val id = Companion.generateRandomString(16)
			var fileSize: Number
			try {
				fileSize = file.length()
			} catch (error: Exception) {
				fileSize = 0
			}
			
			val fileSizeFormatted = Companion.formatBytes(fileSize)
			
			// 验证生成的随机文件ID
			if (id == null || this.fileInfoMap.has(id)) {
				// 如果ID生成失败或已存在，则递归调用以重新生成ID
				return this.addFileInfoToMap(file)
			}
			
			val fileInfo = FileInfo(
				id,
				fileName,
				fileSize,
				fileSizeFormatted,
				if (fileExtension == "") "unknown" else fileExtension,
				true,
				file.lastModified()
			)
			
			// 保存文件信息到映射中
			this.fileInfoMap.set(id, fileInfo)
			this.fileMap.set(id, file)
			
			// 同时保存路径到ID的映射关系
			this.fileInfoMapByPath.set(filePath, id)
			
			return fileInfo
		} catch (error: Exception) {
			// 处理异常情况，返回一个默认的 FileInfo 对象
			
			// 生成一个唯一ID，避免使用空字符串
			val errorId = "error_" + System.currentTimeMillis()
			// This fallback entry is stored in no map, so getFilePathById cannot resolve its
			// "error_" id.
			var fileSize: Number = 0;
			
			// 返回一个默认的 FileInfo 对象
			return FileInfo(
				errorId,
				file.name,
				fileSize, // 如果文件访问失败，大小设为0
				"0 B",
				"unknown",
				true,
				file.lastModified()
			)
		}
	}

	public fun getFilePathById(id: String): String? {
		return getAccessiblePath(id)
	}

	/**
	 * Copies the source into the external cache as temp_<id>_<name> and returns that path. An
	 * existing copy is returned as is, without being compared to the source. An unknown id, a
	 * missing source or a failed copy is logged and yields null.
	 */
	private fun getAccessiblePath(id: String): String? {
		try {
			// 检查文件是否存储在映射中
			var sourceFile: File = this.fileMap.get(id) ?: run {
				throw UTSError("源文件不存在")
			}
			if (!sourceFile.exists() || !sourceFile.isFile) {
				throw UTSError("源文件不存在或不是文件")
			}

			val accessibleDir: File? = this.activity!!.getExternalCacheDir()
			val targetFile = File(accessibleDir, "temp_" + id + "_" + sourceFile.name)

			if (targetFile.exists() && targetFile.isFile()) {
				return targetFile.absolutePath
			}
			
			val targetDir = targetFile.parentFile
			if (!targetDir.exists()) {
				targetDir.mkdirs()
			}

			java.nio.file.Files.copy(
				sourceFile.toPath(),
				targetFile.toPath()
			)

			return targetFile.absolutePath
		} catch (e: Throwable) {
			console.error("文件复制失败: " + e.message)
			return null
		}
	}
}
