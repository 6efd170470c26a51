/*
 * Drives the single-button simultaneous-interpretation widget. onUpdate logs how many ids arrived
 * and refreshes each one through the static updateAppWidget, which the config activity also calls
 * after placement. Each refresh reads the trans config from WidgetModule and builds an ACTION_VIEW
 * intent tagged startFrom transWidget and action trans. It binds the intent through a
 * PendingIntent to openAppTransWidget and pushes the layout.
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
 * 同传小组件
 */
public class TNTransWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "TNTransWidgetProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The count is logged before the loop, so the log shows how many ids the system asked to
        // refresh even if some updates fail later.
        TnLogUtil.debug(TAG, "onUpdate called, 小组件数量: " + appWidgetIds.length);

        // 更新所有小组件实例
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * 更新小组件
     *
     * @param context          应用Context
     * @param appWidgetManager AppWidgetManager实例
     * @param appWidgetId      小组件ID
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // A null context or manager leaves the widget unchanged; the method only logs and returns.
        if (context == null || appWidgetManager == null) {
            TnLogUtil.eDebug(TAG, "updateAppWidget: context 或 appWidgetManager 为空");
            return;
        }

        try {
            TnLogUtil.debug(TAG, "开始更新小组件 " + appWidgetId);

            // 创建RemoteViews对象
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tn_trans_widget_layout);

            // 使用配置中的参数
            WidgetModule.WidgetConfig transConfig = WidgetModule.getTransWidgetConfig(context);
            // Without a config nothing is pushed, so this update leaves the widget without a click
            // action.
            if (transConfig == null) {
                TnLogUtil.eDebug(TAG, "获取配置失败");
                return;
            }

            // 创建打开应用的Intent
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(transConfig.schemeUri));
            intent.putExtra("startFrom", "transWidget");
            intent.putExtra("action", "trans");
            intent.setPackage(transConfig.packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Using the widget id as request code gives each placed trans widget its own
            // PendingIntent; widget 7 uses code 7. FLAG_UPDATE_CURRENT replaces the stored extras
            // on each refresh, so a changed scheme or package takes effect.
            int requestCode = appWidgetId;
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // 将点击事件绑定到按钮ID
            views.setOnClickPendingIntent(R.id.openAppTransWidget, pendingIntent);

            // 更新小部件
            appWidgetManager.updateAppWidget(appWidgetId, views);

            TnLogUtil.debug(TAG, "小组件更新完成 " + appWidgetId);

        } catch (Exception e) {
            // The catch swallows any exception and only logs it, so callers such as the config
            // activity cannot detect a failed refresh.
            TnLogUtil.eDebug(TAG, "更新小组件异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
