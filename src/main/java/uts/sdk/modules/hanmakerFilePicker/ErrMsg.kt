/*
 * Carries the error message shared by picker result types.
 */
package uts.sdk.modules.hanmakerFilePicker

interface ErrMsg {
    var errMsg: String;
}
