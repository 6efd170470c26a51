/*
 * Draws the audio widget. onUpdate loads the saved recording state once and renders every widget
 * id with it through the four-argument updateAppWidget. The three-argument overload loads that
 * state itself for callers that have none. Each render builds a fresh RemoteViews, attaches a
 * click PendingIntent built from WidgetModule's audio widget config, picks a recording or idle
 * look and pushes the whole view set to AppWidgetManager.
 */
package com.ht.uni_deswidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.bradarex.tingnaoai.common_sdk.entity.AudioRecordWidgetData;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

public class TNAudioWidgetProvider extends AppWidgetProvider {
    private static final String TAG = "AudioWidgetProvider";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Loaded once per broadcast rather than once per widget, so every instance in appWidgetIds
        // shows the same state; a null result gives the idle look.
        AudioRecordWidgetData audioRecordWidgetData = WidgetModule.loadAudioRecordState(context);
        String status = audioRecordWidgetData != null ? audioRecordWidgetData.toString() : "无记录";
        TnLogUtil.debug(TAG, "onUpdate 实例数=" + appWidgetIds.length + ", 恢复状态=" + status);
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId, audioRecordWidgetData);
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        TnLogUtil.debug(TAG, "音频小组件已启用");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        TnLogUtil.debug(TAG, "音频小组件已禁用");
    }

    /**
     * Used by the config activity and WidgetModule, which have no state to pass. It renders the
     * last saved recording state.
     */
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        updateAppWidget(context, appWidgetManager, appWidgetId, WidgetModule.loadAudioRecordState(context));
    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, 
            int appWidgetId, AudioRecordWidgetData audioRecordWidgetData) {
        // No views are pushed on this path, so the widget keeps whatever it showed before.
        if (context == null || appWidgetManager == null) {
            TnLogUtil.eDebug(TAG, "updateAppWidget: context 或 appWidgetManager 为空");
            return;
        }

        try {
            RemoteViews views = new RemoteViews(context.getPackageName(),
                    R.layout.tn_audio_widget_layout);
                    
            // 从WidgetModule获取配置信息
            WidgetModule.WidgetConfig config = WidgetModule.getAudioWidgetConfig(context);
            
            // Returning here skips updateAppWidget entirely, so a missing config leaves the
            // previous views and click target in place.
            if (config == null) {
                TnLogUtil.eDebug(TAG, "获取配置失败");
                return;
            }
            
            // 创建点击意图
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(config.schemeUri));
            intent.setPackage(config.packageName);
            intent.putExtra("startFrom", "audioWidget");
            intent.putExtra("action", "startRecord");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Using appWidgetId as the request code gives each widget instance its own
            // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of an existing one, and
            // FLAG_IMMUTABLE is required when targeting Android 12 and later.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.openAppWidget, pendingIntent);

            // Each branch sets all three visibilities and the status text because the RemoteViews
            // is new on every call and replaces the whole view set; anything left unset falls back
            // to the layout defaults.
            if (null != audioRecordWidgetData){
                if (audioRecordWidgetData.isRecording()){
                    views.setViewVisibility(R.id.imgRecording, View.VISIBLE);
                    views.setViewVisibility(R.id.rlRed, View.VISIBLE);
                    views.setViewVisibility(R.id.imgUnRecord, View.GONE);
                    // TextUtils.equals accepts a null content, which falls to the else branch. For
                    // example, content "开始录音" shows "录音中", and any other content while recording
                    // shows "实时录音".
                    if (TextUtils.equals("开始录音", audioRecordWidgetData.getContent())) {
                        views.setTextViewText(R.id.tvStatus, "录音中");
                    } else {
                        views.setTextViewText(R.id.tvStatus, "实时录音");
                    }
                    TnLogUtil.debug(TAG, "小组件显示录音状态: " + audioRecordWidgetData.getContent());
                }else {
                    views.setViewVisibility(R.id.imgRecording, View.GONE);
                    views.setViewVisibility(R.id.rlRed, View.GONE);
                    views.setViewVisibility(R.id.imgUnRecord, View.VISIBLE);
                    views.setTextViewText(R.id.tvStatus, "实时录音");
                    TnLogUtil.debug(TAG, "小组件显示未录音状态");
                }

            }else {
                // With no saved state the widget gets the same idle look as a stored non-recording
                // state, but without the log line.
                views.setViewVisibility(R.id.imgRecording, View.GONE);
                views.setViewVisibility(R.id.rlRed, View.GONE);
                views.setViewVisibility(R.id.imgUnRecord, View.VISIBLE);
                views.setTextViewText(R.id.tvStatus, "实时录音");
            }

            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "更新小组件异常: " + e.getMessage());
            e.printStackTrace();
        }
    }

}
