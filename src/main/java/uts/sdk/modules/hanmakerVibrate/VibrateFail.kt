/*
 * Error type passed to fail callbacks, with a numeric errCode on top of IUniError.
 */
package uts.sdk.modules.hanmakerVibrate

import io.dcloud.uniapp.IUniError

interface VibrateFail : IUniError {
    override var errCode: Number
}
