/*
 * Decides whether the Android device runs HarmonyOS by looking for marker values in system
 * properties and Build fields, and reports basic device details. System properties are read by
 * reflection through android.os.SystemProperties, and any failure there counts as "absent".
 * isHarmonyOS tries its probes in a fixed order and returns true at the first hit, while
 * getHarmonyOSInfo gathers the raw values into a UTSJSONObject without stopping early. The ByJs
 * functions pass calls straight through to the plain ones, and every call reads the device values
 * again.
 */
package uts.sdk.modules.hanmakerGetOs

import android.os.Build
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.includes
import io.dcloud.uts.toLowerCase

// ==============================================
// 模块一：检测方法（核心）
// ==============================================
/**
 * 读取Android系统属性，读取失败返回null
 */
private fun getSystemProperty(key: String): String? {
    // Any error from reflection, such as a missing class or method or a denied call, is caught
    // here and turns into null. Callers therefore handle a failed lookup the same way as an unset
    // key.
    return try {
        val clazz = Class.forName("android.os.SystemProperties")
        // get is a static method, so invoke takes a null receiver. Callers test both null and
        // length, so a key is treated as absent whether it comes back null or empty.
        clazz.getMethod("get", String::class.java).invoke(null, key) as String?
    } catch (e: Throwable) {
        null
    }
}

/**
 * 检测设备是否为鸿蒙系统（对外暴露方法）
 * @return 是鸿蒙返回true，否则false
 */
fun isHarmonyOS(): Boolean {
    try {
        // 方式1：通过EMUI版本号检测
        val emuiVersion = getSystemProperty("ro.build.version.emui");
        // 判断是否存在EMUI版本信息
        if (emuiVersion != null && emuiVersion.length > 0) {
            // Lowercasing makes the keyword match case-insensitive. For example, a value
            // containing "HarmonyOS" becomes "harmonyos", which contains "harmony".
            val lowerEmui = emuiVersion.toLowerCase();
            // 检测是否包含鸿蒙/HarmonyOS标识
            if (lowerEmui.includes("harmony") || lowerEmui.includes("hongmeng")) {
                return true;
            }
        }

        // 方式2：通过鸿蒙平台版本号检测
        val hmPlatformVersion = getSystemProperty("hw_sc.build.platform.version");
        // 存在该属性则判定为鸿蒙
        if (hmPlatformVersion != null && hmPlatformVersion.length > 0) {
            // Only whether the value is present matters here; what it says is never parsed.
            return true;
        }

        // 方式3：通过SDK版本检测
        val sdkVersion = getSystemProperty("ro.build.version.sdk");
        // 判断SDK版本字符串是否包含鸿蒙关键词
        if (sdkVersion != null && sdkVersion.length > 0) {
            // This string is not lowercased, so the match is case-sensitive and finds only
            // "Harmony" spelled exactly as written.
            if (sdkVersion.includes("Harmony") || sdkVersion.includes("HarmonyOS")) {
                return true;
            }
        }

        // 方式4：通过构建信息检测
        val buildDisplay = Build.DISPLAY?.toLowerCase() ?: "";
        // 检测构建显示信息是否包含鸿蒙标识
        if (buildDisplay.includes("harmony") || buildDisplay.includes("hongmeng")) {
            return true;
        }

        // A null Build field falls back to "", and includes on "" is false, so that probe just
        // fails without throwing.
        val buildFingerprint = Build.FINGERPRINT?.toLowerCase() ?: "";
        // 检测构建指纹是否包含鸿蒙标识
        if (buildFingerprint.includes("harmony") || buildFingerprint.includes("hongmeng")) {
            return true;
        }

        val buildHost = Build.HOST?.toLowerCase() ?: "";
        // 检测构建主机是否包含鸿蒙标识
        if (buildHost.includes("harmony") || buildHost.includes("hongmeng")) {
            return true;
        }

        // 方式5：检查鸿蒙特有属性
        val harmonyVersion = getSystemProperty("ro.harmony.version");
        // The last two probes also count any non-empty value as a match, the same way the
        // platform-version check does.
        if (harmonyVersion != null && harmonyVersion.length > 0) {
            return true;
        }

        val hmosVersion = getSystemProperty("ro.build.harmonyos.version");
        if (hmosVersion != null && hmosVersion.length > 0) {
            return true;
        }
        
        // This is reached only when every probe above has missed.
        return false;
    } catch (e: Throwable) {
        // 捕获异常并输出错误日志
        console.error("检测鸿蒙系统失败:", e);
        // An exception is logged and reported as false, so a caller cannot tell a failed check
        // from a device that is not HarmonyOS.
        return false
    }
}

// ==============================================
// 模块二：基础信息获取
// ==============================================
/**
 * 获取鸿蒙系统详细信息（对外暴露方法）
 * @return 包含鸿蒙系统详细信息的键值对对象
 */
