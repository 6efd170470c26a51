/*
 * JS-facing options that hold untyped UTSCallback fields; vibrateByJs converts them into
 * VibrateOptions before calling vibrate.
 */
package uts.sdk.modules.hanmakerVibrate

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class VibrateOptionsJSONObject : UTSJSONObject() {
    open var type: String? = null
    open var success: UTSCallback? = null
    open var fail: UTSCallback? = null
    open var complete: UTSCallback? = null
}
