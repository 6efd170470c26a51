/*
 * Serves as the launcher activity. It waits for a stored privacy consent, then starts a Flutter
 * shell activity and opens the uni mini-program on demand. Launch scheme, push, share and
 * now-playing intents go to Flutter through FlutterEngineManager, while non-exported broadcast
 * receivers handle one-key login, media picking, push client ids and wgt package installs. The
 * field uniMP holds the running mini-program handle. openUniMP and the wgt receiver set it, a
 * close or a failed warm reorder clears it, and launchUniOnDemand reads it to choose a warm or
 * cold path. Static entry points reach the live instance through sShellHostRef, or else restart
 * this activity with extras that handleOnDemandHostRelaunch consumes.
 */
package com.bradarex.tingnaoai;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.chuanglan.shanyan_sdk.listener.ActionListener;
import com.chuanglan.shanyan_sdk.listener.GetPhoneInfoListener;
import com.chuanglan.shanyan_sdk.listener.InitListener;
import com.chuanglan.shanyan_sdk.listener.OneKeyLoginListener;
import com.chuanglan.shanyan_sdk.listener.OpenLoginAuthListener;
import com.google.gson.reflect.TypeToken;
import com.ht.uni_deswidget.WidgetModule;
import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.igexin.sdk.PushManager;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.networkbench.agent.impl.NBSAppAgent;
import com.networkbench.agent.impl.instrumentation.NBSActionInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSAppInstrumentation;
import com.networkbench.agent.impl.instrumentation.NBSGestureInstrument;
import com.networkbench.agent.impl.instrumentation.NBSInstrumented;
import com.bradarex.tingnaoai.audiorecord.ActionHandlers;
import com.bradarex.tingnaoai.common_sdk.activity.BaseBindActivity;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.databinding.ActivityMainBinding;
import com.bradarex.tingnaoai.flutter.FlutterEngineManager;
import com.bradarex.tingnaoai.flutter.FlutterNowPlayingBridge;
import com.bradarex.tingnaoai.flutter.host.FlutterShellHost;
import com.bradarex.tingnaoai.http.TnMainViewModel;
import com.bradarex.tingnaoai.login.privacy.ProtocolDialog;
import com.bradarex.tingnaoai.login.privacy.SecondProtocolDialog;
import com.bradarex.tingnaoai.media.MediaPlaybackService;
import com.bradarex.tingnaoai.uni_module.GlideEngine;
import com.bradarex.tingnaoai.utils.DataProcessUtils;
import com.bradarex.tingnaoai.utils.NsvConfigUtils;
import com.bradarex.tingnaoai.view.TnSplashView;

import io.dcloud.feature.sdk.DCUniMPSDK;
import io.dcloud.feature.sdk.Interface.IOnUniMPEventCallBack;
import io.dcloud.feature.sdk.Interface.IUniMP;
import io.dcloud.feature.sdk.Interface.IUniMPOnCloseCallBack;
import io.dcloud.feature.unimp.DCUniMPJSCallback;
import io.dcloud.feature.unimp.config.IUniMPReleaseCallBack;
import io.dcloud.feature.unimp.config.UniMPOpenConfiguration;
import io.dcloud.feature.unimp.config.UniMPReleaseConfiguration;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Activity wiring for the shell/uni flow. initData registers the broadcast receivers and gets the
 * view model, and initView runs the consent check that starts everything else. The several
 * lifecycle overrides at the end of the class wrap the super calls with the monitoring agent's
 * instrumentation hooks.
 */
@NBSInstrumented
public class MainActivity extends BaseBindActivity<ActivityMainBinding> implements Utils.OnAppStatusChangedListener   {
    /**
     * Log tag shared by every TnLogUtil call in this class, including the static ones.
     */
    private static final String TAG = "MainActivity gy ";
    /**
     * Handle of the opened mini-program, where null means it is not running. launchUniOnDemand
     * reads null as the need for a cold start. It is written from SDK callbacks and delayed
     * runnables, and it is also read from the background thread that collects the advertising id.
     */
    private IUniMP uniMP;
    /**
     * Assigned in initData. The one-key login success path uses it to exchange the token and
     * signature for the phone number.
     */
    private TnMainViewModel mViewModel;
    // Flutter × UniApp 共存开关。
    public static final boolean USE_FLUTTER_ACTIVITY = true;

    // Flutter-Host 架构开关。
    public static final boolean USE_FLUTTER_HOST = true;

    /** 宿主 MainActivity 的存活引用(WeakReference 防泄漏)。
     *  静态方法用它把 on-demand 打开 Uni 委托给宿主(uniMP 只宿主持有)。 */
    private static WeakReference<MainActivity> sShellHostRef;

    /** SLS 埋点全局序号,仅内存自增,App 被杀归零。 */
    private static final AtomicLong sTraceSeq = new AtomicLong(0L);

    /**
     * 壳侧 SLS 统一埋点(静态版,供外部调用点使用)。
     * extra 仅放节点专属字段,同名时覆盖公共字段。
     */
    public static void slsShellTrace(Context ctx, String source,
                                     String node, Map<String, ?> extra) {
        // All values are stored as strings ("true"/"false", sequence numbers), so every entry has
        // a flat string schema. The catch is on Throwable so that tracing can never break the
        // caller, whatever fails inside.
        try {
            Map<String, Object> log = new HashMap<>();
            log.put("event", "shell_uni_trace");
            log.put("success", "true");
            log.put("message", node);
            log.put("node", node);
            log.put("source", source);                               // 调用点标注
            // The shared AtomicLong gives 1 for the first trace in a process. It is also used by
            // slsShellUniTrace and the delegate-lost log, so all shell_uni_trace entries from any
            // thread sort into one order.
            log.put("trace_seq", String.valueOf(sTraceSeq.incrementAndGet())); // 跨节点全局序号
            log.put("front_task", frontTaskKindStatic(ctx));         // main/uni/other:<cls>
            // The weak reference is read once into a local so the next two fields are based on the
            // same snapshot. unimp_null is also "true" when no host exists, because the host's
            // uniMP can't be read then.
            MainActivity host = (sShellHostRef != null) ? sShellHostRef.get() : null;
            log.put("shell_host_ref_alive", host != null ? "true" : "false");
            log.put("unimp_null", (host == null || host.uniMP == null) ? "true" : "false");
            log.put("shell_activity_alive", ShellFlutterActivity.isShellHostAlive() ? "true" : "false");
            log.put("shell_engine_ready", FlutterEngineManager.isShellReady() ? "true" : "false");
            if (extra != null) log.putAll(extra);
            TnLogManager.getInstance().addLog(log);
        } catch (Throwable t) {
            TnLogUtil.eDebug(TAG, "slsShellTrace failed: " + t.getMessage());
        }
    }

    /** 读取前台任务顶部 Activity 类型:main/uni/other:<cls>。 */
    private static String frontTaskKindStatic(Context ctx) {
        // Looks only at the first AppTask returned for this app. A null context, a missing
        // service, an empty task list, an unreadable class name or any Throwable all give
        // "unknown".
        if (ctx == null) return "unknown";
        try {
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return "unknown";
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            if (tasks == null || tasks.isEmpty()) return "unknown";
            ActivityManager.RecentTaskInfo info = tasks.get(0).getTaskInfo();
            ComponentName top = null;
            // topActivity can be null for a task, so baseActivity is used as the fallback before
            // classifying.
            if (info != null) top = info.topActivity != null ? info.topActivity : info.baseActivity;
            String cls = top != null ? top.getClassName() : null;
            if (cls == null) return "unknown";
            // Matching is by prefix, so any activity class whose name starts with this string
            // counts as uni, and MainActivity or ShellFlutterActivity (including their inner
            // classes) count as main.
            if (cls.startsWith("io.dcloud.feature.sdk.multi.DCUniMP")) return "uni";
            if (cls.startsWith("com.bradarex.tingnaoai.MainActivity")
                    || cls.startsWith("com.bradarex.tingnaoai.ShellFlutterActivity")) return "main";
            return "other:" + cls;
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    /**
     * Shell 与 uni 之间跳转关键节点统一埋点。
     * - trace_seq:全局序号。
     * - front_task:main/uni/other:<cls>。
     * - unimp_null:uniMP 是否为空。
     * - shell_host_ref_alive:sShellHostRef 是否可读。
     * - shell_activity_alive:ShellFlutterActivity.isShellHostAlive。
     * - shell_engine_ready:FlutterEngineManager.isShellReady。
     */
    private void slsShellUniTrace(String node, Map<String, Object> extra) {
        // Unlike slsShellTrace there is no source field. uniMP is read from this instance rather
        // than through the weak reference, and main_finishing records whether this activity is
        // finishing at the time of the trace.
        try {
            Map<String, Object> log = new HashMap<>();
            log.put("event", "shell_uni_trace");
            log.put("success", "true");
            log.put("message", node);
            log.put("node", node);
            log.put("trace_seq", String.valueOf(sTraceSeq.incrementAndGet()));
            // Filled by the instance helper, which uses this activity as the context, so the
            // null-context case of the static helper never applies here.
            log.put("front_task", currentFrontTaskKind());
            log.put("unimp_null", (uniMP == null) ? "true" : "false");
            MainActivity host = (sShellHostRef != null) ? sShellHostRef.get() : null;
            log.put("shell_host_ref_alive", (host == null) ? "false" : "true");
            log.put("shell_activity_alive", ShellFlutterActivity.isShellHostAlive() ? "true" : "false");
            log.put("shell_engine_ready", FlutterEngineManager.isShellReady() ? "true" : "false");
            log.put("main_finishing", isFinishing() ? "true" : "false");
            if (extra != null) log.putAll(extra);
            TnLogManager.getInstance().addLog(log);
        } catch (Throwable t) {
            TnLogUtil.eDebug(TAG, "slsShellUniTrace failed: " + t.getMessage());
        }
    }

    /** 当前前台任务顶部 Activity 类型:main/uni/other:<cls>。 */
    private String currentFrontTaskKind() {
        // Same classification as frontTaskKindStatic. Callers get "unknown" instead of an
        // exception when the task list is empty or the lookup throws.
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am == null) return "unknown";
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            if (tasks == null || tasks.isEmpty()) return "unknown";
            ActivityManager.RecentTaskInfo info = tasks.get(0).getTaskInfo();
            ComponentName top = null;
            if (info != null) {
                top = info.topActivity != null ? info.topActivity : info.baseActivity;
            }
            String cls = (top != null) ? top.getClassName() : null;
            if (cls == null) return "unknown";
            if (cls.startsWith("io.dcloud.feature.sdk.multi.DCUniMP")) return "uni";
            if (cls.startsWith("com.bradarex.tingnaoai.MainActivity")
                    || cls.startsWith("com.bradarex.tingnaoai.ShellFlutterActivity")) return "main";
            return "other:" + cls;
        } catch (Throwable ignored) {
            return "unknown";
        }
    }

