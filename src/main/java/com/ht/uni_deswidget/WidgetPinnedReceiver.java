/*
 * Handles the pinned-widget broadcast by checking for the app-widget id extra and reading it with
 * -1 as the default. Any exception, such as one from a null intent, is caught and printed.
 */
package com.ht.uni_deswidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 接收小部件固定成功的广播。
 */
public class WidgetPinnedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // 读取 appWidgetId（缺省为 -1），结果当前未使用
            if (intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
