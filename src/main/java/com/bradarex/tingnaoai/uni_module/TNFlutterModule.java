/*
 * Bridges uni-app JS calls to an embedded Flutter engine and carries Flutter events back as uni
 * global events. The JS-facing methods take a context from the module's SDK instance and answer
 * through callbackSuccess or callbackError with a success map. They hand engine work to
 * FlutterEngineManager, page launches to SecondActivity and shared data to TnSharedDataStore. Two
 * static fields are shared by all instances: sActiveModule, which initFlutter and
 * uniSendParamsToFlutter set, and sReceiver, a single FLUTTER_TO_UNI receiver on the application
 * context that fires events into whichever module was set last. Returning to uni-app takes two
 * steps: the broadcast only fires the event, and switchFromFlutterToUni later brings the UniMP
 * host forward.
 */
package com.bradarex.tingnaoai.uni_module;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.GsonUtils;
import com.bradarex.tingnaoai.SecondActivity;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.flutter.FlutterEngineManager;
import com.bradarex.tingnaoai.flutter.TnSharedDataStore;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.HashMap;
import java.util.Map;

/**
 * UniApp 与 Flutter 之间的桥接插件
 */
public class TNFlutterModule extends UniModule {
  private static final String TAG = "TNFlutterModule";
  private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
  /**
   * Guards the check-and-create of sReceiver, so two concurrent first calls register only one
   * receiver.
   */
  private static final Object sReceiverLock = new Object();

  /**
   * 最近一次触发 uni 侧操作的模块实例。
   * 在 initFlutter / uniSendParamsToFlutter 中更新。
   * Flutter 广播接收器通过此引用操作 fireGlobalEventCallback。
   */
  private static volatile TNFlutterModule sActiveModule;

  /**
   * Flutter → Uni 全局事件广播接收器。
   */
  private static volatile BroadcastReceiver sReceiver;

  /**
   * 用当前模块所在的 Activity 更新 UniMP 宿主引用。
   */
  private void refreshUniMPHostFromModule() {
    // Only an Activity context updates the host. Any other context, or a missing instance, leaves
    // the previously stored host unchanged.
    Context ctx = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
    if (ctx instanceof Activity) {
      FlutterEngineManager.setUniMPHostActivity((Activity) ctx);
    }
  }

  /**
   * 注册 Flutter → Uni 广播并异步预热 FlutterEngine。
   * @param upData     可选 route
   * @param onCallBack 结果回调
   */
  @UniJSMethod(uiThread = true)
  public void initFlutter(JSONObject upData, UniJSCallback onCallBack) {
    try {
      // This is set before the context check, so the broadcast receiver targets this instance even
      // if the call fails below.
      sActiveModule = this;
      refreshUniMPHostFromModule();
      Context context = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
      if (context == null) {
        callbackError(onCallBack, "Context is null");
        return;
      }
      // The receiver is registered on the application context rather than this activity, and being
      // held statically it outlives this module instance.
      ensureBroadcastRegistered(context.getApplicationContext());

      String route = upData != null ? upData.getString("route") : null;
      // Warm-up is started and success is reported right away without waiting for the engine;
      // route may be null here.
      FlutterEngineManager.prewarmAsync(context.getApplicationContext(), route);
      callbackSuccess(onCallBack);
    } catch (Exception e) {
      TnLogUtil.eDebug(TAG, "initFlutter failed: " + e.getMessage());
      callbackError(onCallBack, e.getMessage());
    }
  }

  @UniJSMethod(uiThread = true)
  public void uniSendParamsToFlutter(JSONObject upData, UniJSCallback onCallBack) {
    try {
      sActiveModule = this;
      refreshUniMPHostFromModule();
      Context context = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
      if (context == null) {
        callbackError(onCallBack, "Context is null");
        return;
      }
      ensureBroadcastRegistered(context.getApplicationContext());

      // Unlike initFlutter, this method requires a route, and a missing or empty one fails before
      // any engine or activity work.
      String route = upData != null ? upData.getString("route") : null;
      if (route == null || route.isEmpty()) {
        callbackError(onCallBack, "route is required");
        return;
      }

      // Top-level params entries are copied by reference into a plain map, so nested objects stay
      // fastjson values.
      Map<String, Object> params = new HashMap<>();
      if (upData != null) {
        JSONObject jsonParams = upData.getJSONObject("params");
        if (jsonParams != null) {
          for (String key : jsonParams.keySet()) {
            params.put(key, jsonParams.get(key));
          }
        }
      }
      TnLogUtil.debug(TAG, "uniSendParamsToFlutter route=" + route + " params=" + params);

      // On the hot path, a ready engine gets the route pushed together with its params. On the
      // cold path, the engine is built synchronously with route as its initial route, and params
      // reach Flutter only through the SecondActivity intent below.
      boolean hot = FlutterEngineManager.isReady();
      if (hot) {
        FlutterEngineManager.pushRoute(route, params);
        TnLogUtil.debug(TAG, "hot start: pushRoute " + route);
      } else {
        FlutterEngineManager.ensureEngineSync(context.getApplicationContext(), route);
        TnLogUtil.debug(TAG, "cold start: ensureEngineSync initialRoute=" + route);
      }

      // The activity is started on both paths after the engine step. The transition is disabled
      // only when the context is an Activity.
      Intent intent = SecondActivity.buildIntent(context, route, params);
      context.startActivity(intent);
      applyNoSecondActivityTransition(context);

      callbackSuccess(onCallBack);
    } catch (Exception e) {
      TnLogUtil.eDebug(TAG, "uniSendParamsToFlutter failed: " + e.getMessage());
      callbackError(onCallBack, e.getMessage());
    }
  }

