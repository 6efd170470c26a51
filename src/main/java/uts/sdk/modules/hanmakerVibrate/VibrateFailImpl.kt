/*
 * Builds the failure object and takes its subject and message from the module's code table. A code
 * missing from that table falls back to an empty string.
 */
package uts.sdk.modules.hanmakerVibrate

import io.dcloud.uniapp.UniError

open class VibrateFailImpl(errCode: Number) : UniError(), VibrateFail {
    init {
        errSubject = UniErrorSubject
        this.errCode = errCode
        this.errMsg = VibrateErrors.get(errCode) ?: ""
    }
}
