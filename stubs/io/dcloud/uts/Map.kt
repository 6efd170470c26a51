// Stand-in for the UTS runtime (a host program, not served): the JS Map, insertion-ordered. Number keys compare by
// value as in JS (1 and 1.0 are the same key).
package io.dcloud.uts

open class Map<K, V>() {
    private val entries = LinkedHashMap<Any?, V>()

    /** new Map([[key, value], ...]) */
    constructor(pairs: UTSArray<out UTSArray<*>>?) : this() {
        pairs?.forEach {
            @Suppress("UNCHECKED_CAST")
            set(it.getOrNull(0) as K, it.getOrNull(1) as V)
        }
    }

    private fun keyOf(key: K): Any? = if (key is Number) jsNumber(key.toDouble()) else key

    fun get(key: K): V? = entries[keyOf(key)]

    fun set(key: K, value: V): Map<K, V> {
        entries[keyOf(key)] = value
        return this
    }

    fun has(key: K): Boolean = entries.containsKey(keyOf(key))

    fun delete(key: K): Boolean {
        val had = has(key)
        entries.remove(keyOf(key))
        return had
    }
}
