// Stand-in for the UTS runtime (a host program, not served): the JS console, written to logcat (tag "console").
package io.dcloud.uts

import android.util.Log

@Suppress("ClassName")
object console {
    fun log(vararg args: Any?) {
        Log.i("console", line(args))
    }

    fun error(vararg args: Any?) {
        Log.e("console", line(args))
    }

    private fun line(args: Array<out Any?>): String =
        args.joinToString(" ") { if (it is Number) jsString(it) else it.toString() }
}
