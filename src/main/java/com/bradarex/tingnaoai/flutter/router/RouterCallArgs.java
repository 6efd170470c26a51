package com.bradarex.tingnaoai.flutter.router;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link FlutterRouterDispatcher} 与各 Host 共用的 MethodChannel {@code arguments} 解析。
 */
final class RouterCallArgs {

    private RouterCallArgs() {
    }

    @Nullable
    static String getString(@Nullable Object arguments, @NonNull String key) {
        if (!(arguments instanceof Map)) {
            return null;
        }
        Object v = ((Map<?, ?>) arguments).get(key);
        // toString lets non-string values through, so 42 becomes "42".
        return v != null ? v.toString() : null;
    }

    /**
     * @param key          键名
     * @param defaultValue 无有效值时的默认值
     */
    static boolean getBoolean(@Nullable Object arguments, @NonNull String key, boolean defaultValue) {
        if (!(arguments instanceof Map)) {
            return defaultValue;
        }
        Object v = ((Map<?, ?>) arguments).get(key);
        if (v == null) {
            return defaultValue;
        }
        // Only a real Boolean true counts. A present string "true" gives false, not the default.
        return Boolean.TRUE.equals(v);
    }

    @NonNull
    static Map<String, Object> toMap(@Nullable Object arguments) {
        Map<String, Object> argsMap = new HashMap<>();
        if (arguments instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) arguments).entrySet()) {
                if (entry.getKey() != null) {
                    // Keys are stringified, so {1: "a"} becomes {"1": "a"}. Null keys are skipped,
                    // and null values are kept.
                    argsMap.put(String.valueOf(entry.getKey()), entry.getValue());
                }
            }
        }
        return argsMap;
    }
}