  /**
   * 兼容旧方法名，内部转发到 uniSendParamsToFlutter。
   */
  @UniJSMethod(uiThread = true)
  public void startFlutterActivity(JSONObject upData, UniJSCallback onCallBack) {
    // Passes the same arguments and callback, so its behaviour matches uniSendParamsToFlutter
    // exactly.
    uniSendParamsToFlutter(upData, onCallBack);
  }

  /**
   * 发送事件给 Flutter，Flutter 路由通道未就绪时回调失败。
   */
  @UniJSMethod(uiThread = true)
  public void uniSendEventToFlutter(JSONObject upData, UniJSCallback onCallBack) {
    try {
      TnLogUtil.debug(TAG, "uniSendEventToFlutter called with data=" + GsonUtils.toJson(upData));
      String event = upData != null ? upData.getString("event") : null;
      if (event == null || event.isEmpty()) {
        callbackError(onCallBack, "event is required");
        return;
      }

      Map<String, Object> params = new HashMap<>();
      if (upData != null) {
        JSONObject jsonParams = upData.getJSONObject("params");
        if (jsonParams != null) {
          for (String key : jsonParams.keySet()) {
            params.put(key, jsonParams.get(key));
          }
        }
      }

      // A false result becomes an error callback; the event is not queued or retried here.
      boolean delivered = FlutterEngineManager.dispatchUniEvent(event, params);
      TnLogUtil.debug(TAG, "uniSendEventToFlutter event=" + event + " delivered=" + delivered);
      if (delivered) {
        callbackSuccess(onCallBack);
      } else {
        callbackError(onCallBack, "flutter router channel not ready");
      }
    } catch (Exception e) {
      TnLogUtil.eDebug(TAG, "uniSendEventToFlutter failed: " + e.getMessage());
      callbackError(onCallBack, e.getMessage());
    }
  }

  /**
   * 将 UniApp 侧日志交给 TnLogUtil.forwardUni 输出
   *
   * @param upData 包含 level 和 message 字段
   */
  @UniJSMethod(uiThread = false)
  public void forwardLog(JSONObject upData) {
    // Runs off the UI thread and has no callback. Null input or an empty message is dropped
    // silently, and an exception leaves only an error debug line.
    if (upData == null) { return; }
    try {
      String message = upData.getString("message");
      if (TextUtils.isEmpty(message)) { return; }
      // level may be null; TnLogUtil.forwardUni decides how it is mapped.
      String level = upData.getString("level");
      TnLogUtil.forwardUni(level, message);
    } catch (Exception e) {
      TnLogUtil.eDebug(TAG, "forwardLog failed: " + e.getMessage());
    }
  }

  /**
   * 同步 UniApp 数据到共享存储，供 Flutter 使用
   */
  @UniJSMethod(uiThread = true)
  public void syncData(JSONObject upData, UniJSCallback onCallBack) {
    try {
      TnLogUtil.debug(TAG, "syncData called with data=" + GsonUtils.toJson(upData));
      Context context = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
      if (context == null) {
        callbackError(onCallBack, "Context is null");
        return;
      }
      // upData is passed on as it is, including null.
      TnSharedDataStore.syncFromUni(context, upData);
      callbackSuccess(onCallBack);
    } catch (Exception e) {
      TnLogUtil.eDebug(TAG, "syncData failed: " + e.getMessage());
      callbackError(onCallBack, e.getMessage());
    }
  }

