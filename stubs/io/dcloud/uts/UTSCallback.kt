// Stand-in for the UTS runtime (a host program, not served): a JS function handed to a plug-in; calling it calls
// back into the JS side with the arguments.
package io.dcloud.uts

abstract class UTSCallback {
    abstract operator fun invoke(vararg args: Any?): Any?
}
