/*
 * Draws the internal widget, which has no state-dependent parts. onUpdate renders each id in
 * appWidgetIds through updateAppWidget, which the config activity also calls directly. Each render
 * builds fresh RemoteViews, points the click target at an ACTION_VIEW intent made from
 * WidgetModule's internal widget config and pushes the views to AppWidgetManager.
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

public class TNInternalWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "TNInternalWidgetProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (context == null || appWidgetManager == null) {
            TnLogUtil.eDebug(TAG, "updateAppWidget: context 或 appWidgetManager 为空");
            return;
        }

        try {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.tn_internal_widget_layout);

            WidgetModule.WidgetConfig config = WidgetModule.getInternalWidgetConfig(context);

            // A null config returns before updateAppWidget, leaving the widget's earlier views and
            // click target unchanged.
            if (config == null) {
                TnLogUtil.eDebug(TAG, "获取配置失败");
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.schemeUri));
            intent.putExtra("startFrom","internalWidget");
            intent.putExtra("action", "internal");
            intent.setPackage(config.packageName);


            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The widget id as request code keeps one PendingIntent per instance, and
            // FLAG_IMMUTABLE is required when targeting Android 12 and later.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.openAppInternalWidget, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, views);

            TnLogUtil.debug(TAG, "小组件更新完成 " + appWidgetId);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "更新小组件异常: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
