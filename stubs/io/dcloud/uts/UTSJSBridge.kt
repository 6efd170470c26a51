// Stand-in for the UTS runtime (a host program, not served): the JS side's way into the UTS plug-ins, as the runtime
// joins them. A plug-in's exports are its `…ByJs` functions: "module.fn" is uts.sdk.modules.<module>'s top-level
// fnByJs, "module.Class.fn" is fnByJs of the companion of <Class>ByJs. Arguments come as JSON and are converted to
// the parameter types (a UTSJSONObject type is filled property by property; a property of type UTSCallback becomes a
// JS function when the JSON names it); what comes back, and what callbacks are called with, is handed out in its JSON
// form. The bridge attaches the mini-program's activity to UTSAndroid and hands on that activity's events.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import com.alibaba.fastjson.JSON
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.math.BigDecimal
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

class UTSJSBridge(private val activity: Activity) {

    /** The JS side: a callback it handed in was called, or a promise it waits on settled ("resolve" / "reject"). */
    fun interface Listener {
        fun onCallback(name: String, args: List<Any?>)
    }

    init {
        UTSAndroid.attach(activity)
    }

    /**
     * Calls a plug-in function. Answers the JSON form of its result; for a promise, its value when it has settled
     * already, else null and the value comes to listener as "resolve" (or "reject") when it settles.
     */
    fun call(function: String, argsJson: String?, listener: Listener): Any? {
        val (target, method) = find(function)
        val parsed = if (argsJson.isNullOrBlank()) null else JSON.parse(argsJson)
        val args: List<Any?> = if (parsed is List<*>) parsed else if (parsed == null) emptyList() else listOf(parsed)
        val types = method.parameterTypes
        val suspending = types.isNotEmpty() && types.last() == Continuation::class.java
        val count = if (suspending) types.size - 1 else types.size
        val values = ArrayList<Any?>()
        for (i in 0 until count) values.add(fromJs(args.getOrNull(i), types[i], "arg$i", listener))
        if (suspending) {
            values.add(Continuation<Any?>(EmptyCoroutineContext) { result ->
                result.fold({ settled(it, listener) }, { listener.onCallback("reject", listOf(it.toString())) })
            })
        }
        val returned = try {
            method.invoke(target, *values.toArray())
        } catch (e: InvocationTargetException) {
            throw e.cause ?: e
        }
        return if (returned === COROUTINE_SUSPENDED) null else settled(returned, listener)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
    }

    /** The user answered a permission request (the system has recorded the grants). */
    fun onRequestPermissionsResult(requestCode: Int) {
        UTSAndroid.dispatchRequestPermissionsResult(requestCode)
    }

    fun destroy() {
        UTSAndroid.detach(activity)
    }

    private fun find(function: String): Pair<Any?, Method> {
        val module = function.substringBefore('.')
        val name = function.substringAfterLast('.') + "ByJs"
        val owner = function.substringAfter('.').substringBeforeLast('.', "")
        val target: Any?
        val type: Class<*>
        if (owner.isEmpty()) {
            target = null
            type = Class.forName("uts.sdk.modules.$module.IndexKt")
        } else {
            val holder = Class.forName("uts.sdk.modules.$module.${owner}ByJs")
            target = holder.getField("Companion").get(null)
            type = target.javaClass
        }
        val method = type.methods.firstOrNull { it.name == name }
            ?: throw IllegalArgumentException("$module has no JS function $function")
        return target to method
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    private fun settled(value: Any?, listener: Listener): Any? {
        if (value is Deferred<*> && !value.isCompleted) {
            value.invokeOnCompletion { cause ->
                if (cause == null) listener.onCallback("resolve", listOf(toJs(value.getCompleted())))
                else listener.onCallback("reject", listOf(cause.toString()))
            }
            return null
        }
        if (value is UTSPromise<*> && !value.isSettled) {
            value.whenSettled {
                if (it.isFulfilled) listener.onCallback("resolve", listOf(toJs(it.fulfilledValue)))
                else listener.onCallback("reject", listOf(it.rejection.toString()))
            }
            return null
        }
        return toJs(value)
    }

    private fun fromJs(value: Any?, type: Class<*>, name: String, listener: Listener): Any? = when {
        UTSCallback::class.java.isAssignableFrom(type) -> if (value == null) null else object : UTSCallback() {
            override fun invoke(vararg args: Any?): Any? {
                listener.onCallback(name, args.map { toJs(it) })
                return null
            }
        }
        value == null -> null
        type == String::class.java -> value.toString()
        value is BigDecimal -> jsNumber(value.toDouble())
        UTSJSONObject::class.java.isAssignableFrom(type) && value is kotlin.collections.Map<*, *> -> {
            val instance = type.getDeclaredConstructor().newInstance()
            for ((key, item) in value) {
                val field = fieldOf(type, key.toString()) ?: continue
                field.set(instance, fromJs(item, field.type, key.toString(), listener))
            }
            instance
        }
        else -> value
    }

    private fun fieldOf(type: Class<*>, name: String): Field? {
        var c: Class<*>? = type
        while (c != null && c != Any::class.java) {
            c.declaredFields.firstOrNull { it.name == name && !Modifier.isStatic(it.modifiers) }?.let {
                it.isAccessible = true
                return it
            }
            c = c.superclass
        }
        return null
    }

    companion object {
        /** The JSON form (null, String, Boolean, Number, List, Map) of a plug-in's value: objects by their properties. */
        @OptIn(ExperimentalCoroutinesApi::class)
        @JvmStatic
        fun toJs(value: Any?): Any? = when (value) {
            null, is String, is Boolean -> value
            is Number -> if (value is Double || value is Float) jsNumber(value.toDouble()) else value
            is Char -> value.toString()
            is UTSPromise<*> -> if (value.isSettled && value.isFulfilled) toJs(value.fulfilledValue) else null
            is Deferred<*> -> if (value.isCompleted) toJs(value.getCompleted()) else null
            is kotlin.collections.Map<*, *> -> value.entries.associate { it.key.toString() to toJs(it.value) }
            is Iterable<*> -> value.map { toJs(it) }
            is Array<*> -> value.map { toJs(it) }
            else -> {
                val props = LinkedHashMap<String, Any?>()
                var c: Class<*>? = value.javaClass
                while (c != null && !c.name.startsWith("java.") && !c.name.startsWith("kotlin.")) {
                    for (field in c.declaredFields) {
                        if (Modifier.isStatic(field.modifiers) || field.isSynthetic || '$' in field.name) continue
                        field.isAccessible = true
                        props.putIfAbsent(field.name, toJs(field.get(value)))
                    }
                    c = c.superclass
                }
                props
            }
        }
    }
}