fun getHarmonyOSInfo(): Any {
    try {
        // Each property is computed once, in declaration order, when the anonymous object is
        // built. The String fields use ?: "", so an unset property appears as "" rather than null.
        // The three Build flags are true only when the field is non-null and contains a keyword
        // after lowercasing.
        return object : UTSJSONObject() {
            /**
             * 是否为HarmonyOS
             */
            var isHarmonyOS: Boolean = uts.sdk.modules.hanmakerGetOs.isHarmonyOS()
            /**
             * EMUI版本号
             */
            var emuiVersion: String? = getSystemProperty("ro.build.version.emui") ?: ""
            /**
             * 鸿蒙平台版本号
             */
            var hwPlatformVersion: String? = getSystemProperty("hw_sc.build.platform.version") ?: ""
            /**
             * 鸿蒙版本号
             */
            var harmonyVersion: String? = getSystemProperty("ro.harmony.version") ?: ""
            /**
             * 鸿蒙系统版本号
             */
            var harmonyOSVersion: String? = getSystemProperty("ro.build.harmonyos.version") ?: ""
            /**
             * 构建SDK版本号
             */
            var buildVersionSdk: String? = getSystemProperty("ro.build.version.sdk") ?: ""
            /**
             * 构建显示信息中是否包含鸿蒙标识
             */
            var buildDisplayContainsHarmony: Boolean = Build.DISPLAY?.toLowerCase()?.includes("harmony") == true ||
                        Build.DISPLAY?.toLowerCase()?.includes("hongmeng") == true
            /**
             * 构建指纹中是否包含鸿蒙标识
             */
            var buildFingerprintContainsHarmony: Boolean = Build.FINGERPRINT?.toLowerCase()?.includes("harmony") == true ||
                        Build.FINGERPRINT?.toLowerCase()?.includes("hongmeng") == true
            /**
             * 构建主机中是否包含鸿蒙标识
             */
            var buildHostContainsHarmony: Boolean = Build.HOST?.toLowerCase()?.includes("harmony") == true ||
                        Build.HOST?.toLowerCase()?.includes("hongmeng") == true
            /**
             * 华为系统版本号
             */
            var hwSysVersion: String? = getSystemProperty("ro.build.hw_sys_version") ?: ""
            /**
             * 华为OS版本号
             */
            var hwOsVersion: String? = getSystemProperty("ro.build.version.hw_os") ?: ""
            /**
             * Magic版本号
             */
            var magicVersion: String? = getSystemProperty("ro.build.version.magic") ?: ""
        }
    } catch (e: Throwable) {
        console.error("获取鸿蒙系统信息失败:", e);
        // On failure the result holds only an error key, so callers should check for it before
        // they read the other keys.
        return object : UTSJSONObject() {
            /**
             * 错误信息
             */
            var error: String = "获取鸿蒙系统信息失败"
        }
    }
}

// ==============================================
// 模块三：设备基础信息获取
// ==============================================
/**
 * 获取设备型号
 * @return 设备型号字符串
 */
fun getDeviceModel(): String {
    // 返回Build.MODEL，空则返回空字符串
    return Build.MODEL ?: ""
}

/**
 * 获取Android版本
 * @return Android版本字符串
 */
fun getAndroidVersion(): String {
    // 返回Build.VERSION.RELEASE，空则返回空字符串
    return Build.VERSION.RELEASE ?: ""
}

/**
 * 获取系统版本号
 * @return SDK版本号
 */
fun getSdkVersion(): Number {
    // 返回Build.VERSION.SDK_INT
    return Build.VERSION.SDK_INT
}

/**
 * 获取设备厂商
 * @return 设备厂商名称
 */
fun getManufacturer(): String {
    // 返回Build.MANUFACTURER，空则返回空字符串
    return Build.MANUFACTURER ?: ""
}

/**
 * 获取品牌
 * @return 品牌名称
 */
fun getBrand(): String {
    // 返回Build.BRAND，空则返回空字符串
    return Build.BRAND ?: ""
}

/**
 * 检测设备是否为鸿蒙系统（JS可调用）
 * @return 是鸿蒙返回true，否则false
 */
fun isHarmonyOSByJs(): Boolean {
    // 直接调用核心检测方法
    return isHarmonyOS()
}

/**
 * 获取鸿蒙系统详细信息（JS可调用）
 * @return 包含鸿蒙系统详细信息的键值对对象
 */
fun getHarmonyOSInfoByJs(): Any {
    // A new object is built on every call, with values read fresh from the device.
    return getHarmonyOSInfo()
}

/**
 * 获取设备型号（JS可调用）
 * @return 设备型号字符串
 */
fun getDeviceModelByJs(): String {
    // 调用内部方法获取设备型号
    return getDeviceModel()
}

/**
 * 获取Android版本（JS可调用）
 * @return Android版本字符串
 */
fun getAndroidVersionByJs(): String {
    // 调用内部方法获取Android版本
    return getAndroidVersion()
}

/**
 * 获取系统版本号（JS可调用）
 * @return SDK版本号
 */
fun getSdkVersionByJs(): Number {
    // 调用内部方法获取SDK版本
    return getSdkVersion()
}

/**
 * 获取设备厂商（JS可调用）
 * @return 设备厂商名称
 */
fun getManufacturerByJs(): String {
    // 调用内部方法获取厂商
    return getManufacturer()
}

/**
 * 获取品牌（JS可调用）
 * @return 品牌名称
 */
fun getBrandByJs(): String {
    // 调用内部方法获取品牌
    return getBrand()
}