    // 启动时的分享 Intent 只处理一次。
    private boolean mStartupShareHandled = false;
    // 是否已拉起 Shell;onResume 据此决定是否检查并恢复 Shell。
    private boolean mHomeShellStarted = false;
    // onResume 后延迟检查 Shell 是否存活,不在则重新拉起 ShellFlutterActivity。
    private static final long SHELL_RECOVERY_DELAY_MS = 600L;
    /**
     * Bound to the main looper, so the recovery runnable and the reorder-verify trace run on the
     * UI thread and may start activities directly.
     */
    private final Handler mShellRecoveryHandler = new Handler(Looper.getMainLooper());
    /**
     * The pending recovery check. It is kept so the next onResume can cancel it before posting a
     * new one and so onDestroy can remove it. The runnable sets it back to null when it runs.
     */
    private Runnable mShellRecoveryRunnable;

    // 按需冷启动 uni 时 loading 的兜底超时。
    private static final long ON_DEMAND_LOADING_TIMEOUT_MS = 3000L;
    /**
     * Main-looper handler used only for the cold-start loading timeout.
     */
    private final Handler mOnDemandLoadingHandler = new Handler(Looper.getMainLooper());
    /**
     * The timeout runnable currently posted for the loading overlay, or null when none is pending.
     * dismissOnDemandLoading cancels and clears it.
     */
    private Runnable mOnDemandLoadingTimeout;
    // 按需冷启动待注入 openUniMP 配置的 method/args。
    private String mPendingOnDemandMethod;
    /**
     * Both pending fields are written by coldStartUniOnDemand just before openUniMP, which copies
     * them into the open configuration and clears them. They therefore only carry data across that
     * single call.
     */
    private String mPendingOnDemandArgsJson;
    // 原生 Flutter 宿主。
    private FlutterShellHost mShellHost;

