// Stand-in for the UTS runtime (a host program, not served): the base of the objects the JS side hands in and gets
// back. The JS bridge (UTSJSBridge) fills and reads their declared properties by name.
package io.dcloud.uts

open class UTSJSONObject
