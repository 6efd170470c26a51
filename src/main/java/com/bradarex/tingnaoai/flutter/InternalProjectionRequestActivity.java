/*
 * Gets the system's screen-capture consent and then starts AudioCaptureService as a foreground
 * service with it. onCreate opens the consent dialog. onActivityResult copies the recording
 * options from the Intent that launched this activity into a service Intent, adds the consent
 * result code and data, starts the service and finishes. Every handled outcome is reported through
 * broadcastResult: a broadcast limited to this package carrying granted plus the mp3 and PCM paths
 * echoed from the launching Intent, so a receiver can match the result to its request. The
 * remaining overrides only wrap lifecycle and input callbacks with instrumentation calls.
 */
package com.bradarex.tingnaoai.flutter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ht.uni_internalrecord.AudioCaptureService;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGestureInstrument;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

/**
 * 内录前台服务授权中转 Activity：
 * - 弹出系统录屏授权框；
 * - 用户授权后启动 uni_internalrecord 的前台录制服务，并把授权结果经广播回传给启动方。
 */
@NBSInstrumented
public final class InternalProjectionRequestActivity extends Activity {

    private static final String TAG = "InternalProjectionReq ";
    /**
     * Request code used to recognise the consent result in onActivityResult.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 23068;

    /** 授权结果广播（供启动方注册的 BroadcastReceiver 接收） */
    public static final String ACTION_PROJECTION_RESULT =
            "com.bradarex.tingnaoai.action.INTERNAL_PROJECTION_RESULT";
    /**
     * Result broadcast extras. The two path keys match the extra names read from the launching
     * Intent, so the paths go back under the same names.
     */
    public static final String EXTRA_GRANTED = "granted";
    public static final String EXTRA_MP3_PATH = "mp3FilePath";
    public static final String EXTRA_PCM_PATH = "outputFilePath";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each instrumentation begin call is paired with an end call, which is why the early
        // return below calls the end call itself.
        NBSAppInstrumentation.activityCreateBeginIns(this);
        super.onCreate(savedInstanceState);

        try {
            MediaProjectionManager manager =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Without the manager, consent cannot be requested, so failure is reported and the
            // activity closes.
            if (manager == null) {
                TnLogUtil.eDebug(TAG, "MediaProjectionManager 为空");
                broadcastResult(false);
                finish();
                NBSAppInstrumentation.activityCreateEndIns();
                return;
            }
            // The activity stays open until the consent result arrives in onActivityResult.
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        } catch (Exception e) {
            // If the consent Intent cannot be created or launched, the launcher still gets a false
            // result instead of waiting.
            TnLogUtil.eDebug(TAG, "发起录屏授权失败: " + e.getMessage());
            broadcastResult(false);
            finish();
        }

        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result for any other request code closes the activity without sending a broadcast.
        if (requestCode != REQUEST_MEDIA_PROJECTION) {
            finish();
            return;
        }

        // Consent counts only with RESULT_OK and non-null data. Both are forwarded to the service
        // as "resultCode" and "data".
        if (resultCode == RESULT_OK && data != null) {
            try {
                Intent launchIntent = getIntent();
                Intent serviceIntent = new Intent(this, AudioCaptureService.class);
                serviceIntent.putExtra("resultCode", resultCode);
                serviceIntent.putExtra("data", data);
                // Each option falls back to a default when the launcher omitted it: microphone
                // off, 16-bit PCM, 16000 Hz, buffer length 3200, interval 100, 1 channel, showLog
                // 0, isTrans false. String options pass through as null.
                serviceIntent.putExtra("enableMicrophone", launchIntent.getBooleanExtra("enableMicrophone", false));
                serviceIntent.putExtra("audioEncoding", launchIntent.getIntExtra("audioEncoding", AudioFormat.ENCODING_PCM_16BIT));
                serviceIntent.putExtra("sampleRate", launchIntent.getIntExtra("sampleRate", 16000));
                serviceIntent.putExtra("outputFormat", launchIntent.getStringExtra("outputFormat"));
                serviceIntent.putExtra("outputFilePath", launchIntent.getStringExtra("outputFilePath"));
                serviceIntent.putExtra("bufferLength", launchIntent.getIntExtra("bufferLength", 3200));
                serviceIntent.putExtra("bufferInterval", launchIntent.getIntExtra("bufferInterval", 100));
                serviceIntent.putExtra("audioChannel", launchIntent.getIntExtra("audioChannel", 1));
                serviceIntent.putExtra("showLog", launchIntent.getIntExtra("showLog", 0));
                serviceIntent.putExtra("isTrans", launchIntent.getBooleanExtra("isTrans", false));
                serviceIntent.putExtra("mp3FilePath", launchIntent.getStringExtra("mp3FilePath"));

                // The success broadcast is sent only if this start call returns without throwing.
                startForegroundService(serviceIntent);
                TnLogUtil.debug(TAG, "录屏授权成功，已启动内录前台服务");
                broadcastResult(true);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "授权成功但启动服务失败: " + e.getMessage());
                broadcastResult(false);
            } finally {
                // The finally block closes the activity on both the success and the failure path.
                finish();
            }
        } else {
            TnLogUtil.wDebug(TAG, "用户拒绝了录屏权限 resultCode=" + resultCode);
            broadcastResult(false);
            finish();
        }
    }

    private void broadcastResult(boolean granted) {
        try {
            Intent launchIntent = getIntent();
            Intent result = new Intent(ACTION_PROJECTION_RESULT);
            // Setting the package limits delivery to receivers inside this app.
            result.setPackage(getPackageName());
            result.putExtra(EXTRA_GRANTED, granted);
            result.putExtra(EXTRA_MP3_PATH, launchIntent.getStringExtra("mp3FilePath"));
            result.putExtra(EXTRA_PCM_PATH, launchIntent.getStringExtra("outputFilePath"));
            sendBroadcast(result);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "回告授权结果失败: " + e.getMessage());
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Zero for both animations closes the activity without a visible transition.
        overridePendingTransition(0, 0);
    }

    // ---------------- NBS 埋点样板 ----------------

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each hook below calls the instrumentation and then delegates to super unchanged.
        NBSGestureInstrument.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        NBSActionInstrumentation.onKeyDownAction(keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        NBSAppInstrumentation.activityRestartBeginIns(this);
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onResume() {
        NBSAppInstrumentation.activityResumeBeginIns(this);
        super.onResume();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    @Override
    public void onStart() {
        NBSAppInstrumentation.activityStartBeginIns(this);
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        NBSAppInstrumentation.activityStop(this);
        super.onStop();
    }
}
