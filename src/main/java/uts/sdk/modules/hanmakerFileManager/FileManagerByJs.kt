/*
 * Exposes FileManager's companion helpers to the script side under ByJs names. Each forwards its
 * arguments unchanged, and chooseFileByJs wraps a MyCallBackJSONObject in a MyCallBack so that the
 * picked paths reach the script callback.
 */
package uts.sdk.modules.hanmakerFileManager

import android.content.Context
import android.net.Uri

/**
 * Because this class inherits from FileManager, that class's companion members are in scope, which
 * is how the unqualified calls below resolve.
 */
open class FileManagerByJs : FileManager() {
    companion object {

        fun copyUriToFileByJs(context: Context, uri: Uri): String {
            return copyUriToFile(context, uri)
        }

        fun generateUniqueFileNameByJs(originalName: String, mimeType: String): String {
            return generateUniqueFileName(originalName, mimeType)
        }

        fun getExtensionFromMimeTypeByJs(mimeType: String): String {
            return getExtensionFromMimeType(mimeType)
        }

        fun getFileNameFromUriByJs(context: Context, uri: Uri): String {
            return getFileNameFromUri(context, uri)
        }

        /**
         * 选择文件
         */
        fun chooseFileByJs(callback: MyCallBackJSONObject) {
            // res is passed through unchanged.
            chooseFile(MyCallBack({ res ->
                callback.complete(res)
            }))
        }
    }
}
