/*
 * A JSON-object variant whose completion callback must be set before it is read.
 */
package uts.sdk.modules.hanmakerFileManager

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MyCallBackJSONObject : UTSJSONObject() {
    open lateinit var complete: UTSCallback
}
