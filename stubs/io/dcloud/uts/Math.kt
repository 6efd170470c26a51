// Stand-in for the UTS runtime (a host program, not served): the JS Math functions the plug-ins call.
package io.dcloud.uts

object Math {
    fun floor(x: Number): Number = jsNumber(kotlin.math.floor(x.toDouble()))

    fun random(): Number = java.lang.Math.random()

    fun log(x: Number): Number = jsNumber(kotlin.math.ln(x.toDouble()))

    fun pow(x: Number, y: Number): Number = jsNumber(java.lang.Math.pow(x.toDouble(), y.toDouble()))
}
