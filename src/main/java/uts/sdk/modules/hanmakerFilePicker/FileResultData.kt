/*
 * Holds the list of files returned by a listing request.
 */
package uts.sdk.modules.hanmakerFilePicker

import io.dcloud.uts.UTSArray

interface FileResultData {
    var files: UTSArray<FileInfo>
}
