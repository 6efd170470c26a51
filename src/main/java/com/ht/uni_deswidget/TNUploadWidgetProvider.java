/*
 * Builds the views for each home-screen widget instance. Tapping the openAppWidget view fires an
 * ACTION_VIEW intent for the configured scheme URI, limited to the configured package and carrying
 * startFrom and action extras. onUpdate passes every id to the static updateAppWidget. That method
 * reads the config from WidgetModule and returns early when the config or its inputs are null. It
 * logs, rather than throws, on any other failure.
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

public class TNUploadWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "UploadWidgetProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // 遍历所有小组件实例并更新
        for (int appWidgetId : appWidgetIds) {
            // Each id gets its own RemoteViews and its own PendingIntent request code, and
            // failures are handled inside the call, so one bad instance does not stop the rest.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // With a null argument nothing is pushed to the manager, so the instance keeps the views
        // it last had.
        if (context == null || appWidgetManager == null) {
            TnLogUtil.eDebug(TAG, "updateAppWidget: context 或 appWidgetManager 为空");
            return;
        }

        try {
            // 创建 RemoteViews 并设置布局
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tn_upload_widget_layout);

            // 获取配置的 scheme URI 和包名
            WidgetModule.WidgetConfig config = WidgetModule.getUploadWidgetConfig(context);
            // A missing config also skips appWidgetManager.updateAppWidget for this id, so the
            // previous click target stays in place.
            if (config == null) {
                TnLogUtil.eDebug(TAG, "获取配置失败");
                return;
            }
            // 使用配置的 scheme URI 创建 Intent，并附带 startFrom 与 action
            Intent schemeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.schemeUri));
            schemeIntent.putExtra("startFrom", "uploadWidget");
            schemeIntent.putExtra("action", "uploadFile");
            // 关键：指定包名以确保跳转到正确的应用
            schemeIntent.setPackage(config.packageName);
            // 以新任务方式启动
            schemeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 创建 PendingIntent，使用 appWidgetId 作为 requestCode 确保每个实例独立
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    appWidgetId, // 使用 appWidgetId 区分不同的小组件实例
                    schemeIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // 设置点击事件
            views.setOnClickPendingIntent(R.id.openAppWidget, pendingIntent);

            // 更新小组件
            appWidgetManager.updateAppWidget(appWidgetId, views);
            TnLogUtil.debug(TAG, "小组件更新完成 " + appWidgetId);
        } catch (Exception e) {
            // Any exception while building or pushing the views is swallowed here, so onUpdate
            // goes on with the remaining ids.
            TnLogUtil.eDebug(TAG, "更新小组件异常: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
