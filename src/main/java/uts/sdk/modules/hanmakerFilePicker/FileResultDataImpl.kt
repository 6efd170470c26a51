/*
 * Plain holder that stores the given file list unchanged.
 */
package uts.sdk.modules.hanmakerFilePicker

import io.dcloud.uts.UTSArray

open class FileResultDataImpl(files: UTSArray<FileInfo>) : FileResultData {
    override var files: UTSArray<FileInfo> = files
}
