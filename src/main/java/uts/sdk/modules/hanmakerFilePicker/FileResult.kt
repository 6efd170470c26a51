/*
 * Pairs a numeric code and an error message with optional file data.
 */
package uts.sdk.modules.hanmakerFilePicker

interface FileResult: ErrMsg {
    var code: Number;
    var data: FileResultData?


}
