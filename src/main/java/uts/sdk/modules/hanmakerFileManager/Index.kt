package uts.sdk.modules.hanmakerFileManager

import android.net.Uri
import io.dcloud.uts.Date
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import io.dcloud.uts.includes
import io.dcloud.uts.lastIndexOf
import io.dcloud.uts.plus
import io.dcloud.uts.substring
import io.dcloud.uts.times
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream

// 用于处理文件名重复问题，生成唯一文件名，要处理被重复的文件名部分和新的唯一部分
fun generateUniqueFileName(fileName: String): String {
    // Both the timestamp and the random number are added, so two copies of the same name made in
    // the same millisecond are still unlikely to collide.
    var timestamp = Date.now()
    var random = Math.floor(Math.random() * 10000)
    // The split is at the last dot, so "a.tar.gz" keeps only ".gz" as the extension and "a.tar" as
    // the base name.
    var ext = if(fileName.includes(".")) fileName.substring(fileName.lastIndexOf(".")) else ""
    var baseName = if(fileName.includes(".")) fileName.substring(0, fileName.lastIndexOf(".")) else fileName
    
    // For example, "report.pdf" becomes "report_<ms>_<random>.pdf" and "README" becomes
    // "README_<ms>_<random>"; a dot-file like ".env" gets an empty base name and yields
    // "_<ms>_<random>.env".
    return baseName + "_" + timestamp + "_" + random + ext
}

fun fileLocalFileSystemURL(url: String): String {
    // 如果不是content://路径，直接返回
    if (!url.startsWith("content://")) {
        return url;
    }
    
    try {
        // 获取Android上下文和ContentResolver
        val activity = UTSAndroid.getUniActivity();
        if (activity == null) {
            console.error("无法获取Android上下文");
            return url;
        }
        
        val resolver = activity.getContentResolver();
        if (resolver == null) {
            console.error("无法获取ContentResolver");
            return url;
        }
        
        // 解析content://路径获取URI
        val contentUri = Uri.parse(url);
        if (contentUri == null) {
            console.error("无法解析URI: " + url);
            return url;
        }
        
        // 使用缓冲流复制文件
        try {
            // 获取文件名信息
            var fileName = "temp_file";
            // A null projection asks for all columns; only "_display_name" is read. If the query
            // or column is missing, the name stays "temp_file".
            val cursor = resolver.query(contentUri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // 尝试获取显示名称
                        val displayNameIndex = cursor.getColumnIndex("_display_name");
                        if (displayNameIndex >= 0) {
                        val name = cursor.getString(displayNameIndex);
                        if (name != null) {
                            // 只保留最后一段，防止写出缓存目录
                            fileName = File(name).getName();
                        }
                    }
                        
                    }
                } finally {
                    // The cursor is closed in finally, so it is released even when reading the
                    // name throws.
                    cursor.close();
                }
            }
            
            // 生成唯一文件名，防止重复
            val uniqueFileName = generateUniqueFileName(fileName);
            // 创建临时文件 - 使用应用缓存目录
            val cacheDir = activity.getCacheDir();
            if (cacheDir == null) {
                return url; // 无法获取缓存目录，退化处理
            }
            val outputFile = File(cacheDir, uniqueFileName);
            
            // 使用输入输出流复制文件
            val inputStream = resolver.openInputStream(contentUri);
            if (inputStream == null) {
                return url; // 无法打开输入流，退化处理
            }
            
            val inputStreamJava: InputStream = inputStream;
            var bufferedInputStream: BufferedInputStream? = null;
            var outputStream: BufferedOutputStream? = null;
            
            // 添加finally确保资源会始终被关闭，即使发生异常
            try {
                // The 262144-byte stream buffers match the 256 KB copy buffer below.
                bufferedInputStream = BufferedInputStream(inputStreamJava, 262144);
                
                // 创建输出文件和流
                val fileOutputStream = FileOutputStream(outputFile);
                outputStream = BufferedOutputStream(fileOutputStream, 262144);
                
                // 缓冲区大小
                val bufferSize = 256 * 1024; // 256KB

                val buffer = ByteArray(bufferSize);
                
                // 统计变量
                var totalBytes: Number = 0;
                var bytesRead: Number = bufferedInputStream.read(buffer);
                
                // 读写循环
                while (bytesRead != -1) {
                    // Only bytesRead bytes are written, because the last read usually fills the
                    // buffer only partly.
                    outputStream.write(buffer, 0, bytesRead.toInt());
                    totalBytes += bytesRead;
                    bytesRead = bufferedInputStream.read(buffer);
                }
                
                val filePath = outputFile.getAbsolutePath();
               
                console.log("文件已复制到临时目录: " + filePath + ", 大小: " + totalBytes + " 字节");
                
                // The return value is computed first, but the finally block runs before the
                // function actually returns. That means the buffered output is flushed and closed
                // before the caller sees the path.
                return "file://" + filePath;
            } finally {
                // 确保所有资源都被关闭
                bufferedInputStream?.close();
                outputStream?.close();
            }
        } catch (copyError: Throwable) {
            console.error("复制文件到临时目录失败: " + copyError);
            // Any I/O or permission error falls back to the original URL, which the caller can
            // still try to open.
            return url;
        }
        
    } catch (error: Throwable) {
        console.error("处理content://路径时发生错误: " + error);
        return url;
    }
}

fun fileLocalFileSystemURLByJs(url: String): String {
    // This only delegates, so JavaScript callers get the same fallback behaviour.
    return fileLocalFileSystemURL(url);
}
