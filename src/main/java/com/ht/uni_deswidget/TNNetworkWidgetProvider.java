/*
 * Drives the single-button network widget. onUpdate refreshes each requested id, and the config
 * activity calls the same static updateAppWidget right after placement. Each refresh reads the
 * network config from WidgetModule and builds an ACTION_VIEW intent tagged startFrom networkWidget
 * and action network. It wraps that intent in a PendingIntent bound to the openAppNetworkWidget
 * view and pushes the layout to AppWidgetManager.
 */
package com.ht.uni_deswidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

/**
 * 网络小组件
 */
public class TNNetworkWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "TNNetworkWidgetProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // 更新所有小组件实例
        for (int appWidgetId : appWidgetIds) {
            // Each id is refreshed on its own; exceptions are caught inside updateAppWidget, so
            // one failing id does not stop the rest.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * 更新小组件
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (context == null || appWidgetManager == null) {
            TnLogUtil.eDebug(TAG, "updateAppWidget: context 或 appWidgetManager 为空");
            return;
        }

        try {
            // 创建RemoteViews对象
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tn_network_widget_layout);

            // 获取网络模块配置
            WidgetModule.WidgetConfig networkConfig = WidgetModule.getNetworkWidgetConfig(context);
            // Returning here skips the push entirely, so this update sends no views and no click
            // action for the widget.
            if (networkConfig == null) {
                TnLogUtil.eDebug(TAG, "获取配置失败");
                return;
            }

            // 设置点击事件
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(networkConfig.schemeUri));
            intent.putExtra("startFrom", "networkWidget");
            intent.putExtra("action", "network");
            intent.setPackage(networkConfig.packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The widget id itself is the request code, so widget 7 uses 7 and widget 8 uses 8.
            // Each placed network widget therefore holds its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes its extras from the current config on every update.
            int requestCode = appWidgetId;
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // 将点击事件绑定到按钮ID
            views.setOnClickPendingIntent(R.id.openAppNetworkWidget, pendingIntent);

            // 更新小部件
            appWidgetManager.updateAppWidget(appWidgetId, views);

            TnLogUtil.debug(TAG, "小组件更新完成 " + appWidgetId);

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "更新小组件异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
