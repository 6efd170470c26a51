/*
 * Describes one file entry returned by the picker's directory listing.
 */
package uts.sdk.modules.hanmakerFilePicker

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/**
 * Apart from file, which defaults to false, every field must be supplied by the caller.
 */
open class FileInfo (
    @JsonNotNull open var id: String,
    @JsonNotNull open var name: String,
    @JsonNotNull open var size: Number,
    @JsonNotNull open var size_alias: String,
    @JsonNotNull open var type: String,
    @JsonNotNull open var file: Boolean = false,
    @JsonNotNull open var last_modified: Number,
) : UTSObject()
