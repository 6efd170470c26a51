/*
 * Exposes the file-picker API, delegating each call to the shared Management instance. The
 * JavaScript variants adapt JSON options and promises.
 */
package uts.sdk.modules.hanmakerFilePicker

import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred

@Throws(UTSError::class)
fun getFileListInTargetDir(options: GetFileListOptions): UTSPromise<FileResult> {
    return Management.getInstance().getFileListInTargetDir(options)
}
@Throws(UTSError::class)
fun getFilePath(id: String): String {
    // A missing path is turned into a UTSError that names the id.
    return Management.getInstance().getFilePathById(id) ?: throw UTSError("No file path found for id: $id")
}

@Throws(UTSError::class)
suspend fun getFileListInTargetDirByJs(options: GetFileListOptionsJSONObject): Deferred<FileResult> {
    // Only directory and recursion are copied from the JSON options; the promise is turned into a
    // Deferred for coroutine callers.
    return getFileListInTargetDir(GetFileListOptions(options.directory, options.recursion)).toDeferred()
}

@Throws(UTSError::class)
fun getFilePathByJs(id: String): String {
    return getFilePath(id)
}
