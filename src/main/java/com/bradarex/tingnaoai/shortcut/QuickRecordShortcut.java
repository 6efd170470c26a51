/*
 * Publishes one dynamic launcher shortcut that opens ShortcutHandlerActivity with a fixed
 * startRecord deep-link URI. publish builds an explicit VIEW intent and a ShortcutInfo, picks one
 * of two icon resources from isVivo, and replaces the whole dynamic set with a one-element list,
 * so repeated calls refresh the same entry instead of adding new ones. isVivo compares normalized
 * device brand strings produced by lower. Every failure inside publish is caught and logged, so
 * callers get no error signal.
 */
package com.bradarex.tingnaoai.shortcut;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.bradarex.tingnaoai.R;
import com.bradarex.tingnaoai.ShortcutHandlerActivity;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.util.Collections;
import java.util.Locale;

/**
 * 长按桌面图标后显示的录音动态快捷方式。
 *
 * <p>{@code setDynamicShortcuts} 每次替换整个动态快捷方式集合，这里始终只发布一个
 * <b>startRecord</b> 快捷方式，点击后交给 {@link ShortcutHandlerActivity} 处理。
 * vivo / iQOO 设备使用单独的图标素材。
 *
 * <p>需要 API 25+。
 */
public final class QuickRecordShortcut {

    private static final String TAG = "QuickRecordShortcut";
    /**
     * Stable id: publishing again with the same id updates the existing shortcut rather than
     * creating a second one.
     */
    private static final String SHORTCUT_ID = "quick_record";

    /** 快捷方式点击后投递的 scheme，source=app_shortcut */
    private static final String SCHEME =
        "tingnao://home?type=startRecord&source=app_shortcut";

    private QuickRecordShortcut() {
    }

    /**
     * 发布/刷新快捷方式，固定为 {@code startRecord}。
     */
    public static void publish(Context context) {
        try {
            // The class-based getSystemService lookup exists from API 23; a null manager ends the
            // call after a warning log.
            ShortcutManager sm = context.getSystemService(ShortcutManager.class);
            if (sm == null) {
                TnLogUtil.wDebug(TAG, "publish 跳过：ShortcutManager 不可用");
                return;
            }

            boolean useVivoIcon = isVivo();

            // The launcher requires the shortcut intent to carry an action, and setClass makes it
            // explicit so the URI is delivered only to ShortcutHandlerActivity.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME))
                .setClass(context, ShortcutHandlerActivity.class);

            ShortcutInfo shortcut = new ShortcutInfo.Builder(context, SHORTCUT_ID)
                .setShortLabel(context.getString(R.string.shortcut_quick_record_short))
                .setLongLabel(context.getString(R.string.shortcut_quick_record_long))
                .setIcon(Icon.createWithResource(context, useVivoIcon
                    ? R.mipmap.icon_quick_record_vivo : R.mipmap.icon_quick_record))
                .setIntent(intent)
                .build();

            // The platform returns false here when publishing is rate-limited, which the log line
            // below reports alongside isRateLimitingActive.
            boolean ok = sm.setDynamicShortcuts(Collections.singletonList(shortcut));
            TnLogUtil.debug(TAG, "publish brand=" + Build.BRAND
                    + " manufacturer=" + Build.MANUFACTURER
                    + " 用 vivo 素材=" + useVivoIcon
                    + " 结果=" + ok + (sm.isRateLimitingActive() ? " (发布被限流)" : ""));
        } catch (Exception e) {
            // Only the exception message is logged; nothing is rethrown.
            TnLogUtil.eDebug(TAG, "publish 失败: " + e.getMessage());
        }
    }

    private static boolean isVivo() {
        String manufacturer = lower(Build.MANUFACTURER);
        String brand = lower(Build.BRAND);
        // The manufacturer is matched against one value and the brand against two;
        // TextUtils.equals is null-safe, though lower never returns null.
        return TextUtils.equals("vivo", manufacturer)
                || TextUtils.equals("vivo", brand)
                || TextUtils.equals("iqoo", brand);
    }

    private static String lower(String s) {
        // Locale.ROOT keeps lowercasing independent of the device language; for example " Abc "
        // becomes "abc", and null becomes "".
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }
}
