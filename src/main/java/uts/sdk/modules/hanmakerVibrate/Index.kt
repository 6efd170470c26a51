/*
 * Triggers a single vibration whose length depends on a named type, and reports the outcome
 * through callbacks or as a returned result. The callback path (vibrate, reached from JS through
 * vibrateByJs) and the direct path (vibrateSync, through vibrateSyncByJs) both end in
 * performVibrate. performVibrate looks up the Android vibrator service and returns a result
 * instead of throwing. A null type becomes "light" on both paths.
 */
package uts.sdk.modules.hanmakerVibrate

import android.content.Context
import android.os.Vibrator

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.utsArrayOf

// 错误定义
val UniErrorSubject = "hanmaker-vibrate"

/**
 * Maps error codes to messages, and VibrateFailImpl reads it when building an error.
 */
val VibrateErrors = Map<Number, String>(
    utsArrayOf(
        utsArrayOf(
            9010001,
            "震动功能不支持"
        ),
        utsArrayOf(
            9010002,
            "震动执行失败"
        )
    )
)

// 核心震动逻辑（Android实现）
val vibrate = fun(options: VibrateOptions?) {
    val type = options?.type ?: "light"
    
    val result = performVibrate(type)
    if (result.success) {
        // 成功回调
        options?.success?.invoke(result)
        options?.complete?.invoke(result)
    } else {
        // 失败回调
        val failResult = VibrateFailImpl(9010002)
        // Every failure uses code 9010002 whatever its cause, so fail gets the message from
        // VibrateErrors and not the detail text from performVibrate.
        options?.fail?.invoke(failResult)
        options?.complete?.invoke(failResult)
    }
}

val vibrateSync = fun(type: String?): VibrateResult {
    return performVibrate(type ?: "light")
}

// 按类型映射震动时长并执行震动
fun performVibrate(type: String): VibrateResult {
    // Any Throwable from the service lookup or the vibrate call becomes a failed result, so
    // callers get a result instead of an exception.
    return try {
        val context = UTSAndroid.getAppContext()
        if (context == null) {
            return VibrateResult(false, "无法获取应用上下文")
        }
        
        @Suppress("DEPRECATION")
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator?
        
        if (vibrator == null) {
            return VibrateResult(false, "设备不支持震动功能")
        }

        // 震动时长（毫秒）
        val duration = when (type) {
            "light" -> 10
            "medium" -> 50
            "heavy" -> 100
            "system" -> 200
            else -> 30      // 默认时长
        }
        
        // Durations are 10, 50, 100 and 200 ms for light, medium, heavy and system; any other
        // string, for example "soft", gives 30 ms.
        vibrator.vibrate(duration.toLong())
        VibrateResult(true, "震动执行成功")
        
    } catch (e: Throwable) {
        VibrateResult(false, "震动执行失败: $e")
    }
}

fun vibrateByJs(options: VibrateOptionsJSONObject?) {
    // With null options the device still vibrates using "light" but no callback runs; otherwise
    // each JS callback is wrapped in a typed lambda.
    return vibrate((if (options !== null) VibrateOptions(options.type, { res ->
        options.success?.invoke(res)
    }, { res -> options.fail?.invoke(res) }, { res -> options.complete?.invoke(res) }) else null))
}

fun vibrateSyncByJs(type: String?): VibrateResult {
    return vibrateSync(type)
}