    /**
     * Handles ACTION_PRE_LOGIN. It initialises the one-key login SDK, asks for phone info and
     * answers with an ACTION_PRE_LOGIN_DATA broadcast. The boolean success extra is true only for
     * status 1022. Any other status also carries the SDK message as the message extra.
     */
    private final BroadcastReceiver preLoginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The reply intent is built before the asynchronous request so the listener can
                // fill in the result. Each callback reuses this same intent object.
                Intent preLoginResultIntent = new Intent("com.ht.action.ACTION_PRE_LOGIN_DATA");
                initOneKeyLogin();
                OneKeyLoginManager.getInstance().getPhoneInfo(new GetPhoneInfoListener() {
                    @Override
                    public void getPhoneInfoStatus(int i, String s) {
                        TnLogUtil.debug(TAG, "预取号 phoneInfo:" + s);
                        // Only the exact status 1022 takes the success branch. Every other status,
                        // including 1000, is reported as a failure.
                        if (1022 == i) {
                            TnLogUtil.debug(TAG, "预取号成功 prelogin:" + i);
                            preLoginResultIntent.putExtra("success", true);
                            sendBroadcast(preLoginResultIntent);//发送选中广播
                        } else {
                            TnLogUtil.eDebug(TAG, "预取号失败 prelogin:" + s);
                            preLoginResultIntent.putExtra("message", s);
                            preLoginResultIntent.putExtra("success", false);
                            sendBroadcast(preLoginResultIntent);//发送选中广播
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Passes the whole broadcast intent to openGallery, which reads count and mediaType from its
     * extras. A picker failure is only printed.
     */
    private final BroadcastReceiver chooseMediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
               openGallery(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Handles ACTION_LOGIN by applying the custom auth theme and opening the one-key auth page. If
     * the page fails to open, the SDK message is reported in an ACTION_ERROR_DATA broadcast tagged
     * action=login. A login result of 1000 goes on to the token exchange below.
     */
    private final BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The theme has to be set before openLoginAuth so that the page opened on the next
                // line uses it.
                OneKeyLoginManager.getInstance().setAuthThemeConfig(NsvConfigUtils.getUIConfig(MainActivity.this), null);
                OneKeyLoginManager.getInstance().openLoginAuth(false, new OpenLoginAuthListener() {
                    @Override
                    public void getOpenLoginAuthStatus(int i, String s) {
                        if (1000 == i) {
                            TnLogUtil.debug(TAG, "授权页拉起成功");
                        } else {
                            TnLogUtil.debug(TAG, "授权页拉起失败:" + s);
                            Intent loginErrorIntent = new Intent("com.ht.action.ACTION_ERROR_DATA");
                            loginErrorIntent.putExtra("errorMessage", s);
                            loginErrorIntent.putExtra("action", "login");
                            sendBroadcast(loginErrorIntent);
                        }
                    }
                }, new OneKeyLoginListener() {
                    @Override
                    public void getOneKeyLoginStatus(int i, String s) {
                        try {
                            if (1000 == i) {
                                TnLogUtil.debug(TAG, "登录成功");
                                // The SDK result string is JSON. Only a map that contains a token
                                // key leads to a request, so a malformed or token-less result ends
                                // silently.
                                Map<String, Object> loginMap = GsonUtils.fromJson(s, new TypeToken<Map<String, Object>>() {
                                }.getType());
                                if (loginMap != null) {
                                    if (loginMap.containsKey("token")) {
                                        String token = loginMap.get("token").toString();
                                        // 构建参数 Map（用于签名验证）
                                        Map<String, String> params = new HashMap<>();
                                        params.put("token", token);
                                        params.put("appId", "YOUR_SHANYAN_APP_ID");
                                        // The same millisecond timestamp string is signed and
                                        // sent, so the server can recompute the signature. Using
                                        // two separate currentTimeMillis calls would make them
                                        // differ.
                                        String timestamp = System.currentTimeMillis() + "";
                                        params.put("timestamp", timestamp);
                                        // 生成签名
                                        String sign = DataProcessUtils.getSign(params, "YOUR_SHANYAN_APP_KEY");
                                        mViewModel.getOneKeyLoginMobile("YOUR_SHANYAN_APP_ID", token, timestamp, sign, MainActivity.this);
                                    }
                                }
                            } else if (1011 == i) {
                                TnLogUtil.debug(TAG, "点击返回");
                            } else {
                                TnLogUtil.debug(TAG, "登录失败:" + s);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Public so that push code elsewhere can send the client id to this receiver.
     */
    public static final String ACTION_SET_CLIENT_ID = "com.bradarex.tingnaoai.ACTION_SET_CLIENT_ID";
    /**
     * Id of the single mini-program that this activity opens, releases wgt packages into and
     * matches in the close callback.
     */
    private static final String UNIMP_APPID = "__UNI__EC57CCB";
    /**
     * Forwards the client id to Flutter in every case, and to uni only while uniMP is non-null. A
     * missing extra yields a null clientId that is still forwarded to both.
     */
    private final BroadcastReceiver clientIdReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String clientId = intent.getStringExtra("clientId");
                TnLogUtil.debug(TAG, "push 广播收到 clientId:" + clientId);
                // 交给 Flutter。
                FlutterEngineManager.pushClientId(clientId);

                // 小程序已打开时同步给 uni。
                JSONObject data = new JSONObject();
                data.put("clientId", clientId);
                if (uniMP != null) {
                    uniMP.sendUniMPEvent("setClientId", data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Pre-login and login actions used by the two login receivers; the push action is used by
     * pushNotificationReceiver.
     */
    public static final String ACTION_PRE_LOGIN = "com.bradarex.tingnaoai.ACTION_PRE_LOGIN";
    public static final String ACTION_LOGIN = "com.bradarex.tingnaoai.ACTION_LOGIN";
    public static final String ACTION_PUSH_NOTIFICATION_DATA = "com.bradarex.tingnaoai.ACTION_PUSH_NOTIFICATION_DATA";
    /** WGT 热更新安装广播。 */
    public static final String INSTALL_WGT_ACTION = "com.bradarex.tingnaoai.INSTALL_WGT_ACTION";
    /**
     * Event name put into the args of the share upload page request built by openShareUploadPage.
     */
    private static final String UNI_EVENT_OPEN_APP_UPLOAD_PAGE = "openAppUploadPage";
    /**
     * Releases the wgt package at the broadcast's filePath into the mini-program run path. Result
     * code 1 leads to an open-then-close; any other code logs the code and pArgs. Each stage
     * writes its own event name (received, release success or failure, open exception, call
     * exception) to TnLogManager.
     */
    private final BroadcastReceiver installWgtReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String filePath = intent.getStringExtra("filePath");
                // 记录接收到广播的日志
                Map<String, String> receiveLog = new HashMap<>();
                receiveLog.put("event", "wgt_broadcast_received");
                receiveLog.put("success", "true");
                receiveLog.put("message", "收到WGT热更新广播: " + filePath);
                TnLogManager.getInstance().addLog(receiveLog);
                // The release call is queued on the UI thread, and its own try/catch logs
                // wgt_release_call_exception separately from failures before this point.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            UniMPReleaseConfiguration releaseConfiguration = new UniMPReleaseConfiguration();
                            releaseConfiguration.wgtPath = filePath;
                            DCUniMPSDK.getInstance().releaseWgtToRunPath(UNIMP_APPID,releaseConfiguration, new IUniMPReleaseCallBack() {
                                @Override
                                public void onCallBack(int code, Object pArgs) {
                                    if (code==1){
                                        // 记录释放成功的日志
                                        Map<String, String> successLog = new HashMap<>();
                                        successLog.put("event", "wgt_release_success");
                                        successLog.put("success", "true");
                                        successLog.put("message", "WGT资源释放成功: " + filePath);
                                        TnLogManager.getInstance().addLog(successLog);

                                        // 释放完成后打开小程序加载新资源,随后关闭
                                        try {
                                            UniMPOpenConfiguration configuration = new UniMPOpenConfiguration();
                                            configuration.extraData.put("darkmode","light");
                                            // The new handle replaces uniMP. The delayed close 200
                                            // ms later acts on whatever uniMP holds at that
                                            // moment, which may be a newer handle if another open
                                            // happened in between.
                                            uniMP = DCUniMPSDK.getInstance().openUniMP(MainActivity.this,UNIMP_APPID,configuration);
                                            TnLogUtil.debug(TAG, "释放wgt完成");
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (uniMP != null) {
                                                        uniMP.closeUniMP();
                                                    }
                                                }
                                            }, 200);
                                        }catch (Exception e){
                                            e.printStackTrace();
                                            // 记录重新打开小程序失败的日志
                                            Map<String, String> reopenLog = new HashMap<>();
                                            reopenLog.put("event", "wgt_open_unimp_exception");
                                            reopenLog.put("success", "false");
                                            reopenLog.put("message", "释放成功但重新打开小程序异常: " + e.getMessage());
                                            TnLogManager.getInstance().addLog(reopenLog);
                                        }
                                    }else {
                                        // 记录释放失败的详细日志
                                        Map<String, String> errorLog = new HashMap<>();
                                        errorLog.put("event", "wgt_release_failure");
                                        errorLog.put("success", "false");
                                        errorLog.put("message", "WGT资源释放失败，错误码: " + code);
                                        errorLog.put("error_code", String.valueOf(code));
                                        if (pArgs != null) {
                                            errorLog.put("error_detail", pArgs.toString());
                                        }
                                        TnLogManager.getInstance().addLog(errorLog);
                                        TnLogUtil.debug(TAG, "释放wgt失败");
                                    }

                                }
                            });
                        } catch (Exception e) {
                            // 记录调用releaseWgtToRunPath时发生异常的日志
                            Map<String, String> exceptionLog = new HashMap<>();
                            exceptionLog.put("event", "wgt_release_call_exception");
                            exceptionLog.put("success", "false");
                            exceptionLog.put("message", "调用releaseWgtToRunPath异常: " + e.getMessage());
                            TnLogManager.getInstance().addLog(exceptionLog);
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 处理推送通知数据的广播接收器
     */
    private final BroadcastReceiver pushNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // fromNotificationClick is put before the broadcast extras are copied, so a broadcast
            // extra with the same key overrides the forced true. A broadcast without pushData
            // still gets the flag and any push_ extras.
            try {
                String pushData = intent.getStringExtra("pushData");
                // 用本次 push 的 extras 构造新 Intent 并 setIntent,使 getIntent() 指向最新 push
                Intent newIntent = new Intent();
                if (pushData != null) {
                    newIntent.putExtra("pushData", pushData);
                }
                newIntent.putExtra("fromNotificationClick", true);
                if (intent.getExtras() != null) {
                    newIntent.putExtras(intent.getExtras());
                }
                setIntent(newIntent);

                // deliverPushToFlutter checks the flag again and drops the push when neither
                // pushData nor any push_ extra is present.
                deliverPushToFlutter(newIntent, "pushReceiver");
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "处理推送通知数据广播失败: " + e.getMessage());
                e.printStackTrace();
            }
        }
    };

    /**
     * Extras that carry an on-demand request across a restart of this activity.
     * handleOnDemandHostRelaunch removes both after reading them.
     */
    private static final String EXTRA_ON_DEMAND_METHOD = "tn_on_demand_method";
    private static final String EXTRA_ON_DEMAND_ARGS_JSON = "tn_on_demand_args_json";

    /**
     * The shell host reference is set before anything that can throw, so static entry points can
     * delegate even if the immersion bar, the binding or the consent check fails. Those failures
     * are caught without a log.
     */
    @Override
    public void initView(Bundle savedInstanceState, View contentView) {
        super.initView(savedInstanceState, contentView);
        // 宿主弱引用:静态入口把 uni 按需打开委托给宿主时使用。
        sShellHostRef = new WeakReference<>(this);
        try {
            initFullScreenImmersionBar();
            mBinding.setVm(mViewModel);
            // 隐私授权通过后才启动 Shell。
            checkPrivacy();
        } catch (Exception e) {
        }
    }

    /**
     * Receivers are registered here, and the view model obtained here is used later by the login
     * receiver's token exchange.
     */
    @Override
    public void initData(Bundle savedInstanceState) {
        super.initData(savedInstanceState);
        TnLogUtil.debug(TAG, "push initData:" + GsonUtils.toJson(savedInstanceState));
        initBroadcastReceiver();
        mViewModel = ViewModelProviders.of(this).get(TnMainViewModel.class);
    }

    /**
     * 隐私协议已同意时初始化个推,并主动轮询 getClientid,拿到后交付 Flutter。
     */
    private void schedulePushClientIdSync() {
        // 隐私未同意直接跳过
        if (1 != SPUtils.getInstance().getInt("protocl", 0)) {
            // The consent flag is the same protocl value that checkPrivacy and the dialogs set to
            // 1. Any other stored value, including the default 0, skips push setup completely.
            TnLogUtil.debug(TAG, "push clientId sync 跳过：隐私协议未同意 protocol=" + SPUtils.getInstance().getInt("protocl", 0));
            return;
        }
        // 初始化个推并打开推送
        try {
            // An initialisation failure is only logged and polling still starts, so getClientid is
            // tried even if initialize threw.
            PushManager.getInstance().initialize(getApplicationContext());
            PushManager.getInstance().turnOnPush(getApplicationContext());
            TnLogUtil.debug(TAG, "push clientId sync：已初始化个推，开始轮询 getClientid");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "push clientId sync 初始化个推失败: " + e.getMessage());
        }
        // Polling starts at zero-based attempt 0. The bound and the spacing are applied in
        // fetchClientIdWithRetry.
        fetchClientIdWithRetry(0);
    }

    /**
     * 主动取个推 clientId:非空交付 FlutterEngineManager.pushClientId;
     * 为空时每 1.5s 重试,最多 10 次;getClientid 抛异常按空处理。
     */
    private static final int CLIENT_ID_MAX_RETRY = 10;
    /**
     * With 10 tries spaced 1500 ms apart, the last try runs about 13.5 s after the first (9 gaps ×
     * 1.5 s).
     */
    private static final long CLIENT_ID_RETRY_INTERVAL = 1500L;

    /**
     * Each retry re-posts itself instead of looping, so no thread blocks. new Handler() binds to
     * the calling thread's looper, so the retries run on the same thread as the first call.
     */
    private void fetchClientIdWithRetry(final int attempt) {
        String clientId = null;
        try {
            clientId = PushManager.getInstance().getClientid(getApplicationContext());
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "push clientId sync getClientid 异常: " + e.getMessage());
        }
        TnLogUtil.debug(TAG, "push clientId sync 第" + (attempt + 1) + "次 getClientid=" + clientId);
        if (!TextUtils.isEmpty(clientId)) {
            FlutterEngineManager.pushClientId(clientId);
            TnLogUtil.debug(TAG, "push clientId sync 已交付 Flutter clientId=" + clientId);
            return;
        }
        // attempt is zero-based: attempt 9 is the tenth call, and because 9 + 1 >= 10 no further
        // call is posted.
        if (attempt + 1 >= CLIENT_ID_MAX_RETRY) {
            TnLogUtil.eDebug(TAG, "push clientId sync 重试" + CLIENT_ID_MAX_RETRY
                    + "次仍为空，放弃主动获取（等待 onReceiveClientId 兜底）");
            return;
        }
        new Handler().postDelayed(() -> fetchClientIdWithRetry(attempt + 1), CLIENT_ID_RETRY_INTERVAL);
    }

    /**
     * This runs from several entry points (pre-login, startShellActivity, installFlutterShell,
     * openUniMP), so SDK init can happen many times per instance. The action listener shows the
     * custom privacy prompt only for type 3 with action 0.
     */
    private void initOneKeyLogin() {
        //一键登录初始化
        OneKeyLoginManager.getInstance().init(MainActivity.this, "YOUR_SHANYAN_APP_ID", new InitListener() {
            @Override
            public void getInitStatus(int i, String s) {
                TnLogUtil.debug(TAG, "一键登录初始化 i:" + i + " s:" + s);
            }
        });
        OneKeyLoginManager.getInstance().setActionListener(new ActionListener() {
            @Override
            public void ActionListner(int i, int action, String extra) {
                if (i == 3 && action == 0) {
                    TnLogUtil.debug(TAG, "一键登录协议未勾选，显示自定义隐私弹框");
                    NsvConfigUtils.setPrivacyAlertVisible();
                }
            }
        });

    }

    /**
     * The relaunch check runs after setIntent, so a consumed request also disappears from
     * getIntent(). When it is handled, the scheme, push, now-playing and share handling are
     * skipped for this intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TnLogUtil.debug(TAG, "push onNewIntent:" + GsonUtils.toJson(intent.getData()));
        // 更新 getIntent(),后续读取的是本次 Intent 的 extras
        setIntent(intent);

        // 由 Shell 拉回的按需打开 uni 请求,处理后不再走常规 Intent 分发
        if (handleOnDemandHostRelaunch(intent)) {
            return;
        }
        handleNewIntentData(intent);
    }

    /**
     * 处理启动时的Intent数据
     */
    private void handleIntentData(Intent intent, UniMPOpenConfiguration configuration) {
        // A tingnao-scheme URI is both put into the open configuration's extraData and rebroadcast
        // as ACTION_SCHEME_DATA, and then the push extras are merged in. A null intent changes
        // nothing, and failures are only printed.
        if (intent != null) {
            try {
                Uri data = intent.getData();
                if (data != null && "tingnao".equals(data.getScheme())) {
                    TnLogUtil.debug(TAG, "onCreate - 检测到scheme启动: " + data.toString());

                    // 将scheme数据添加到UniMP配置中
                    configuration.extraData.put("scheme", data.toString());

                    // 广播 scheme 数据
                    Intent schemeIntent = new Intent("com.ht.action.ACTION_SCHEME_DATA");
                    schemeIntent.putExtra("scheme", data.toString());
                    sendBroadcast(schemeIntent);
                }
                
                // 处理推送通知数据
                handlePushNotificationData(intent, configuration);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 处理推送通知数据
     */
    private void handlePushNotificationData(Intent intent, UniMPOpenConfiguration configuration) {
        // Collects pushData and every extra whose key starts with push_ into one map. Only when
        // the flag is set and the map is non-empty are three keys added to extraData. Example:
        // extras {fromNotificationClick: true, push_id: 7} give pushNotification {"push_id":"7"}
        // with no pushData key.
        try {
            TnLogUtil.debug(TAG, "handlePushNotificationData - 检测到推送启动:" + GsonUtils.toJson(intent.getData()));
            
            // 检查是否有推送相关的标识
            boolean hasPushFlag = intent.getBooleanExtra("fromNotificationClick", false);
            
            if (hasPushFlag) {
                // 获取推送相关数据
                Map<String, Object> pushData = new HashMap<>();
                
                // 获取pushData字符串
                String pushDataStr = intent.getStringExtra("pushData");
                if (!TextUtils.isEmpty(pushDataStr)) {
                    pushData.put("pushData", pushDataStr);
                }
                
                // 获取其他推送相关的extras
                if (intent.getExtras() != null) {
                    // value.toString() flattens numbers and other types to strings, so the
                    // receiving side always sees string values.
                    for (String key : intent.getExtras().keySet()) {
                        if (key.startsWith("push_")) {
                            Object value = intent.getExtras().get(key);
                            if (value != null) {
                                pushData.put(key, value.toString());
                            }
                        }
                    }
                }
                
                if (!pushData.isEmpty()) {
                    // 将推送数据添加到UniMP配置中
                    configuration.extraData.put("pushNotification", GsonUtils.toJson(pushData));
                    configuration.extraData.put("fromNotificationClick", true);
                    configuration.extraData.put("pushTimestamp", System.currentTimeMillis());
                }
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "处理推送通知数据失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 处理 onNewIntent 带来的 scheme/push 数据并投递给 Flutter。
     */
    private void handleNewIntentData(Intent intent) {
        // Warm-path counterpart of the cold-start delivery in startHomeShell. Scheme, push and
        // now-playing intents go to Flutter here rather than into a uni open configuration. Any
        // exception ends the handling of the remaining steps.
        if (intent != null) {
            try {
                Uri data = intent.getData();
                if (data != null && "tingnao".equals(data.getScheme())) {
                    TnLogUtil.debug(TAG, "onNewIntent - 检测到scheme启动: " + data.toString());
                    deliverSchemeToFlutter(data, "onNewIntent");
                }

                if (intent.getBooleanExtra("fromNotificationClick", false)) {
                    deliverPushToFlutter(intent, "onNewIntent");
                }
                openNowPlayingDetail(intent);

                isShareIntent(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the same pushData map as handlePushNotificationData and sends it as
     * pushNotificationClick to the running mini-program. It does not check fromNotificationClick,
     * and it does nothing while uniMP is null or when the map is empty.
     */
    private void sendPushDataToUniMP(Intent intent) {
        try {
            if (intent == null) {
                TnLogUtil.eDebug(TAG, "sendPushDataToUniMP: Intent为空");
                return;
            }
            
            if (uniMP == null) {
                return;
            }
            
            Map<String, Object> pushData = new HashMap<>();
            
            // 获取pushData字符串
            String pushDataStr = intent.getStringExtra("pushData");
            if (!TextUtils.isEmpty(pushDataStr)) {
                pushData.put("pushData", pushDataStr);
            }
            
            // 获取其他推送相关的extras
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    if (key.startsWith("push_")) {
                        Object value = intent.getExtras().get(key);
                        if (value != null) {
                            pushData.put(key, value.toString());
                        }
                    }
                }
            }
            
            TnLogUtil.debug(TAG, "sendPushDataToUniMP: " + GsonUtils.toJson(pushData));
            if (!pushData.isEmpty()) {
                // 发送推送数据给小程序
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pushNotification", GsonUtils.toJson(pushData));
                uniMP.sendUniMPEvent("pushNotificationClick",jsonObject);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "发送推送数据给小程序失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 把 tingnao:// scheme 投递给 Flutter,按事件名分流:
     * 1. 微件点击 `tingnao://home?type=` → `widgetScheme`；
     * 2. 其它 → `appScheme`。
     */
    private void deliverSchemeToFlutter(Uri data, String stage) {
        try {
            if (data == null || !"tingnao".equals(data.getScheme())) {
                return;
            }
            String scheme = data.toString();
            String event = scheme.contains("tingnao://home?type=") ? "widgetScheme" : "appScheme";
            Map<String, Object> args = new HashMap<>();
            args.put("scheme", scheme);
            FlutterEngineManager.dispatchUniEvent(event, args);
            TnLogUtil.debug(TAG, "deliverSchemeToFlutter[" + stage + "] event=" + event + " scheme=" + scheme);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "deliverSchemeToFlutter 失败: " + e.getMessage());
        }
    }

    /**
     * 把推送通知数据投递给 Flutter。
     */
    private void deliverPushToFlutter(Intent intent, String stage) {
        // Uses the same map construction as handlePushNotificationData. A click with no pushData
        // and no push_ extras produces no event, and the stage label only tags the log.
        if (intent == null) return;
        try {
            if (!intent.getBooleanExtra("fromNotificationClick", false)) {
                return;
            }
            Map<String, Object> pushData = new HashMap<>();
            String pushDataStr = intent.getStringExtra("pushData");
            if (!TextUtils.isEmpty(pushDataStr)) {
                pushData.put("pushData", pushDataStr);
            }
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    if (key.startsWith("push_")) {
                        Object value = intent.getExtras().get(key);
                        if (value != null) {
                            pushData.put(key, value.toString());
                        }
                    }
                }
            }
            if (pushData.isEmpty()) return;

            Map<String, Object> args = new HashMap<>();
            args.put("pushNotification", GsonUtils.toJson(pushData));
            FlutterEngineManager.dispatchUniEvent("pushNotification", args);
            TnLogUtil.debug(TAG, "deliverPushToFlutter[" + stage + "] " + GsonUtils.toJson(pushData));
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "deliverPushToFlutter 失败: " + e.getMessage());
        }
    }

    /** 收起按需冷启动 loading（兜底超时 & onDemandUniReady 都走这里）。 */
    private void dismissOnDemandLoading(String source) {
        // The timer part is idempotent. Whichever of timeout and uniReady comes second finds the
        // runnable already null, yet it still calls hideOnDemandUniLoading.
        if (mOnDemandLoadingTimeout != null) {
            mOnDemandLoadingHandler.removeCallbacks(mOnDemandLoadingTimeout);
            mOnDemandLoadingTimeout = null;
        }
        TnLogUtil.debug(TAG, "dismissOnDemandLoading from=" + source);
        ShellFlutterActivity.hideOnDemandUniLoading();
    }

    /**
     * 按需打开 uni:已在运行时发送 tnOnDemandNav 并把 uni 任务切到前台(找不到任务则回退冷启),
     * 否则冷启小程序。
     */
    private void launchUniOnDemand(String method, Map<String, Object> args) {
        // args is turned into a JSON string, and null args are sent as "{}". On the warm path the
        // live mini-program receives tnOnDemandNav before its task is moved forward. If no uni
        // task is found, the handle is dropped and the same request goes through the cold path,
        // which reopens the mini-program with it in extraData.
        try {
            String argsJson = (args != null) ? GsonUtils.toJson(args) : "{}";
            TnLogUtil.debug(TAG, "launchUniOnDemand method=" + method + ", args=" + argsJson
                    + ", uniRunning=" + (uniMP != null));
            Map<String, Object> enterExtra = new HashMap<>();
            enterExtra.put("method", method);
            enterExtra.put("branch", uniMP != null ? "warm" : "cold");
            slsShellUniTrace("shellToUni_enter", enterExtra);
            if (uniMP != null) {
                JSONObject data = new JSONObject();
                data.put("method", method);
                data.put("args", argsJson);
                // The event is sent before the reorder, so in the fallback case the running
                // instance has already been given the request when the cold start carries it
                // again.
                uniMP.sendUniMPEvent("tnOnDemandNav", data);
                Map<String, Object> launchLog = new HashMap<>();
                launchLog.put("event", "launch_flutter_to_uni");
                launchLog.put("method", method);
                launchLog.put("args", argsJson);
                TnLogManager.getInstance().addLog(launchLog);
                boolean moved = bringUniTaskToFront();
                TnLogUtil.debug(TAG, "launchUniOnDemand warm reorder moved=" + moved);
                Map<String, Object> reorderExtra = new HashMap<>();
                reorderExtra.put("method", method);
                reorderExtra.put("reorder_moved", moved ? "true" : "false");
                slsShellUniTrace("shellToUni_warm_reorder", reorderExtra);
                if (!moved) {
                    TnLogUtil.wDebug(TAG, "warm reorder 未找到 uni 任务，回退冷启");
                    // With uniMP cleared, later calls also take the cold path until openUniMP
                    // assigns a new handle.
                    uniMP = null;
                    slsShellUniTrace("shellToUni_warm_fallback_cold", reorderExtra);
                    coldStartUniOnDemand(method, argsJson);
                }
            } else {
                coldStartUniOnDemand(method, argsJson);
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "launchUniOnDemand failed: " + e.getMessage());
            Map<String, Object> errExtra = new HashMap<>();
            errExtra.put("method", method);
            errExtra.put("err", String.valueOf(e.getMessage()));
            slsShellUniTrace("shellToUni_exception", errExtra);
        }
    }

    /** 冷启 uni:显示 loading(带兜底超时),把 method/args 交给 openUniMP 注入配置。 */
    private void coldStartUniOnDemand(String method, String argsJson) {
        // Shows the loading overlay, re-arms a 3000 ms timeout that dismisses it, and hands method
        // and args to openUniMP. An earlier pending timeout is removed first, so this method keeps
        // at most one posted.
        Map<String, Object> extra = new HashMap<>();
        extra.put("method", method);
        slsShellUniTrace("shellToUni_cold_openUniMP", extra);
        ShellFlutterActivity.showOnDemandUniLoading(method);
        if (mOnDemandLoadingTimeout != null) {
            mOnDemandLoadingHandler.removeCallbacks(mOnDemandLoadingTimeout);
        }
        mOnDemandLoadingTimeout = () -> dismissOnDemandLoading("timeout");
        mOnDemandLoadingHandler.postDelayed(mOnDemandLoadingTimeout, ON_DEMAND_LOADING_TIMEOUT_MS);
        // These must be set before openUniMP, which reads them into extraData and then clears
        // them.
        mPendingOnDemandMethod = method;
        mPendingOnDemandArgsJson = argsJson;
        openUniMP();
    }

    /** 查找顶部为 uni 小程序 Activity 的任务并移到前台,找到返回 true。 */
    private boolean bringUniTaskToFront() {
        // Scans this app's tasks and moves forward the first one whose top (or base) activity
        // class starts with the uni prefix. No match and an exception both return false, which the
        // caller treats as the signal to cold start.
        try {
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am == null) return false;
            for (ActivityManager.AppTask task : am.getAppTasks()) {
                ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                ComponentName top = null;
                if (info != null) {
                    top = info.topActivity != null ? info.topActivity : info.baseActivity;
                }
                String cls = (top != null) ? top.getClassName() : null;
                if (cls != null && cls.startsWith("io.dcloud.feature.sdk.multi.DCUniMP")) {
                    task.moveToFront();
                    TnLogUtil.debug(TAG, "bringUniTaskToFront moved cls=" + cls);
                    return true;
                }
            }
            TnLogUtil.wDebug(TAG, "bringUniTaskToFront: 未找到 uni 任务");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "bringUniTaskToFront failed: " + e.getMessage());
        }
        return false;
    }

    /** 把已存在的 ShellFlutterActivity 重排回前台(不重建),uni 保持存活。 */
    private void bringShellToFrontKeepAlive() {
        // REORDER_TO_FRONT brings an existing ShellFlutterActivity in this task forward instead of
        // creating one, and SINGLE_TOP avoids a duplicate when it is already on top. A second
        // trace 400 ms later records which task ended up in front.
        try {
            Intent intent = new Intent(this, ShellFlutterActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
            overridePendingTransition(0, 0);
            TnLogUtil.debug(TAG, "bringShellToFrontKeepAlive done (同任务 REORDER, 不重建)");
            slsShellUniTrace("uniToShell_reorder_requested", null);
            mShellRecoveryHandler.postDelayed(() -> slsShellUniTrace("uniToShell_reorder_verify", null), 400L);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "bringShellToFrontKeepAlive failed: " + e.getMessage());
            Map<String, Object> extra = new HashMap<>();
            extra.put("err", String.valueOf(e.getMessage()));
            slsShellUniTrace("uniToShell_reorder_exception", extra);
        }
    }

    /**
     * Share launches are marked by the boolean fromShare extra. A missing extra or a null intent
     * reads as false.
     */
    private boolean isShareIntent(Intent intent) {
        return (intent != null && intent.getBooleanExtra("fromShare", false));
    }

    /** 通过 uni 按需打开上传页,携带分享 Intent 的 shareAction/shareType。 */
    private void openShareUploadPage(Intent intent, String stage) {
        // Builds dispatchUniPage args with event openAppUploadPage and page_model 343. shareAction
        // and shareType are added only when non-empty, and the request then takes the normal warm
        // or cold choice in launchUniOnDemand.
        try {
            Map<String, Object> eventArgs = new HashMap<>();
            eventArgs.put("event", UNI_EVENT_OPEN_APP_UPLOAD_PAGE);
            eventArgs.put("page_model", 343);
            if (intent != null) {
                String shareAction = intent.getStringExtra("shareAction");
                String shareType = intent.getStringExtra("shareType");
                if (!TextUtils.isEmpty(shareAction)) eventArgs.put("shareAction", shareAction);
                if (!TextUtils.isEmpty(shareType)) eventArgs.put("shareType", shareType);
            }
            TnLogUtil.debug(TAG, "openShareUploadPage source=" + stage + ", args=" + GsonUtils.toJson(eventArgs));
            launchUniOnDemand("dispatchUniPage", eventArgs);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "openShareUploadPage failed: " + e.getMessage());
        }
    }

    /**
     * Marks the startup share intent as handled at most once per instance and only logs. It does
     * not call openShareUploadPage.
     */
    private void maybeOpenStartupShareUploadPage(String stage) {
        if (mStartupShareHandled) return;
        if (!isShareIntent(getIntent())) return;
        mStartupShareHandled = true;
        TnLogUtil.debug(TAG, "maybeOpenStartupShareUploadPage 跳过 uni（已直发 Flutter）"
                + "source=" + stage);
    }

    /**
     * Passes straight through to openShareUploadPage with the same intent and stage label.
     */
    private void openStartupShareUploadPage(Intent intent, String stage) {
        openShareUploadPage(intent, stage);
    }

    /**
     * launchUniOnDemand 的静态入口:宿主存活时在 UI 线程委托给宿主;
     * 宿主不可用时借存活的 Shell 拉回 MainActivity,由 handleOnDemandHostRelaunch 恢复执行。
     */
    public static void launchUniOnDemandFromShell(final String method, final Map<String, Object> args) {
        // Delegation is posted to the host's UI thread, so callers may be on any thread. When the
        // reference is cleared or the host is finishing, a delegate_lost trace is written. If a
        // shell activity is alive, MainActivity is then restarted with the request in extras. The
        // args go through Gson there and back, and numbers come back as Double, so 343 is
        // re-serialised as 343.0.
        MainActivity host = (sShellHostRef != null) ? sShellHostRef.get() : null;
        if (host != null && !host.isFinishing()) {
            host.runOnUiThread(() -> {
                Map<String, Object> extra = new HashMap<>();
                extra.put("api", "launchUniOnDemandFromShell");
                extra.put("method", method);
                host.slsShellUniTrace("shellToUni_delegate_ok", extra);
                host.launchUniOnDemand(method, args);
            });
            return;
        }
        TnLogUtil.eDebug(TAG, "launchUniOnDemandFromShell: host 不可用，尝试拉回 MainActivity 恢复");
        try {
            Map<String, Object> log = new HashMap<>();
            log.put("event", "shell_uni_trace");
            log.put("success", "false");
            log.put("message", "shellToUni_delegate_lost");
            log.put("node", "shellToUni_delegate_lost");
            log.put("trace_seq", String.valueOf(sTraceSeq.incrementAndGet()));
            log.put("method", method);
            log.put("shell_host_ref_null", sShellHostRef == null ? "true" : "false");
            // "true" when the reference itself or its referent is null, so it covers both the
            // never-set case and the collected case.
            log.put("shell_host_ref_get_null", (sShellHostRef != null && sShellHostRef.get() != null) ? "false" : "true");
            log.put("shell_engine_ready", FlutterEngineManager.isShellReady() ? "true" : "false");
            TnLogManager.getInstance().addLog(log);
        } catch (Throwable ignored) {
        }
        // With no MainActivity available, the live shell activity serves as the context for the
        // restart. Without it the request is dropped.
        Activity alive = ShellFlutterActivity.getAliveHostActivity();
        if (alive == null) {
            TnLogUtil.eDebug(TAG, "launchUniOnDemandFromShell: 壳也不存活，无法恢复，放弃本次");
            return;
        }
        try {
            String argsJson = (args != null) ? GsonUtils.toJson(args) : "{}";
            Intent relaunch = new Intent(alive, MainActivity.class);
            // SINGLE_TOP lets a MainActivity already on top receive the request in onNewIntent. A
            // new instance reads it instead through checkPrivacy.
            relaunch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            relaunch.putExtra(EXTRA_ON_DEMAND_METHOD, method);
            relaunch.putExtra(EXTRA_ON_DEMAND_ARGS_JSON, argsJson);
            alive.startActivity(relaunch);
            alive.overridePendingTransition(0, 0);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "launchUniOnDemandFromShell 拉回 MainActivity 失败: " + e.getMessage());
        }
    }

    /**
     * 处理由 launchUniOnDemandFromShell 拉回时携带的 method/args,执行 launchUniOnDemand。
     * 已处理返回 true。
     */
    private boolean handleOnDemandHostRelaunch(Intent intent) {
        // The extras are removed before launching, so a later check of the same getIntent() does
        // not replay the request. An empty method returns false after clearing. mHomeShellStarted
        // is set so onResume can restore the shell. Args that fail to parse are logged and passed
        // as null, which launchUniOnDemand sends as "{}".
        if (intent == null || !intent.hasExtra(EXTRA_ON_DEMAND_METHOD)) {
            return false;
        }
        String method = intent.getStringExtra(EXTRA_ON_DEMAND_METHOD);
        String argsJson = intent.getStringExtra(EXTRA_ON_DEMAND_ARGS_JSON);
        // 只消费一次
        intent.removeExtra(EXTRA_ON_DEMAND_METHOD);
        intent.removeExtra(EXTRA_ON_DEMAND_ARGS_JSON);
        if (TextUtils.isEmpty(method)) {
            return false;
        }
        mHomeShellStarted = true;
        TnApplicaion.getInstance().setColdStartForApp(false);
        Map<String, Object> args = null;
        try {
            if (!TextUtils.isEmpty(argsJson)) {
                args = GsonUtils.fromJson(argsJson, new TypeToken<Map<String, Object>>() {
                }.getType());
            }
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "handleOnDemandHostRelaunch 解析 args 失败: " + e.getMessage());
        }
        Map<String, Object> extra = new HashMap<>();
        extra.put("method", method);
        extra.put("shell_alive", ShellFlutterActivity.isShellHostAlive() ? "true" : "false");
        slsShellUniTrace("hostRelaunch_execute", extra);
        TnLogUtil.debug(TAG, "handleOnDemandHostRelaunch: 恢复执行 launchUniOnDemand method=" + method
                + ", args=" + argsJson);
        launchUniOnDemand(method, args);
        return true;
    }

    /**
     * Picks the internal or the normal live-record event and sends it through the static delegate
     * with method dispatchUniPage.
     */
    public static void launchUniRecordFromShell(boolean internal) {
        Map<String, Object> args = new HashMap<>();
        args.put("event", internal ? "openLiveRecordInternalPage" : "openLiveRecordPage");
        launchUniOnDemandFromShell("dispatchUniPage", args);
    }

    /**
     * Cold-start sequence once consent exists: start the shell, mark the startup share, then
     * forward the launch intent's scheme, push and now-playing flags to Flutter. Each delivery
     * step tolerates a null intent or missing data.
     */
    private void startHomeShell() {
        startShellActivity();
        maybeOpenStartupShareUploadPage("startHomeShell");
        deliverSchemeToFlutter(getIntent() != null ? getIntent().getData() : null, "coldStart");
        deliverPushToFlutter(getIntent(), "coldStart");
        openNowPlayingDetail(getIntent());
    }

    /** 点开“正在播放”通知启动的界面：交 Flutter 打开详情。 */
    private void openNowPlayingDetail(Intent intent) {
        // Only a true EXTRA_OPEN_DETAIL flag from the playback notification triggers the detail
        // page. A missing extra reads as false.
        if (intent != null && intent.getBooleanExtra(MediaPlaybackService.EXTRA_OPEN_DETAIL, false)) {
            FlutterNowPlayingBridge.dispatchOpenDetail();
        }
    }

    /** 拉起 ShellFlutterActivity 作为启动主体。 */
    private void startShellActivity() {
        // The shell is started without a transition animation. Setting mHomeShellStarted
        // afterwards enables the recovery check in onResume, and if startActivity throws, the flag
        // stays false and no recovery runs.
        try {
            initOneKeyLogin();
            startActivity(new Intent(this, ShellFlutterActivity.class));
            overridePendingTransition(0, 0);
            TnApplicaion.getInstance().setColdStartForApp(false);
            mHomeShellStarted = true;
            TnLogUtil.debug(TAG, "startShellActivity done (FlutterActivity shell)");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "startShellActivity failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /** 把 Flutter 以原生宿主方式装进 MainActivity,uni 打开请求回调到本 Activity。 */
    private void installFlutterShell() {
        // Embeds Flutter into mContentView through FlutterShellHost instead of starting a separate
        // activity. Both launcher callbacks call launchUniOnDemand directly, without the static
        // delegate. The host object is created once and reused on later calls.
        try {
            initOneKeyLogin();
            if (mShellHost == null) {
                mShellHost = new FlutterShellHost();
            }
            mShellHost.install(this, mContentView, new FlutterShellHost.UniLauncher() {
                @Override
                public void openUniOnDemand(String method, Map<String, Object> args) {
                    launchUniOnDemand(method, args);
                }

                @Override
                public void openUniRecord(boolean internal) {
                    // Builds the same live-record args as launchUniRecordFromShell, but calls the
                    // instance method directly.
                    Map<String, Object> args = new HashMap<>();
                    args.put("event", internal ? "openLiveRecordInternalPage" : "openLiveRecordPage");
                    launchUniOnDemand("dispatchUniPage", args);
                }
            });
            TnApplicaion.getInstance().setColdStartForApp(false);
            TnLogUtil.debug(TAG, "installFlutterShell done (native Flutter host)");
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "installFlutterShell failed: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Opens the mini-program with a splash view and light dark-mode, and injects any pending
     * on-demand request, launch scheme and push data into extraData. It first compares the stored
     * wgt version with the app version and may delete the base path. It then schedules delayed
     * side tasks (PiP and a push toggle at 2 s, device info and the advertising id at 5 s) and
     * registers the SDK's close and event callbacks. If anything throws, a bare open with splash
     * and dark-mode is tried.
     */
    private void openUniMP() {
        try {
            initOneKeyLogin();
            // 启动失败链日志：启动开启
            Map<String, Object> startLog = new HashMap<>();
            startLog.put("event", "unimp_launch_start");
            startLog.put("success", "true");
            startLog.put("message", "小程序启动流程开始");
            // Launch-chain log entries go through TnApplicaion.addLaunchLog rather than
            // TnLogManager, one per stage of this method.
            TnApplicaion.addLaunchLog(startLog);
            UniMPOpenConfiguration configuration = new UniMPOpenConfiguration();
            configuration.splashClass = TnSplashView.class;
            configuration.extraData.put("darkmode","light");
            // 按需场景把 method/args 注入 extraData(tn_ 前缀键)。
            if (mPendingOnDemandMethod != null) {
                configuration.extraData.put("tn_on_demand", "1");
                configuration.extraData.put("tn_method", mPendingOnDemandMethod);
                if (mPendingOnDemandArgsJson != null) {
                    configuration.extraData.put("tn_args", mPendingOnDemandArgsJson);
                }
                TnLogUtil.debug(TAG, "openUniMP on-demand extra: method="
                        + mPendingOnDemandMethod + ", args=" + mPendingOnDemandArgsJson);
                // 用后清空,避免下次打开误带本次参数。
                mPendingOnDemandMethod = null;
                mPendingOnDemandArgsJson = null;
            }

            // 处理启动时的Intent数据
            setIntent(getIntent());
            handleIntentData(getIntent(), configuration);

            // 通知点击启动,或小米设备冷启动录音/上传时,延迟打开小程序
            boolean isJumpRecord = getIntent().getBooleanExtra("fromNotificationClick", false);
            try {
                WidgetModule.LaunchSourceInfo sourceInfo = WidgetModule.analyzeLaunchSource(getIntent());
                if (WidgetModule.checkIsMiDevice() && TnApplicaion.getInstance().isColdStartForApp()
                        && (TextUtils.equals("startRecord", sourceInfo.action) || TextUtils.equals("uploadFile", sourceInfo.action))) {
                    isJumpRecord = true;
                }
                TnLogUtil.debug(TAG, " 启动源信息: " + WidgetModule.checkIsMiDevice() + "\n" + sourceInfo.action + "\n" + TnApplicaion.getInstance().isColdStartForApp());
            } catch (Exception ignored) {

            }
            // 启动失败链日志：资源检查开始
            Map<String, Object> checkLog = new HashMap<>();
            checkLog.put("event", "unimp_resource_check_start");
            checkLog.put("success", "true");
            checkLog.put("message", "开始检查小程序资源");
            TnApplicaion.addLaunchLog(checkLog);

            // Both the presence check and non-null version info are required before versionInfo is
            // read, so a first install skips the whole version comparison.
            boolean isExistsApp = DCUniMPSDK.getInstance().isExistsApp(UNIMP_APPID);
            org.json.JSONObject versionInfo = DCUniMPSDK.getInstance().getAppVersionInfo(UNIMP_APPID);
            if (isExistsApp && versionInfo!=null) {
                // 小程序已存在且版本信息有效
                Map<String, Object> existsLog = new HashMap<>();
                existsLog.put("event", "unimp_resource_exists");
                existsLog.put("success", "true");
                existsLog.put("app_id", UNIMP_APPID);
                existsLog.put("version_info", GsonUtils.toJson(versionInfo));
                existsLog.put("message", "小程序资源已存在");
                TnApplicaion.addLaunchLog(existsLog);
            }
            // 获取应用基础路径
            String appPath = DCUniMPSDK.getInstance().getAppBasePath(this);
            TnLogUtil.debug(TAG, "UniMP版本信息: " + versionInfo + " 路径："+appPath);

            if (isExistsApp && versionInfo!=null) {
                // 小程序已存在且版本信息有效
                String version = versionInfo.getString("name");
                int code = versionInfo.getInt("code");
                // The wgt version name is stored on every open, before and regardless of the
                // comparison.
                SPUtils.getInstance().put("unimpWgtVersion", version);
                // Deletion needs a different version name and an app version code above the wgt
                // code. Example: app 2.5.0 with code 250 and wgt 2.4.0 with code 240 deletes the
                // base path and resets tinCardDownloadedFileList; a wgt of 2.6.0 with code 260 is
                // kept, and equal names keep the files whatever the codes are.
                if (!TextUtils.equals(version, AppUtils.getAppVersionName())) {
                    // 已存在，删除旧版本
                    if (AppUtils.getAppVersionCode() > code) {
                        FileUtils.delete(appPath);
                        TnLogUtil.debug(TAG, "路径：" + appPath + " / " );

                        // 资源更新启动失败链日志
                        Map<String, Object> reinstallLog = new HashMap<>();
                        reinstallLog.put("event", "unimp_resource_reinstall_start");
                        reinstallLog.put("success", "true");
                        reinstallLog.put("message", "检查到本地资源已更新，重新部署小程序资源");
                        TnApplicaion.addLaunchLog(reinstallLog);

                        SPUtils.getInstance().put("tinCardDownloadedFileList", "");
                    }
                }

            }

            // 小程序资源部署成功（资源已存在或重新部署后都算成功）
            Map<String, Object> deploySuccessLog = new HashMap<>();
            // Logged on every pass, including when the resource check found no installed app.
            deploySuccessLog.put("event", "unimp_resource_install_success");
            deploySuccessLog.put("success", "true");
            deploySuccessLog.put("message", "小程序资源部署成功");
            TnApplicaion.addLaunchLog(deploySuccessLog);

            if (isJumpRecord) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the handler's looper after 2 s. uniMP stays as it was until
                            // then, so events sent in between depend on the previous value.
                            uniMP = DCUniMPSDK.getInstance().openUniMP(MainActivity.this, UNIMP_APPID, configuration);

                            // 小程序资源重新部署成功
                            Map<String, Object> reinstallSuccessLog = new HashMap<>();
                            reinstallSuccessLog.put("event", "unimp_resource_reinstall_success");
                            reinstallSuccessLog.put("success", "true");
                            reinstallSuccessLog.put("message", "小程序资源重新部署成功");
                            TnApplicaion.addLaunchLog(reinstallSuccessLog);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 2000);
            } else {
                // 打开小程序
                uniMP = DCUniMPSDK.getInstance().openUniMP(this, UNIMP_APPID, configuration);
            }

            // Uploads device info tagged cold on every openUniMP call, including on-demand reopens
            // and the warm-fallback cold path.
            TnLogManager.getInstance().uploadDeviceInfo("cold");
            // 进入页面默认开启悬浮球
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The PiP event is skipped while uniMP is null. The push service is then
                    // turned off and back on, and any exception here is ignored.
                    try {
                        JSONObject data = new JSONObject();
                        data.put("isShowPiP", true);
                        if (uniMP != null) {
                            uniMP.sendUniMPEvent("ShowPiPEvent", data);
                        }

                        // 重新开关一次个推推送
                        PushManager.getInstance().turnOffPush(MainActivity.this);
                        PushManager.getInstance().turnOnPush(MainActivity.this);
                    } catch (Exception e) {
                    }
                }
            }, 2000);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Device info is sent as a JSON string instead of a JSONObject, unlike the
                        // other events in this method.
                        JSONObject data = new JSONObject();
                        data.put("device_manufacturer", DeviceUtils.getManufacturer());
                        data.put("system_version", DeviceUtils.getSDKVersionName());
                        data.put("display", Build.DISPLAY);
                        TnLogUtil.debug(TAG, "androidDeviceInfo: " + GsonUtils.toJson(data));
                        if (uniMP != null) {
                            uniMP.sendUniMPEvent("androidDeviceInfo", GsonUtils.toJson(data));
                        }
                    } catch (Exception e) {
                    }
                }
            }, 5000);

            try {
                // 获取华为 OAID（需在子线程执行）
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The advertising id lookup runs on a new thread started 5 s after the
                        // open. A non-null result is logged, sent to Flutter, and sent to uni only
                        // if uniMP is non-null when read from that thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String id;
                                try {
                                    AdvertisingIdClient.Info info =
                                            AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                                    if (info != null) {
                                        id = info.getId();
                                        TnLogUtil.debug(TAG, "getAdvertisingIdInfo id=" + id);
                                        Map<String, String> logFields = new HashMap<>();
                                        logFields.put("event", "hw_oaid_collect_success");
                                        logFields.put("success", "true");
                                        logFields.put("oaid", id);
                                        logFields.put("message", "华为OAID采集成功");
                                        TnLogManager.getInstance().addLog(logFields);

                                        // 交给 Flutter
                                        FlutterEngineManager.pushLoginAttributionParams(id);
                                        // 小程序已打开时同步给 uni
                                        JSONObject loginAttribution = new JSONObject();
                                        loginAttribution.put("oaid", id);
                                        if (uniMP != null) {
                                            uniMP.sendUniMPEvent("hw_oaid", loginAttribution);
                                        }
                                    }
                                } catch (Exception e) {
                                    TnLogUtil.wDebug(TAG, "getAdvertisingIdInfo Exception: " + e.toString());
                                }
                            }
                        }).start();
                    }
                }, 5000);
            } catch (Exception ignored) {
            }

            // 小程序关闭回调
            DCUniMPSDK.getInstance().setUniMPOnCloseCallBack(new IUniMPOnCloseCallBack() {
                @Override
                public void onClose(String s) {
                    // ActionHandlers resources are cleaned up for any app id that closes, but the
                    // trace and the clearing of uniMP happen only for UNIMP_APPID. That clearing
                    // makes the next on-demand open take the cold path.
                    try {
                        TnLogUtil.debug(TAG, "时间戳运行记录 走了服务清理 =>" + System.currentTimeMillis());
                        ActionHandlers.getInstance().cleanupAllResources();
                        TnLogUtil.eDebug(TAG, s + "被关闭了");
                        // 本小程序关闭后清空引用,下次按需打开走冷启
                        if (TextUtils.equals(s, UNIMP_APPID)) {
                            slsShellUniTrace("uni_onClose", null);
                            uniMP = null;
                            TnLogUtil.debug(TAG, "uni closed under Flutter-host, skip restart");
                        }
                    } catch (Exception e) {
                    }
                }
            });


            // 小程序事件回调
            DCUniMPSDK.getInstance().setOnUniMPEventCallBack(
                    new IOnUniMPEventCallBack() {
                        @Override
                        public void onUniMPEventReceive(String appid, String eventName, Object data, DCUniMPJSCallback jsCallback) {
                            try {
                                TnLogUtil.debug(TAG, "时间戳 数据 onUniMPEventReceive "+eventName+" / "+data.toString() + " / "+System.currentTimeMillis());
                                // onIndexShow is received but needs no handling.
                                if (TextUtils.equals(eventName, "onIndexShow")) {
                                } else if (TextUtils.equals(eventName, "onLaunch")) {
                                    // 启动失败链日志：小程序启动成功
                                    TnApplicaion.getInstance().setColdStartForApp(false);
                                    FlutterEngineManager.prewarmAsync(getApplicationContext(), null);
                                    Map<String, Object> launchLog = new HashMap<>();
                                    launchLog.put("event", "unimp_launch_success");
                                    launchLog.put("success", "true");
                                    launchLog.put("message", "小程序启动成功");
                                    TnApplicaion.addLaunchLog(launchLog);

                                    // 启动失败链日志：App整体启动完成
                                    Map<String, Object> appLaunchLog = new HashMap<>();
                                    appLaunchLog.put("event", "app_startup_complete");
                                    appLaunchLog.put("success", "true");
                                    appLaunchLog.put("message", "应用启动完成，用户界面可用");
                                    TnApplicaion.addLaunchLog(appLaunchLog);
                                }
                                else if (TextUtils.equals(eventName,"SendUIDToAppEvent")) {
                                    try {
                                        Map<String,Object> loginMap= GsonUtils.fromJson(data.toString(),  new TypeToken<Map<String, Object>>(){}.getType());
                                        if (loginMap!=null){
                                            if (loginMap.containsKey("uid")){
                                                String uid = loginMap.get("uid").toString();
                                                // A uid of "0" returns before anything is stored.
                                                // Any other uid is saved under uuid and set as the
                                                // monitoring agent's user identifier.
                                                if (TextUtils.equals("0",uid)){
                                                    return;
                                                }
                                                SPUtils.getInstance().put("uuid",uid);
                                                NBSAppAgent.setUserIdentifier(uid);

                                                // 启动失败链日志：已经正确获取到用户 UID
                                                Map<String, Object> uidLog = new HashMap<>();
                                                uidLog.put("event", "app_set_uid_success");
                                                uidLog.put("message", "获取用户UID成功");
                                                uidLog.put("success", "true");
                                                TnApplicaion.addLaunchLog(uidLog);
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }

                                }
                                else if (TextUtils.equals(eventName,"installApk")) {
                                    // installApk returns early with no native action.
                                    return;
                                }
                                else if (TextUtils.equals(eventName, "returnToFlutterKeepAlive")) {
                                    // 不关闭 uni,只把 Shell 重排回前台
                                    TnLogUtil.debug(TAG, "returnToFlutterKeepAlive 收到，主进程重排壳回前台(保活，不 closeUniMP)");
                                    slsShellUniTrace("uniToShell_returnToFlutterKeepAlive", null);
                                    // Posted with runOnUiThread, so startActivity runs on the UI
                                    // thread whichever thread delivers the SDK event. uni keeps
                                    // running, unlike with returnToFlutterShell.
                                    runOnUiThread(() -> bringShellToFrontKeepAlive());
                                }

                                else if (TextUtils.equals(eventName, "returnToFlutterShell")) {
                                    // 关闭 uni 回到 Flutter 壳
                                    TnLogUtil.debug(TAG, "returnToFlutterShell 收到，closeUniMP 回 Flutter 壳");
                                    slsShellUniTrace("uniToShell_returnToFlutterShell", null);
                                    try {
                                        // Closes the mini-program instead of reordering. A null
                                        // handle just skips the close, and close errors are
                                        // logged.
                                        if (uniMP != null) uniMP.closeUniMP();
                                    } catch (Exception closeEx) {
                                        TnLogUtil.eDebug(TAG, "returnToFlutterShell closeUniMP 失败：" + closeEx.getMessage());
                                    }
                                }
                                else if (TextUtils.equals(eventName, "onDemandUniReady")) {
                                    // uni 按需页就绪，收起 loading
                                    TnLogUtil.debug(TAG, "onDemandUniReady 收到，收起 loading data=" + data);
                                    // Cancels the 3000 ms timeout early and hides the overlay as
                                    // soon as the uni page reports ready.
                                    dismissOnDemandLoading("uniReady");
                                }
                                else if (TextUtils.equals("closeApp",eventName)) {
                                    try {
                                        // closeApp sends the whole task to the back without
                                        // finishing this activity.
                                        moveTaskToBack(true);
                                    } catch (Exception e) {
                                    }
                                }
                            } catch (Exception e) {
                                TnLogUtil.debug(TAG, "onUniMPEventReceive 错误 " + e.getMessage());
                            }
                        }
                    }
            );
        } catch (Exception e) {
            e.printStackTrace();
            // Fallback when the main open path threw. It opens without on-demand, scheme or push
            // extras and registers no callbacks, and its own failure is ignored.
            try {
                UniMPOpenConfiguration configuration = new UniMPOpenConfiguration();
                configuration.splashClass = TnSplashView.class;
                configuration.extraData.put("darkmode","light");
                uniMP = DCUniMPSDK.getInstance().openUniMP(this, UNIMP_APPID, configuration);
            } catch (Exception ex) {
            }
        }
    }




    /**
     * A stored protocl of 1 counts as consent. Then a relaunch request in the launch intent runs
     * instead of starting the shell, and otherwise the shell starts. Without consent
     * ProtocolDialog is shown: accepting stores consent, initialises the third-party SDKs and
     * starts the shell, while declining opens the second dialog.
     */
    private void checkPrivacy() {
        try {
            if (1 == SPUtils.getInstance().getInt("protocl", 0)) {
                initBdConvert();

                // 启动失败链日志：同意隐私后创建MainActivity
                Map<String, Object> createLog = new HashMap<>();
                createLog.put("event", "app_mainactivity_oncreate");
                createLog.put("success", "true");
                createLog.put("message", "App主窗口创建");
                TnApplicaion.addLaunchLog(createLog);

                TnLogUtil.debug(TAG, "Initializing UniMP with appid: " + UNIMP_APPID);

                // 记录隐私已同意
                SPUtils.getInstance().put("protocl", 1);

                // 由 Shell 拉回的按需请求优先处理,此时不再启动 Shell
                if (handleOnDemandHostRelaunch(getIntent())) {
                    TnLogUtil.debug(TAG, "checkPrivacy: 宿主恢复路径，跳过 startHomeShell");
                } else {
                    startHomeShell();
                }
            } else {
                // 第 1 次：ProtocolDialog,点不同意→再弹 SecondProtocolDialog
                ProtocolDialog protocolDialog = new ProtocolDialog(MainActivity.this);
                protocolDialog.setOnClickBottomListener(new ProtocolDialog.OnClickBottomListener() {
                    @Override
                    public void onPositiveClick() {
                        initBdConvert();
                        SPUtils.getInstance().put("protocl", 1);
                        TnApplicaion.getInstance().initThird();
                        startHomeShell();
                    }

                    @Override
                    public void onNegativeClick() {
                        showSecondProtocolDialog();
                    }
                });
                protocolDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 第二次隐私确认弹窗：同意 → 启动 Shell；拒绝 → finish。
     */
    private void showSecondProtocolDialog() {
        // Accepting does the same as accepting the first dialog. Declining finishes the activity
        // and leaves protocl unset, so the dialogs appear again on the next launch.
        SecondProtocolDialog secondProtocolDialog = new SecondProtocolDialog(MainActivity.this);
        secondProtocolDialog.setOnClickBottomListener(new SecondProtocolDialog.OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                initBdConvert();
                SPUtils.getInstance().put("protocl", 1);
                TnApplicaion.getInstance().initThird();
                startHomeShell();
            }

            @Override
            public void onNegativeClick() {
                finish();
            }
        });
        secondProtocolDialog.show();
    }

    @Override
    protected void onResume() {
        // The trace and the recovery scheduling run after super.onResume, between the monitoring
        // agent's begin and end calls.
        NBSAppInstrumentation.activityResumeBeginIns(this);
        super.onResume();
        slsShellUniTrace("main_onResume", null);
        scheduleShellRecoveryIfNeeded();
        NBSAppInstrumentation.activityResumeEndIns();
    }

    /** Shell 已启动过但当前不存活且引擎就绪时,延迟重新拉起 ShellFlutterActivity。 */
    private void scheduleShellRecoveryIfNeeded() {
        // Debounces rapid resumes: each resume cancels the pending check and posts a new one 600
        // ms later. The check does nothing if this activity is finishing or destroyed, the shell
        // is alive, or the engine is not ready. Only when the shell is missing and the engine is
        // ready does it restart ShellFlutterActivity with SINGLE_TOP.
        if (!mHomeShellStarted) return;
        if (mShellRecoveryRunnable != null) {
            mShellRecoveryHandler.removeCallbacks(mShellRecoveryRunnable);
        }
        mShellRecoveryRunnable = () -> {
            // Cleared first, so onDestroy and the next resume see no pending runnable once this
            // one has run.
            mShellRecoveryRunnable = null;
            if (isFinishing() || isDestroyed()) return;
            if (ShellFlutterActivity.isShellHostAlive()) return;
            if (!FlutterEngineManager.isShellReady()) {
                TnLogUtil.wDebug(TAG, "shell 恢复跳过：壳已不在但引擎未就绪，等待重建");
                slsShellUniTrace("shell_recovery_skip_engine_not_ready", null);
                return;
            }
            TnLogUtil.debug(TAG, "shell 被三方链路挤掉，重新拉起 ShellFlutterActivity");
            slsShellUniTrace("shell_recovery_relaunch", null);
            try {
                Intent intent = new Intent(this, ShellFlutterActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                overridePendingTransition(0, 0);
            } catch (Exception e) {
                TnLogUtil.eDebug(TAG, "shell 恢复重拉失败: " + e.getMessage());
            }
        };
        mShellRecoveryHandler.postDelayed(mShellRecoveryRunnable, SHELL_RECOVERY_DELAY_MS);
    }




    @Override
    protected void onPause() {
        super.onPause();
        // Only logs. No Flutter or uni state is touched when paused.
        TnLogUtil.debug(TAG, "MainActivity onPause");
    }

    @Override
    protected int getLayoutId() {
        // Layout bound by the base binding activity into mBinding.
        return R.layout.activity_main;
    }


    @Override
    protected void onDestroy() {
        // Removes a pending recovery check so it cannot try to start the shell after destruction,
        // then traces, unregisters receivers and logs the destroy event. All failures here are
        // swallowed.
        super.onDestroy();
        try {
            // A local copy is used so the removal acts on the same runnable that was read.
            Runnable stop = mShellRecoveryRunnable;
            if (stop != null) {
                mShellRecoveryHandler.removeCallbacks(stop);
                mShellRecoveryRunnable = null;
            }
            slsShellUniTrace("main_onDestroy", null);
            TnLogUtil.debug(TAG, "MainActivity onDestroy");
            unregisterReceivers();
            
            // 启动失败链日志：MainActivity销毁
            Map<String, Object> destroyLog = new HashMap<>();
            destroyLog.put("event", "app_mainactivity_ondestroy");
            destroyLog.put("success", "true");
            destroyLog.put("message", "App主窗口关闭");
            TnApplicaion.addLaunchLog(destroyLog);
        } catch (Exception e) {
        }
    }

    /**
     * 处理Activity结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are only logged. The media picker returns through its own callback, not through
        // this method.
        TnLogUtil.debug(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
    }

    /**
     * Registers six receivers, each non-exported through registerAppReceiver, so broadcasts from
     * other apps are not delivered to them. This must run before any of these actions are sent
     * within the app.
     */
    private void initBroadcastReceiver() {
        IntentFilter preLoginFilter = new IntentFilter(ACTION_PRE_LOGIN);
        registerAppReceiver(preLoginReceiver, preLoginFilter);

        IntentFilter loginFilter = new IntentFilter(ACTION_LOGIN);
        registerAppReceiver(loginReceiver, loginFilter);


        IntentFilter clientIdFilter = new IntentFilter(ACTION_SET_CLIENT_ID);
        registerAppReceiver(clientIdReceiver, clientIdFilter);


        IntentFilter chooseMediaFilter = new IntentFilter("com.ht.action.ACTION_CHOOSE_VIDEO");
        registerAppReceiver(chooseMediaReceiver, chooseMediaFilter);


        IntentFilter installWgtFilter = new IntentFilter(INSTALL_WGT_ACTION);
        registerAppReceiver(installWgtReceiver, installWgtFilter);

        
        // 注册推送通知数据广播接收器
        IntentFilter pushNotificationFilter = new IntentFilter(ACTION_PUSH_NOTIFICATION_DATA);
        registerAppReceiver(pushNotificationReceiver, pushNotificationFilter);

    }

    /**
     * From API 33 the export flag goes to the platform call directly. Below that ContextCompat
     * applies its equivalent handling, so both paths keep the receiver non-exported.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }
    private void unregisterReceivers() {
        // All five calls share one try, so an exception from one skips the calls after it.
        try {
            unregisterReceiver(preLoginReceiver);
            unregisterReceiver(loginReceiver);
            unregisterReceiver(clientIdReceiver);
            unregisterReceiver(chooseMediaReceiver);
            unregisterReceiver(pushNotificationReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onForeground(Activity activity) {

    }

    @Override
    public void onBackground(Activity activity) {
        // Only logs on background. onForeground above takes no action.
        TnLogUtil.debug(TAG, "onBackground");

    }

    /**
     * Reads count (default 9) and mediaType from the intent. "video" picks videos, "image" picks
     * images, and anything else, including a missing extra, picks all media. With a null intent
     * the defaults video and 9 apply. The selected items are returned as JSON in resultData of
     * ACTION_CHOOSE_VIDEO_DATA, and a cancel sends nothing.
     */
    private void openGallery(Intent intentInfo){
        try {
            String mediaType="video";
            int count = 9;
            if (intentInfo != null) {
                count = intentInfo.getIntExtra("count", 9);
                mediaType = intentInfo.getStringExtra("mediaType");
                intentInfo.getStringExtra("sourceType");
            }
            PictureSelector.create(this)
                    .openGallery(TextUtils.equals("video", mediaType) ?SelectMimeType.ofVideo():(TextUtils.equals("image", mediaType) ?SelectMimeType.ofImage():SelectMimeType.ofAll()))
                    .setImageEngine(GlideEngine.createGlideEngine())
                    .setImageSpanCount(3)
                    .setMaxSelectNum(count)
                    .forResult(new OnResultCallbackListener<LocalMedia>() {
                        @Override
                        public void onResult(ArrayList<LocalMedia> result) {
                            TnLogUtil.debug(TAG, "选择图片/视频回调 :" + GsonUtils.toJson(result));

                            Intent intentResult = new Intent("com.ht.action.ACTION_CHOOSE_VIDEO_DATA");
                            intentResult.putExtra("resultData", GsonUtils.toJson(result));
                            sendBroadcast(intentResult);


                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }catch (Exception e){

        }

    }

    private void initBdConvert() {

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The gesture instrument sees each touch event before normal dispatch, and the return
        // value comes unchanged from the super call.
        NBSGestureInstrument.dispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The monitoring agent's begin and end calls bracket super.onCreate, so the base class's
        // setup is measured as activity creation.
        NBSAppInstrumentation.activityCreateBeginIns(this);
        super.onCreate(savedInstanceState);
        NBSAppInstrumentation.activityCreateEndIns();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Records the key code with the monitoring agent, then defers to normal key handling.
        NBSActionInstrumentation.onKeyDownAction(keyCode);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRestart() {
        // Same begin/end bracketing as onCreate, applied to the restart callback.
        NBSAppInstrumentation.activityRestartBeginIns(this);
        super.onRestart();
        NBSAppInstrumentation.activityRestartEndIns();
    }

    @Override
    public void onStart() {
        // Same begin/end bracketing as onCreate, applied to the start callback.
        NBSAppInstrumentation.activityStartBeginIns(this);
        super.onStart();
        NBSAppInstrumentation.activityStartEndIns();
    }

    @Override
    public void onStop() {
        // The stop hook is called once before super.onStop, with no matching end call.
        NBSAppInstrumentation.activityStop(this);
        super.onStop();
    }
}
