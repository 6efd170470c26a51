/*
 * Acts as a trampoline for incoming share intents. It keeps the intent, requires image-read and
 * camera permissions, hands the intent to FileShareUtils, then starts MainActivity with extras
 * describing the share and finishes. If the permissions are already held, processing happens
 * directly in onCreate. Otherwise onRequestPermissionsResult processes the share on a full grant,
 * or goes straight to MainActivity on any denial. The immediate path and both deferred branches
 * end in navigateToMainActivity, which also finishes this activity.
 */
package com.bradarex.tingnaoai;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.blankj.utilcode.util.ActivityUtils;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGestureInstrument;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.utils.FileShareUtils;

import java.util.List;

/**
 * 处理外部分享激活 App 的逻辑：
 * 通过 ActivityList 判断 MainActivity 是否已在运行，并将分享信息带给 MainActivity。
 */
@NBSInstrumented
public class ShareHandlerActivity extends Activity {
    private static final String TAG = "ShareHandlerActivity";
    /**
     * This code is matched in onRequestPermissionsResult so results for other requests are
     * ignored.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;

    /**
     * The intent is kept so the deferred permission callback can process the same share later.
     */
    private Intent pendingShareIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NBSAppInstrumentation.activityCreateBeginIns(this);
        super.onCreate(savedInstanceState);
        
        // 获取分享的Intent
        Intent intent = getIntent();
        if (intent != null) {
            pendingShareIntent = intent;
            
            // 检查并请求必要的权限
            if (checkAndRequestPermissions()) {
                // 如果权限已授予，直接处理分享内容
                handleShareIntent(intent);
            }
            // 如果权限未授予，onRequestPermissionsResult会处理
        } else {
            // 没有分享内容，直接跳转到主界面
            navigateToMainActivity(null);
        }
        NBSAppInstrumentation.activityCreateEndIns();
    }

    /**
     * 检查并请求必要的权限
     */
    private boolean checkAndRequestPermissions() {
        // API 33+ asks for READ_MEDIA_IMAGES and older versions for READ_EXTERNAL_STORAGE. CAMERA
        // is required in both cases.
        String[] permissions = {
                // READ_EXTERNAL_STORAGE is never granted to an app that targets API 33+: it reads images instead
                Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };

        return checkPermissions(permissions);
    }

    /**
     * 检查权限列表
     */
    private boolean checkPermissions(String[] permissions) {
        // Stops at the first missing permission and requests the whole array, including entries
        // already granted, then returns false so the caller waits. It returns true only when every
        // entry is granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allGranted = true;
            // An empty grantResults array, as for an interrupted request, leaves allGranted true,
            // so the share is then processed.
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                TnLogUtil.debug(TAG,"权限授予成功，开始处理分享内容");
                if (pendingShareIntent != null) {
                    handleShareIntent(pendingShareIntent);
                } else {
                    navigateToMainActivity(null);
                }
            } else {
                TnLogUtil.wDebug(TAG,"权限被拒绝，跳转到主界面");
                // On denial the share is not processed, but the intent is still passed, so
                // MainActivity receives its action and type extras.
                navigateToMainActivity(pendingShareIntent);
            }
        }
    }

    /**
     * 处理分享的Intent
     */
    private void handleShareIntent(Intent intent) {
        // Processing errors are logged rather than rethrown, so navigation below always follows.
        try {
            // 使用FileShareUtils处理分享内容
            FileShareUtils.getInstance().handleIntent(intent, this);
            TnLogUtil.debug(TAG,"分享内容处理完成");
        } catch (Exception e) {
            TnLogUtil.wDebug(TAG,"处理分享内容时发生错误: " + e.getMessage());
        }

        // 跳转到MainActivity
        navigateToMainActivity(intent);
    }

    /**
     * 跳转到主界面
     */
    private void navigateToMainActivity(Intent shareIntent) {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setAction(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        // 判断 MainActivity 是否已在运行
        Boolean isRunMainActivity = false;
        // Scans the activities tracked by ActivityUtils and compares class names. The result is
        // logged and selects the flag branch.
        List<Activity> activityList = ActivityUtils.getActivityList();
        for (Activity activity : activityList) {
            if (TextUtils.equals(activity.getClass().getName(), MainActivity.class.getName())) {
                isRunMainActivity = true;
                break;
            }
        }
        TnLogUtil.debug(TAG, "push推送 Mainactivity状态  ==>" + isRunMainActivity);
    if (isRunMainActivity){
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }else{
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
        // 标识这是来自分享的启动
        mainIntent.putExtra("fromShare", true);

        if (shareIntent != null) {
            mainIntent.putExtra("shareAction", shareIntent.getAction());
            mainIntent.putExtra("shareType", shareIntent.getType());
        }

        startActivity(mainIntent);
        // Finishing right after the start keeps this handler out of the back stack.
        finish();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Touch and key events go to instrumentation first, and the framework's result is returned
        // unchanged.
        NBSGestureInstrument.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        NBSActionInstrumentation.onKeyDownAction(keyCode);
        return super.onKeyDown(keyCode, e);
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
