/*
 * Typed options for the callback-style vibrate call, and every field may be null. type selects the
 * duration, success receives the VibrateResult and fail receives a VibrateFail. complete runs last
 * in both cases with whichever of the two was produced.
 */
package uts.sdk.modules.hanmakerVibrate

import io.dcloud.uts.UTSObject

open class VibrateOptions : UTSObject {
    open var type: String? = null
    open var success: ((res: VibrateResult) -> Unit)? = null
    open var fail: ((res: VibrateFail) -> Unit)? = null
    open var complete: ((res: Any) -> Unit)? = null
    constructor(type: String? = null, success: ((res: VibrateResult) -> Unit)? = null, fail: ((res: VibrateFail) -> Unit)? = null, complete: ((res: Any) -> Unit)? = null) : super() {
        this.type = type
        this.success = success
        this.fail = fail
        this.complete = complete
    }
}
