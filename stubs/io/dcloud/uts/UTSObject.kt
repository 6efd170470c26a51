// Stand-in for the UTS runtime (a host program, not served): the base of the plug-ins' typed objects.
package io.dcloud.uts

open class UTSObject
