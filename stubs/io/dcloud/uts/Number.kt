// Stand-in for the UTS runtime (a host program, not served): JS number semantics for Kotlin's Number. Arithmetic is
// done in doubles, as in JS; an integral result comes back as Int (or Long past Int's range), so that it prints as
// JS prints it ("2", not "2.0").
package io.dcloud.uts

import java.math.BigDecimal
import java.math.RoundingMode

private const val MAX_SAFE_INTEGER = 9007199254740991.0

internal fun jsNumber(value: Double): Number = when {
    value.isNaN() || value.isInfinite() || value != kotlin.math.floor(value) -> value
    value >= Int.MIN_VALUE && value <= Int.MAX_VALUE -> value.toInt()
    kotlin.math.abs(value) <= MAX_SAFE_INTEGER -> value.toLong()
    else -> value
}

/** A number as JS's String(n) writes it. */
internal fun jsString(value: Number): String {
    val n = if (value is Double || value is Float) jsNumber(value.toDouble()) else value
    // Kotlin's Double form is used here: 12345678.5 gives "1.23456785E7", where JS's String gives
    // "12345678.5".
    return if (n is Double && n.isNaN()) "NaN" else if (n is Double && n.isInfinite()) {
        if (n > 0) "Infinity" else "-Infinity"
    } else n.toString()
}

operator fun Number.plus(other: Number): Number = jsNumber(toDouble() + other.toDouble())

operator fun Number.plus(other: String): String = jsString(this) + other

operator fun Number.minus(other: Number): Number = jsNumber(toDouble() - other.toDouble())

operator fun Number.times(other: Number): Number = jsNumber(toDouble() * other.toDouble())

operator fun Number.div(other: Number): Number = jsNumber(toDouble() / other.toDouble())

/**
 * NaN counts as above every number here, so NaN > 1 holds, unlike JS, where any comparison with
 * NaN is false.
 */
operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.inc(): Number = jsNumber(toDouble() + 1)

/** JS toFixed: the decimal with that many digits nearest to the value, ties away from zero. */
fun Number.toFixed(digits: Number = 0): String {
    val value = toDouble()
    if (value.isNaN() || value.isInfinite()) return jsString(value)
    return BigDecimal(value).setScale(digits.toInt(), RoundingMode.HALF_UP).toPlainString()
}

private val FLOAT_PREFIX = Regex("^[+-]?(Infinity|(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?)")

/** JS parseFloat: the number at the start of the string (after blanks), NaN when there is none. */
fun parseFloat(string: String): Number {
    val match = FLOAT_PREFIX.find(string.trimStart()) ?: return Double.NaN
    val text = match.value
    return jsNumber(if (text.endsWith("Infinity")) {
        if (text.startsWith("-")) Double.NEGATIVE_INFINITY else Double.POSITIVE_INFINITY
    } else text.toDouble())
}
