/*
 * Keeps each placed audio widget showing its layout with a tap target that opens the configured
 * app through a view intent carrying startFrom=audioWidget and action=startRecord. onUpdate hands
 * every id to updateAppWidget, which reads WidgetModule's audio config and builds the click
 * PendingIntent. It then either shows the bundled preview at once, or pushes the layout first and
 * replaces it when ImageLoaderUtils reports a bitmap or an error.
 */
package com.ht.uni_deswidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

/**
 * 音频小组件提供者
 * 用于展示音频小组件的更新
 * Audio widget provider for updating audio widget display
 */
public class AudioWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "AudioWidgetProvider";

    /**
     * The system passes the ids to refresh, and each is rebuilt on its own, so an empty array does
     * nothing.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                        int[] appWidgetIds) {
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns the standard widget broadcasts into calls such as onUpdate, so it
        // runs first; an intent without an action then ends the method.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (WidgetModule.isShowLog()){
            TnLogUtil.debug(TAG, "接收到操作: " + action);
        }

        if (action == null) {
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), AudioWidgetProvider.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
    }

    /**
     * 更新音频小组件
     * @param context 上下文
     * @param appWidgetManager 小组件管理器
     * @param appWidgetId 小组件ID
     */
    static void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        try {
            if (WidgetModule.isShowLog()){
                TnLogUtil.debug(TAG, "更新小组件 ID: " + appWidgetId);
            }
            
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.audio_widget_layout);
            final WidgetModule.WidgetConfig config = WidgetModule.getAudioWidgetConfig(context);
            // 打开应用的intent
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.schemeUri));
            // Limiting the intent to config.packageName keeps another app that handles the same
            // scheme from receiving the tap.
            intent.setPackage(config.packageName);
            intent.putExtra("startFrom", "audioWidget");
            intent.putExtra("action","startRecord");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Using the widget id as request code gives every instance its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras of one already registered, and
            // FLAG_IMMUTABLE keeps the holder from altering the intent.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            
            // 设置点击事件
            views.setOnClickPendingIntent(R.id.openAppWidget, pendingIntent);

            // 如果配置了图片URL，尝试加载网络图片
            if (!TextUtils.isEmpty(config.imageUrl)) {
                if (WidgetModule.isShowLog()){
                    TnLogUtil.debug(TAG, "开始加载网络图片: " + config.imageUrl);
                }
                // Pushing the layout before loading makes the tap work while the image is still
                // being fetched.
                appWidgetManager.updateAppWidget(appWidgetId, views);

                // The callback runs right away inside loadImage on a memory or disk cache hit, and
                // only later on the main thread after a network download.
                ImageLoaderUtils.loadImage(context, config.imageUrl, new ImageLoaderUtils.ImageLoadCallback() {
                    @Override
                    public void onSuccess(final Bitmap bitmap) {
                        if (WidgetModule.isShowLog()){
                            TnLogUtil.debug(TAG, "网络图片加载成功，更新小组件图片");
                        }
                        // updateAppWidget replaces the whole view set, so a fresh RemoteViews must
                        // set the click intent again or the tap would stop working once the image
                        // arrives.
                        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.audio_widget_layout);
                        updateViews.setOnClickPendingIntent(R.id.openAppWidget, pendingIntent);
                        updateViews.setImageViewBitmap(R.id.ivAudioApp, bitmap);
                        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
                        if (WidgetModule.isShowLog()){
                            TnLogUtil.debug(TAG, "音频小组件图片更新完成");
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        if (WidgetModule.isShowLog()) {
                            TnLogUtil.eDebug(TAG, "加载网络图片失败，使用默认图片: " + e.getMessage());
                        }
                        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.audio_widget_layout);
                        updateViews.setOnClickPendingIntent(R.id.openAppWidget, pendingIntent);
                        // On failure the bundled preview is shown, and the same click intent is
                        // kept.
                        updateViews.setImageViewResource(R.id.ivAudioApp, R.mipmap.des_record_preview);
                        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
                    }
                });
            } else {
                // 如果没有配置图片URL，使用默认图片
                views.setImageViewResource(R.id.ivAudioApp, R.mipmap.des_record_preview);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
            
            if (WidgetModule.isShowLog()){
                TnLogUtil.debug(TAG, "音频小组件已更新，使用配置: schemeUri=" + config.schemeUri + ", packageName=" + config.packageName + ", imageUrl=" + config.imageUrl);
            }
            
        } catch (Exception e) {
            // Any exception leaves the widget as it was last pushed, or unchanged if nothing was
            // pushed yet.
            e.printStackTrace();
        }
    }
}
