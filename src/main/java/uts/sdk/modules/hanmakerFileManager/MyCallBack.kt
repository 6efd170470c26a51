/*
 * Holds a single completion callback that receives an untyped result.
 */
package uts.sdk.modules.hanmakerFileManager

import io.dcloud.uts.UTSObject

open class MyCallBack(
    open var complete: (res: Any) -> Unit,
) : UTSObject() {
}
