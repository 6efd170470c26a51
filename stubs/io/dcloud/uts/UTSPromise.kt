// Stand-in for the UTS runtime (a host program, not served): the JS Promise. The executor runs at once; the first
// resolve or reject settles it, later ones are ignored, and what waits on it runs when it settles (here at once, in
// the settling call, rather than as a later microtask). await, toDeferred and wrapUTSPromise join it to Kotlin's
// coroutines.
package io.dcloud.uts

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.startCoroutine
import kotlin.coroutines.suspendCoroutine

class UTSPromise<T>(executor: (resolve: (value: T) -> Unit, reject: (reason: Any?) -> Unit) -> Unit) {
    private var settled = false
    private var fulfilled = false
    private var value: Any? = null
    private val waiting = ArrayList<(UTSPromise<T>) -> Unit>()

    init {
        try {
            executor({ settle(true, it) }, { settle(false, it) })
        } catch (e: Throwable) {
            settle(false, e)
        }
    }

    private fun settle(ok: Boolean, result: Any?) {
        val toRun: List<(UTSPromise<T>) -> Unit>
        synchronized(this) {
            if (settled) return
            settled = true
            fulfilled = ok
            value = result
            toRun = ArrayList(waiting)
            waiting.clear()
        }
        toRun.forEach { it(this) }
    }

    /** Runs then once the promise has settled: at once if it already has. */
    internal fun whenSettled(then: (UTSPromise<T>) -> Unit) {
        synchronized(this) {
            if (!settled) {
                waiting.add(then)
                return
            }
        }
        then(this)
    }

    internal val isSettled: Boolean
        get() = synchronized(this) { settled }

    internal val isFulfilled: Boolean
        get() = fulfilled

    @Suppress("UNCHECKED_CAST")
    internal val fulfilledValue: T
        get() = value as T

    internal val rejection: Throwable
        get() = value as? Throwable ?: UTSError(value.toString())
}

/** JS await: suspends until the promise settles; a rejection is thrown. */
suspend fun <T> UTSPromise<T>.await(): T = suspendCoroutine { cont ->
    whenSettled { if (it.isFulfilled) cont.resume(it.fulfilledValue) else cont.resumeWithException(it.rejection) }
}

fun <T> UTSPromise<T>.toDeferred(): Deferred<T> {
    val deferred = CompletableDeferred<T>()
    whenSettled { if (it.isFulfilled) deferred.complete(it.fulfilledValue) else deferred.completeExceptionally(it.rejection) }
    return deferred
}

/** A JS async function: runs block at once (up to its first suspension) and settles with its outcome. */
fun <T> wrapUTSPromise(block: suspend () -> T): UTSPromise<T> = UTSPromise { resolve, reject ->
    block.startCoroutine(Continuation(EmptyCoroutineContext) { result ->
        result.fold(resolve, reject)
    })
}
