/*
 * Does for the upload widget what the audio provider does for its own: each instance shows the
 * upload layout, and a tap opens the configured app with startFrom=uploadWidget and
 * action=uploadFile. updateAppWidget reads WidgetModule's upload config and pushes the layout with
 * the click intent. It then shows either the bundled upload preview or a bitmap from
 * ImageLoaderUtils, rebuilding the full views on each push.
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

public class UploadWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "UploadWidgetProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                        int[] appWidgetIds) {
        // Each requested id is rebuilt on its own; an empty array does nothing.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int appWidgetId = appWidgetIds[i];
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate and the other
        // hooks, so it runs first; a null action then ends the method.
        super.onReceive(context, intent);
        String action = intent.getAction();

        if (action == null) {
            return;
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), UploadWidgetProvider.class.getName());
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
    }

    static void updateAppWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        try {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.upload_widget_layout);
            final WidgetModule.WidgetConfig config = WidgetModule.getUploadWidgetConfig(context);
            
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.schemeUri));
            intent.putExtra("startFrom", "uploadWidget");
            intent.putExtra("action","uploadFile");
            // setPackage keeps other apps that handle the same scheme from receiving the tap.
            intent.setPackage(config.packageName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // The widget id as request code gives every instance its own PendingIntent, and
            // FLAG_UPDATE_CURRENT refreshes the extras of one already registered.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.openAppWidget, pendingIntent);

            if (!TextUtils.isEmpty(config.imageUrl)) {
                // Shows the layout with a working click target before the image arrives, which may
                // happen at once from cache or later after a download.
                appWidgetManager.updateAppWidget(appWidgetId, views);
                ImageLoaderUtils.loadImage(context, config.imageUrl, new ImageLoaderUtils.ImageLoadCallback() {
                    @Override
                    public void onSuccess(final Bitmap bitmap) {
                        // Every update replaces the whole view set, so the click intent is set
                        // again alongside the new image.
                        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.upload_widget_layout);
                        updateViews.setOnClickPendingIntent(R.id.openAppWidget, pendingIntent);
                        updateViews.setImageViewBitmap(R.id.ivUploadApp, bitmap);
                        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
                    }

                    @Override
                    public void onError(Exception e) {
                        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.upload_widget_layout);
                        updateViews.setOnClickPendingIntent(R.id.openAppWidget, pendingIntent);
                        // A failed load falls back to the same bundled preview used when no URL is
                        // configured.
                        updateViews.setImageViewResource(R.id.ivUploadApp, R.mipmap.des_upload_preview);
                        appWidgetManager.updateAppWidget(appWidgetId, updateViews);
                    }
                });
            } else {
                views.setImageViewResource(R.id.ivUploadApp, R.mipmap.des_upload_preview);
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
            
        } catch (Exception e) {
            // Any exception leaves the widget as it was last pushed.
            e.printStackTrace();
        }
    }
}
