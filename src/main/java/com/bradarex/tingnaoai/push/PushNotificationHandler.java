/*
 * Turns a push notification click into a launch of MainActivity. It copies the click intent's
 * extras and adds markers such as fromNotificationClick, clickTime, urgentLaunch, pushType and
 * launchSource. The push type comes from an explicit pushType extra or is guessed from the action
 * and extras, and it decides which vendor-specific extraction runs. On devices that isXiaomiDevice
 * recognises, the Xiaomi step runs whatever the type. extractAllPushData runs last, so its typed
 * copies win over earlier writes for shared keys, and an exception falls back to a plain launch
 * carrying pushError.
 */
package com.bradarex.tingnaoai.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.blankj.utilcode.util.ActivityUtils;
import com.bradarex.tingnaoai.MainActivity;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.util.Iterator;

/**
 * 通用推送通知处理类
 * 兼容小米推送、个推等多种推送SDK厂商
 * 用于统一处理推送通知的点击跳转逻辑
 */
public class PushNotificationHandler {
    private static final String TAG = "pushXiaomiPushHelper";

    /**
     * 处理推送通知的点击事件
     * 兼容小米推送、个推等多种推送SDK
     *
     * @param context 上下文
     * @param intent  推送通知的Intent
     */
    public static void handleNotificationClick(Context context, Intent intent) {
        // All work sits inside one try, so a failure before startActivity switches to the fallback
        // launch; the vendor helpers catch their own exceptions and do not trigger it.
        try {
            if (intent == null) {
                TnLogUtil.eDebug(TAG, "Intent为空，无法处理");
                return;
            }

            // 创建启动主 Activity 的 Intent
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.setAction(Intent.ACTION_MAIN);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);


            Iterator<Activity> iterator = ActivityUtils.getActivityList().iterator();
            while (iterator.hasNext()) {
                if (TextUtils.equals(iterator.next().getClass().getName(), MainActivity.class.getName())) {
                    break;
                }
            }
            // NEW_TASK permits the launch from any Context, not only an Activity; SINGLE_TOP lets
            // a MainActivity already on top of its task take the intent in onNewIntent.
            int flags = Intent.FLAG_ACTIVITY_NEW_TASK;
            flags |= Intent.FLAG_ACTIVITY_SINGLE_TOP;
            mainIntent.addFlags(flags);

            // 复制原始 intent 的所有数据（保留所有推送数据）
            if (intent.getExtras() != null) {
                // Extras are copied first, so the markers set next override same-named keys from
                // the push.
                mainIntent.putExtras(intent.getExtras());
            }

            // 标记来源为推送通知点击
            mainIntent.putExtra("fromNotificationClick", true);
            mainIntent.putExtra("clickTime", System.currentTimeMillis());

            // 设置紧急启动标志
            mainIntent.putExtra("urgentLaunch", true);


            // 提取推送类型（通用）
            String pushType = intent.getStringExtra("pushType");
            // Worked cases: an action containing "xiaomi" gives "xiaomi" (the check is
            // case-sensitive); otherwise a pushData or taskId extra gives "getui"; anything else
            // gives "unknown". launchSource then becomes, for example, "getui_notification_click".
            if (TextUtils.isEmpty(pushType)) {
                // 根据Intent特征判断推送类型
                if (intent.getAction() != null && intent.getAction().contains("xiaomi")) {
                    pushType = "xiaomi";
                } else if (intent.hasExtra("pushData") || intent.hasExtra("taskId")) {
                    pushType = "getui";
                } else {
                    pushType = "unknown";
                }
            }
            mainIntent.putExtra("pushType", pushType);
            mainIntent.putExtra("launchSource", pushType + "_notification_click");

            // 小米推送特殊处理 - 兼容处理
            if ("xiaomi".equals(pushType) || isXiaomiDevice()) {
                // On a device that isXiaomiDevice recognises, this branch runs even for a "getui"
                // or "unknown" type, so a getui push there goes through both vendor extractions.
                mainIntent.putExtra("xiaomiPush", true);
                if (isXiaomiDevice()) {
                    mainIntent.putExtra("xiaomiDeviceHandling", true);
                    mainIntent.putExtra("deviceManufacturer", android.os.Build.MANUFACTURER);
                }
                // 提取小米推送数据
                extractXiaomiPushData(intent, mainIntent);
            }

            // 个推特殊处理
            if ("getui".equals(pushType)) {
                extractGetuiPushData(intent, mainIntent);
            }

            // 通用推送数据搜集
            extractAllPushData(intent, mainIntent);

            context.startActivity(mainIntent);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "处理推送通知点击失败: " + e.getMessage());
            e.printStackTrace();
            // 尝试直接启动应用
            try {
                // The fallback skips type detection and the vendor fields; the raw extras are
                // copied after its two markers, so same-named source keys override them.
                Intent fallbackIntent = new Intent(context, MainActivity.class);
                fallbackIntent.setAction(Intent.ACTION_MAIN);
                fallbackIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                fallbackIntent.putExtra("fromNotificationClick", true);
                fallbackIntent.putExtra("pushError", true);
                if (intent != null && intent.getExtras() != null) {
                    fallbackIntent.putExtras(intent.getExtras());
                }
                context.startActivity(fallbackIntent);
            } catch (Exception ex) {
                TnLogUtil.eDebug(TAG, "启动应用失败: " + ex.getMessage());
            }
        }
    }

    /**
     * 提取小米推送数据
     */
    private static void extractXiaomiPushData(Intent intent, Intent mainIntent) {
        try {
            // 提取常见的推送数据字段，加上 push_ 前缀传递
            String[] xiaomiExtraKeys = {"data", "payload", "content", "message", "body", "title", "text", "extra", "custom", "userdata"};
            // Each non-empty string under these keys is re-put with a push_ prefix, so payload
            // becomes push_payload; the unprefixed originals remain from the earlier copy.
            for (String key : xiaomiExtraKeys) {
                String value = intent.getStringExtra(key);
                if (!TextUtils.isEmpty(value)) {
                    mainIntent.putExtra("push_" + key, value);
                }
            }

            // 检测unipush://协议，不直接设置为Intent Data，而是作为数据传递
            if (intent.getData() != null) {
                String scheme = intent.getData().toString();
                if (scheme.startsWith("unipush://")) {
                    // 将unipush scheme作为数据传递，而不直接设置为Intent Data
                    mainIntent.putExtra("unipush_data", scheme);
                    mainIntent.putExtra("unipush_scheme", true);
                    TnLogUtil.debug(TAG, "检测到unipush scheme，作为参数传递: " + scheme);
                } else {
                    mainIntent.setData(intent.getData());
                }
            }

            // 保存原始Action
            if (!TextUtils.isEmpty(intent.getAction())) {
                mainIntent.putExtra("originalAction", intent.getAction());
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "提取小米推送数据失败: " + e.getMessage());
        }
    }

    /**
     * 提取个推推送数据
     */
    private static void extractGetuiPushData(Intent intent, Intent mainIntent) {
        try {
            // Re-puts the three getui string fields; only non-empty values are written, so an
            // empty or missing one keeps whatever the earlier extras copy set.
            String pushDataString = intent.getStringExtra("pushData");
            String taskIdString = intent.getStringExtra("taskId");
            String msgIdString = intent.getStringExtra("messageId");

            if (!TextUtils.isEmpty(pushDataString)) {
                mainIntent.putExtra("pushData", pushDataString);
            }
            if (!TextUtils.isEmpty(taskIdString)) {
                mainIntent.putExtra("taskId", taskIdString);
            }
            if (!TextUtils.isEmpty(msgIdString)) {
                mainIntent.putExtra("messageId", msgIdString);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "提取个推推送数据失败: " + e.getMessage());
        }
    }

    /**
     * 提取所有可能的推送数据
     */
    private static void extractAllPushData(Intent intent, Intent mainIntent) {
        try {
            // 复制所有Intent Extras（排除已经处理的关键字段）
            if (intent.getExtras() != null) {
                android.os.Bundle extras = intent.getExtras();
                // Only String, Integer, Long and Boolean values are copied. pushType and
                // fromNotificationClick are skipped so the values computed above survive, but keys
                // such as clickTime or urgentLaunch are overwritten when the push carries them
                // with one of these types.
                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (value != null &&
                            !"pushType".equals(key) &&
                            !"fromNotificationClick".equals(key)) {
                        // 根据值的类型添加到Intent
                        if (value instanceof String) {
                            mainIntent.putExtra(key, (String) value);
                        } else if (value instanceof Integer) {
                            mainIntent.putExtra(key, (Integer) value);
                        } else if (value instanceof Long) {
                            mainIntent.putExtra(key, (Long) value);
                        } else if (value instanceof Boolean) {
                            mainIntent.putExtra(key, (Boolean) value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "提取所有推送数据失败: " + e.getMessage());
        }
    }

    /**
     * 检测是否为小米设备
     *
     * @return 是否为小米设备
     */
    public static boolean isXiaomiDevice() {
        // Compares Build.MANUFACTURER against three names while ignoring case, so "xiaomi" or
        // "REDMI" also match; a null manufacturer gives false.
        String manufacturer = android.os.Build.MANUFACTURER;
        return "Xiaomi".equalsIgnoreCase(manufacturer) ||
                "MIUI".equalsIgnoreCase(manufacturer) ||
                "Redmi".equalsIgnoreCase(manufacturer);
    }

}
