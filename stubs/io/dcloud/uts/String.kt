// Stand-in for the UTS runtime (a host program, not served): the JS String methods the plug-ins call, with JS
// results (indexes are Numbers, -1 when not found; substring clamps and swaps its bounds).
package io.dcloud.uts

import kotlin.text.indexOf as ktIndexOf
import kotlin.text.lastIndexOf as ktLastIndexOf
import kotlin.text.split as ktSplit
import kotlin.text.substring as ktSubstring

private fun clampIndex(index: Number?, length: Int, fallback: Int): Int {
    if (index == null) return fallback
    val d = index.toDouble()
    if (d.isNaN()) return 0
    return d.coerceIn(0.0, length.toDouble()).toInt()
}

fun String.includes(searchString: String, position: Number? = null): Boolean =
    ktIndexOf(searchString, clampIndex(position, length, 0)) >= 0

fun String.indexOf(searchString: String, position: Number? = null): Number =
    ktIndexOf(searchString, clampIndex(position, length, 0))

fun String.lastIndexOf(searchString: String, position: Number? = null): Number =
    ktLastIndexOf(searchString, clampIndex(position, length, length))

fun String.substring(start: Number, end: Number? = null): String {
    val from = clampIndex(start, length, 0)
    val to = clampIndex(end, length, length)
    return if (from <= to) ktSubstring(from, to) else ktSubstring(to, from)
}

fun String.split(separator: String, limit: Number? = null): UTSArray<String> {
    val parts = if (separator.isEmpty()) map { it.toString() } else ktSplit(separator)
    val max = limit?.toInt() ?: Int.MAX_VALUE
    // A negative limit throws here; JS keeps every part.
    return UTSArray(parts.take(max))
}

/** The character at index as a string; "" outside the string. */
fun String.charAt(index: Number = 0): String {
    val i = index.toDouble().let { if (it.isNaN()) 0.0 else kotlin.math.floor(it) }
    return if (i >= 0 && i < length) this[i.toInt()].toString() else ""
}

fun String.toLowerCase(): String = lowercase()
