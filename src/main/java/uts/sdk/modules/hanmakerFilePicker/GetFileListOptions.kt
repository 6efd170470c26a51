/*
 * Options object on a UTSObject base; both fields are open and nullable, and each stays null when
 * the constructor gets no argument for it.
 */
package uts.sdk.modules.hanmakerFilePicker

import io.dcloud.uts.UTSObject

/**
 * The folder to list, under the external storage root, and whether its subfolders are listed too.
 */
open class GetFileListOptions : UTSObject {
    open var directory: String? = null
    open var recursion: Boolean? = null
    constructor(directory: String? = null, recursion: Boolean? = null) : super() {
        this.directory = directory
        this.recursion = recursion
    }
}
