// Stand-in for the UTS runtime (a host program, not served): the JS Date, only Date.now().
package io.dcloud.uts

open class Date {
    companion object {
        /** Milliseconds since the epoch. */
        fun now(): Number = System.currentTimeMillis()
    }
}