  /**
   * 返回当前本地保存的共享数据（由 syncData 写入）
   */
  @UniJSMethod(uiThread = false)
  public JSONObject getCachedSharedData(JSONObject upData) {
    // Returns the value directly instead of through a callback. If the context is missing, the
    // stored value is not a Map, or an exception occurs, the caller gets an empty or partly filled
    // object, never null.
    JSONObject data = new JSONObject();
    try {
      Context context = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
      if (context == null) {
        return data;
      }
      // Only a Map value stored under the key all is copied, and the copy is shallow.
      Object stored = TnSharedDataStore.get(context, "all");
      if (stored instanceof Map) {
        data.putAll((Map<? extends String, ?>) stored);
      }
      TnLogUtil.debug(TAG, "getCachedSharedData keys=" + data.keySet());
      TnLogUtil.debug(TAG, "getCachedSharedData =" + data.getString("team_id"));
    } catch (Exception e) {
      TnLogUtil.eDebug(TAG, "getCachedSharedData failed: " + e.getMessage());
    }
    return data;
  }

  /**
   * 将已存在的 SecondActivity 重新带到前台（REORDER_TO_FRONT）。
   */
  @UniJSMethod(uiThread = true)
  public void restoreFlutterPage(JSONObject upData, UniJSCallback onCallBack) {
    try {
      Context context = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
      if (context == null) {
        callbackError(onCallBack, "Context is null");
        return;
      }
      // 引擎未就绪时静默跳过，不报错。
      if (!FlutterEngineManager.isReady()) {
        TnLogUtil.eDebug(TAG, "bringFlutterToFront: FlutterEngine not ready, skip");
        callbackSuccess(onCallBack);
        return;
      }
      // REORDER_TO_FRONT brings an existing SecondActivity forward instead of stacking a new one.
      // NEW_TASK is added for a non-Activity context, which cannot start an activity without it.
      Intent intent = new Intent(context, SecondActivity.class);
      intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
      if (!(context instanceof Activity)) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);

      TnLogUtil.debug(TAG, "restoreFlutterPage: SecondActivity reordered to front");
      callbackSuccess(onCallBack);
    } catch (Exception e) {
      TnLogUtil.eDebug(TAG, "restoreFlutterPage failed: " + e.getMessage());
      callbackError(onCallBack, e.getMessage());
    }
  }

  @UniJSMethod(uiThread = true)
  public void switchFromFlutterToUni(JSONObject upData, UniJSCallback onCallBack) {
    try {
      TnLogUtil.debug(TAG, "[AIQA][T7] switchFromFlutterToUni called, ai page ready ts="
          + System.currentTimeMillis());
      Context context = mUniSDKInstance != null ? mUniSDKInstance.getContext() : null;
      if (context == null) {
        TnLogUtil.eDebug(TAG, "[AIQA][T7e] switchFromFlutterToUni context is null, keep timeout fallback");
        callbackError(onCallBack, "Context is null");
        return;
      }

      // AI 页面就绪后再把 UniMP 拉到前台，不在收到广播时提前移动。
      refreshUniMPHostFromModule();
      TnLogUtil.debug(TAG, "[AIQA][T8] bring UniMP host to front after ai page ready");
      // If the reorder fails, the callback still reports success and the pending force-finish
      // timeout in SecondActivity keeps running as the fallback. Only a successful reorder cancels
      // it.
      boolean delivered = FlutterEngineManager.bringUniMPHostToFront();
      if (!delivered) {
        TnLogUtil.eDebug(TAG, "[AIQA][T8e] UniMP reorder failed, keep SecondActivity timeout fallback");
        callbackSuccess(onCallBack);
        return;
      }

      SecondActivity.cancelPendingForceFinishTimeout();
      callbackSuccess(onCallBack);
    } catch (Exception e) {
      TnLogUtil.eDebug(TAG, "switchFromFlutterToUni failed: " + e.getMessage());
      callbackError(onCallBack, e.getMessage());
    }
  }

  /**
   * 首次触发 uni 操作时注册 Flutter → Uni 全局事件广播接收器（懒注册，只注册一次）。
   *
   * <p>广播 Action：{@code com.bradarex.tingnaoai.action.FLUTTER_TO_UNI}
   * <p>Extras：
   * <ul>
   *   <li>{@code event}  – 事件名（必填）</li>
   *   <li>{@code params_json} – 数据参数 JSON 字符串（可选，使用 FastJSON 解析）</li>
   * </ul>
   *
   * <p>接收到广播后调用 {@code sActiveModule.mUniSDKInstance.fireGlobalEventCallback(event, params)}，
   * 触发 {@code plus.globalEvent.addEventListener} 注册的监听器。
   */
  private void ensureBroadcastRegistered(Context applicationContext) {
    synchronized (sReceiverLock) {
      // sReceiver is assigned only here, so once it is set every later call from any instance
      // returns at this point. The receiver reads sActiveModule at each broadcast instead of
      // capturing this instance.
      if (sReceiver != null) { return; }
      sReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          String event = intent.getStringExtra("event");
          String paramsJson = intent.getStringExtra("params_json");
          // Broadcasts without an event name are ignored, and events that arrive before any module
          // is active are dropped rather than queued.
          if (TextUtils.isEmpty(event)) { return; }

          TNFlutterModule module = sActiveModule;
          if (module == null || module.mUniSDKInstance == null) {
            TnLogUtil.eDebug(TAG, "broadcast received but module not ready, event=" + event);
            return;
          }
          Context hostContext = module.mUniSDKInstance.getContext();
          if (hostContext instanceof Activity) {
            // Keeps the UniMP host pointing at the active module's activity, so a later
            // bringUniMPHostToFront reorders the right one.
            FlutterEngineManager.setUniMPHostActivity((Activity) hostContext);
          }

          // 本阶段只负责记录，不提前移动 UniMP。
          // 真正把 UniMP 拉到前台由 switchFromFlutterToUni 执行。
          TnLogUtil.debug(TAG, "[AIQA][T1] FLUTTER_TO_UNI received, wait target page ready before reorder event="
              + event + " ts=" + System.currentTimeMillis());

          Map<String, Object> params = new HashMap<>();
          // Malformed params_json is logged and the event still fires with an empty map. Throwable
          // is caught so a parser error cannot escape onReceive.
          if (!TextUtils.isEmpty(paramsJson)) {
            try {
              JSONObject json = JSONObject.parseObject(paramsJson);
              if (json != null) {
                for (String key : json.keySet()) {
                  params.put(key, json.get(key));
                }
              }
            } catch (Throwable e) {
              TnLogUtil.eDebug(TAG, "parse params failed: " + e.getMessage());
            }
          }

          TnLogUtil.debug(TAG, "[AIQA][T2] fireGlobalEventCallback event=" + event + " ts=" + System.currentTimeMillis());
          module.mUniSDKInstance.fireGlobalEventCallback(event, params);
          TnLogUtil.debug(TAG, "[AIQA][T2a] fired plus.globalEvent: " + event);
        }
      };
      IntentFilter filter = new IntentFilter("com.bradarex.tingnaoai.action.FLUTTER_TO_UNI");

      if (Build.VERSION.SDK_INT >= 33) {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, so other apps cannot
        // fire global events into uni-app.
        applicationContext.registerReceiver(sReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        ContextCompat.registerReceiver(applicationContext, sReceiver, filter,
            ContextCompat.RECEIVER_NOT_EXPORTED);
      }
      TnLogUtil.debug(TAG, "FLUTTER_TO_UNI broadcast receiver registered");
    }
  }

  /**
   * 将 Activity 结果转发给当前的 Flutter 宿主
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    // The super call runs first, and then the result is offered to the active Flutter host. The
    // returned flag is only logged, so an undelivered result gets no further handling here.
    super.onActivityResult(requestCode, resultCode, data);
    boolean delivered = TNFlutterFragmentComponent.dispatchActivityResultToActiveHost(
        requestCode, resultCode, data);
    TnLogUtil.debug(TAG, "onActivityResult req=" + requestCode + " forwardedToFlutter=" + delivered);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // Forwards the same way as onActivityResult: super first, then the active Flutter host, with
    // the delivery flag only logged.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    boolean delivered = TNFlutterFragmentComponent.dispatchRequestPermissionsResultToActiveHost(
        requestCode, permissions, grantResults);
    TnLogUtil.debug(TAG, "onRequestPermissionsResult req=" + requestCode + " forwardedToFlutter=" + delivered);
  }

  // ─── 通用工具方法 ──────────────────────────────────────────────────────────

  /**
   * 启动 SecondActivity 时禁用 Activity 切换动画。
   */
  private static void applyNoSecondActivityTransition(Context context) {
    if (!(context instanceof Activity)) { return; }
    Activity activity = (Activity) context;
    // Sets zero enter and exit animations. It must come right after startActivity for the platform
    // to apply it to that launch.
    activity.overridePendingTransition(0, 0);
  }

  /**
   * Both helpers ignore a null callback and use invoke rather than invokeAndKeepAlive, so each JS
   * callback fires at most once.
   */
  private static void callbackSuccess(UniJSCallback onCallBack) {
    if (onCallBack == null) { return; }
    Map<String, Object> map = new HashMap<>();
    map.put("success", true);
    onCallBack.invoke(map);
  }

  private static void callbackError(UniJSCallback onCallBack, String message) {
    if (onCallBack == null) { return; }
    Map<String, Object> map = new HashMap<>();
    map.put("success", false);
    // A null message, for example from an exception whose getMessage is null, is reported as
    // Unknown error.
    map.put("message", message == null ? "Unknown error" : message);
    onCallBack.invoke(map);
  }
}
