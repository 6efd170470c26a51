/*
 * Plain holder that stores code, data and message exactly as passed in.
 */
package uts.sdk.modules.hanmakerFilePicker

open class FileResultImpl(
    code: Number,
    data: FileResultData?,
    errMsg: String
) : FileResult {
    override var code = code
    override var data = data
    override var errMsg = errMsg
}
