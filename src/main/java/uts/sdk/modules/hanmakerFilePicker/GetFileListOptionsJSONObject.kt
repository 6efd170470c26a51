/*
 * Holds the same two nullable fields as GetFileListOptions on a UTSJSONObject base; both start as
 * null.
 */
package uts.sdk.modules.hanmakerFilePicker

import io.dcloud.uts.UTSJSONObject

/**
 * The JS-side shape of the options, rebuilt into GetFileListOptions in getFileListInTargetDirByJs.
 */
open class GetFileListOptionsJSONObject : UTSJSONObject() {
    open var directory: String? = null
    open var recursion: Boolean? = null
}
