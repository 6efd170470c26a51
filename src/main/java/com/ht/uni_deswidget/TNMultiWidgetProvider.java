/*
 * Builds the five-button home-screen widget and refreshes it for each widget id the system asks to
 * update. For each id it fills one RemoteViews layout, gives five buttons their own launch
 * PendingIntent, and then pushes the layout to AppWidgetManager. Each setup helper reads its own
 * WidgetModule config. It builds an ACTION_VIEW intent from that config's scheme URI and package,
 * tags the intent with startFrom and action extras, and binds it to one view id. The helpers only
 * change the shared RemoteViews, so all of them must run before the push. A helper that fails or
 * gets a null config leaves its button with no click action, and the other buttons still work.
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

public class TNMultiWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "TNMultiWidgetProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id the system passes is refreshed on its own. Because updateAppWidget catches its
        // own exceptions, a failure for one id does not stop the loop from reaching the others.
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Static and package-visible, so it can be called without a provider instance, outside the
     * update broadcast. With a null context or manager it logs and returns, leaving the widget
     * untouched. An exception while building or pushing the views is caught, so nothing is pushed
     * and the host keeps the views it last received.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (context == null || appWidgetManager == null) {
            TnLogUtil.eDebug(TAG, "updateAppWidget: context 或 appWidgetManager 为空");
            return;
        }

        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tn_multi_widget_layout);

            // Each of the five helpers sets a different view id on the same RemoteViews, so their
            // order among themselves does not matter. All of them must run before the push below,
            // or their click actions are not sent.
            setupSearchButton(context, appWidgetId, views);
            setupRecordButton(context, appWidgetId, views);
            setupInternalButton(context, appWidgetId, views);
            setupNetworkButton(context, appWidgetId, views);
            setupUploadButton(context, appWidgetId, views);
            // This sends the complete view set for the id. A button whose helper returned early
            // therefore has no click action after this update, even if an earlier update gave it
            // one.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            TnLogUtil.debug(TAG, "小组件更新完成 " + appWidgetId);

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "更新小组件异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 设置搜索按钮点击事件
     * 使用配置中的scheme和包名
     */
    private static void setupSearchButton(Context context, int appWidgetId, RemoteViews views) {
        try {
            // 获取搜索模块专用配置
            WidgetModule.WidgetConfig searchConfig = WidgetModule.getMultiSearchWidgetConfig(context);
            // A null config makes the helper return silently: the layout still shows the button,
            // but tapping it does nothing.
            if (searchConfig == null) {
                return;
            }

            // setPackage limits resolution to the configured app, so no other installed app can
            // answer the scheme. FLAG_ACTIVITY_NEW_TASK is needed because the activity starts
            // outside any existing activity task. The startFrom and action extras tell the
            // receiving app which widget button was pressed.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(searchConfig.schemeUri));
            intent.putExtra("startFrom", "multiSearchWidget");
            intent.putExtra("action", "search");
            intent.setPackage(searchConfig.packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 使用独特的requestCode
            int requestCode = appWidgetId * 10 + 1;
            // requestCode is appWidgetId * 10 plus a per-button slot from 1 to 5; for widget 7 the
            // search button gets 71 and the upload button gets 75. Extras do not count when the
            // system matches PendingIntents. Without distinct codes, buttons with the same scheme
            // and package would share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite
            // earlier extras with the last button's. FLAG_IMMUTABLE keeps the host from changing
            // the intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Only the search button binds to an image view id; the other four helpers bind to
            // container ids.
            views.setOnClickPendingIntent(R.id.imgMultiSearch, pendingIntent);

        } catch (Exception e) {
            // The catch confines a failure to this button, so updateAppWidget still runs the
            // remaining helpers and the push.
            TnLogUtil.eDebug(TAG, "设置搜索按钮异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 设置录音按钮点击事件
     * 使用配置中的scheme和包名
     */
    private static void setupRecordButton(Context context, int appWidgetId, RemoteViews views) {
        try {
            // 获取录音模块专用配置
            WidgetModule.WidgetConfig recordConfig = WidgetModule.getAudioWidgetConfig(context);
            if (recordConfig == null) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(recordConfig.schemeUri));
            intent.putExtra("startFrom", "audioWidget");
            intent.putExtra("action", "startRecord");
            intent.setPackage(recordConfig.packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 使用独特的requestCode
            int requestCode = appWidgetId * 10 + 2;
            // Slot 2: widget 7 gets request code 72.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            views.setOnClickPendingIntent(R.id.rlMultiRecord, pendingIntent);


        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "设置录音按钮异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 设置内录按钮点击事件
     * 使用配置中的scheme和包名
     */
    private static void setupInternalButton(Context context, int appWidgetId, RemoteViews views) {
        try {
            // 获取内录模块专用配置
            WidgetModule.WidgetConfig internalConfig = WidgetModule.getInternalWidgetConfig(context);
            if (internalConfig == null) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(internalConfig.schemeUri));
            intent.putExtra("startFrom", "internalWidget");
            intent.putExtra("action", "internal");
            intent.setPackage(internalConfig.packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 使用独特的requestCode
            int requestCode = appWidgetId * 10 + 3;
            // Slot 3: widget 7 gets request code 73.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            views.setOnClickPendingIntent(R.id.rlMultiInternal, pendingIntent);

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "设置内录按钮异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 设置网络按钮点击事件- 跳转至网络摘要
     * 使用配置中的scheme和包名
     */
    private static void setupNetworkButton(Context context, int appWidgetId, RemoteViews views) {
        try {
            // 获取网络模块专用配置
            WidgetModule.WidgetConfig networkConfig = WidgetModule.getNetworkWidgetConfig(context);
            if (networkConfig == null) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(networkConfig.schemeUri));
            intent.putExtra("startFrom", "networkWidget");
            // This button sends action networkSummary, while the standalone network widget sends
            // action network with the same startFrom value.
            intent.putExtra("action", "networkSummary");
            intent.setPackage(networkConfig.packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 使用独特的requestCode
            int requestCode = appWidgetId * 10 + 4;
            // Slot 4: widget 7 gets request code 74.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            views.setOnClickPendingIntent(R.id.rlMultiNetwork, pendingIntent);

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "设置网络按钮异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 设置上传按钮点击事件- 跳转至上传文档页
     * 使用配置中的scheme和包名
     */
    private static void setupUploadButton(Context context, int appWidgetId, RemoteViews views) {
        try {
            // 获取上传模块专用配置
            WidgetModule.WidgetConfig uploadConfig = WidgetModule.getUploadWidgetConfig(context);
            if (uploadConfig == null) {
                return;
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uploadConfig.schemeUri));
            intent.putExtra("startFrom", "uploadWidget");
            intent.putExtra("action", "uploadFile");
            intent.setPackage(uploadConfig.packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // 使用独特的requestCode
            int requestCode = appWidgetId * 10 + 5;
            // Slot 5, the highest slot. Because slots stay below 10, codes of neighbouring widget
            // ids do not overlap: widget 7 ends at 75 and widget 8 starts at 81.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            views.setOnClickPendingIntent(R.id.rlMultiUpload, pendingIntent);

        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "设置上传按钮异常: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
