// Stand-in for the UTS runtime (a host program, not served): the JS Array, a Kotlin list with JS's length, push and
// index by Number.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E> {
    constructor() : super()
    constructor(items: Collection<E>) : super(items)

    val length: Number
        get() = size

    /** Appends the items; answers the new length. */
    fun push(vararg items: E): Number {
        addAll(items.asList())
        return size
    }

    operator fun get(index: Number): E = super.get(index.toInt())
}

fun <T> utsArrayOf(vararg items: T): UTSArray<T> = UTSArray(items.asList())
