// Stand-in for the UTS runtime (a host program, not served): the JS Error a plug-in throws.
package io.dcloud.uts

open class UTSError(message: String? = null) : Exception(message)
