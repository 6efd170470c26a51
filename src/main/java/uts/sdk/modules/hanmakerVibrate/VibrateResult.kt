package uts.sdk.modules.hanmakerVibrate

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Whether the vibration ran, with a message saying why not when it did not.
 */
open class VibrateResult(
    @JsonNotNull open var success: Boolean,
    @JsonNotNull open var message: String,
) : UTSObject()
