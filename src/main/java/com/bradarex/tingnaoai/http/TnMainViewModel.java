/*
 * Links native work to a hosted mini program. It exchanges a one-key login token for a phone
 * number, decrypts it, and reports the outcome through broadcasts. It also sends a downloaded
 * update file either to the system package installer or through a chain of archive checks. The
 * login path is asynchronous, so its result arrives only through the ACTION_PHONE_NUM or
 * ACTION_ERROR_DATA broadcast and never as a return value. The install path reports failures to
 * the script callback and hands a verified wgt file to OnUIThreadListener. The view model keeps no
 * state between calls.
 */
package com.bradarex.tingnaoai.http;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModel;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.GsonUtils;
import com.blankj.utilcode.util.Utils;
import com.chuanglan.shanyan_sdk.OneKeyLoginManager;
import com.google.gson.reflect.TypeToken;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.common_sdk.net.ApiService;
import com.bradarex.tingnaoai.utils.DataProcessUtils;
import com.bradarex.tingnaoai.utils.WgtValidator;

import io.dcloud.feature.unimp.DCUniMPJSCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TnMainViewModel extends ViewModel {

  private final static String TAG = "TnMainViewModel ";

  /**
   * 获取手机号
   *
   */
  public void getOneKeyLoginMobile(String appId, String token, String timestamp, String
      sign, Context context) {
    // Only exceptions thrown while building and enqueuing the request reach the outer catch;
    // failures of the HTTP call itself are handled by the callback.
    try {
      // 添加日志上传
      Map<String, String> map = new HashMap<>();
      map.put("event", "plugin_onekey_mobile");
      map.put("success", "true");
      map.put("message", "一键登录获取号码接口调用");
      // The attempt is logged before the request is sent, so the log records a call even when no
      // response ever arrives.
      TnLogManager.getInstance().addLog(map);

      // The four values are sent unchanged as form fields; the signature comes from the caller and
      // is not computed or checked here.
      Map<String, String> params = new HashMap<>();
      params.put("appId", appId);
      params.put("token", token);
      params.put("timestamp", timestamp);
      params.put("sign", sign);
      ApiService.getApiService(TnComApi.class).getMobile(params)
          .enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

              try {
                Map<String, String> map = new HashMap<>();
                map.put("event", "plugin_onekey_mobile_success");
                map.put("success", "true");
                map.put("message", "一键登录获取号码接口调用成功");
                // This success event is written for every HTTP response, including non-200 codes
                // and error replies, because it is logged before the body is inspected.
                TnLogManager.getInstance().addLog(map);

                // From here on, a missing body, invalid JSON or a decrypt error goes to the catch
                // below and becomes an ACTION_ERROR_DATA broadcast.
                String result = new String(response.body().bytes());
                JSONObject jsonObject = new JSONObject(result);
                //接口请求成功才解密手机号并广播，否则广播错误信息
                if (jsonObject.optInt("code") == 200) {
                  // getJSONObject throws when data is absent, which also ends in the error
                  // broadcast; optString yields an empty string when mobile is missing.
                  JSONObject data = jsonObject.getJSONObject("data");
                  String mobile = data.optString("mobile");

                  //解密
                  String keyDigest = DataProcessUtils.md5("API_SECRET_KEY_PLACEHOLDER");
                  // The digest is split in two: the first 16 characters become the key and
                  // everything after them becomes the IV, so a 32-character hex digest gives a
                  // 16-character key and a 16-character IV.
                  String key = keyDigest.substring(0, 16);
                  String iv = keyDigest.substring(16);
                  String phoneNumber = DataProcessUtils.decrypt(mobile, key, iv);

                  TnLogUtil.debug(TAG, "获取手机号成功: " + phoneNumber);

                  Intent phoneNumIntent = new Intent("com.ht.action.ACTION_PHONE_NUM");
                  // setPackage limits delivery to this app's own receivers, so the decrypted
                  // number is not broadcast to other packages.
                  phoneNumIntent.setPackage(context.getPackageName());
                  phoneNumIntent.putExtra("phoneNum", phoneNumber);
                  context.sendBroadcast(phoneNumIntent);

                } else {
                  // For a non-200 code, retMsg is sent as the error message; optString gives an
                  // empty string when that field is missing.
                  sendLoginError(context, jsonObject.optString("retMsg"));
                }

                // The auth screen is closed one second later on the main looper after both the
                // success branch and the non-200 branch; an exception thrown earlier skips this
                // step.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                  @Override
                  public void run() {
                    OneKeyLoginManager.getInstance().finishAuthActivity();
                  }
                }, 1000);
              } catch (Exception e) {
                e.printStackTrace();
                // String.valueOf turns a null message into the text "null", so the extra is never
                // null.
                sendLoginError(context, String.valueOf(e.getMessage()));
              }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
              TnLogUtil.debug(TAG,"onFailure==" + t.getMessage());
              // Network failures and unreachable servers end here with the same error broadcast as
              // a bad reply.
              sendLoginError(context, String.valueOf(t.getMessage()));
            }
          });

    } catch (Exception e) {

    }
  }

  /** 换号失败（错误回包、服务端不可达或回包异常）时回告调用方。 */
  private static void sendLoginError(Context context, String message) {
    Intent errorIntent = new Intent("com.ht.action.ACTION_ERROR_DATA");
    errorIntent.putExtra("errorMessage", message);
    // The fixed "login" value lets a receiver of ACTION_ERROR_DATA tell from the extras which flow
    // failed.
    errorIntent.putExtra("action", "login");
    context.sendBroadcast(errorIntent);
  }

  /**
   * 获取安装所需 intent
   *
   * @param context 上下文对象
   * @param path    Apk 文件路径
   */
  public Intent getInstallAppIntent(Context context, String path) {
    // FileProvider.getUriForFile throws IllegalArgumentException when the file is outside the
    // provider's configured paths; that case is caught and the method returns null.
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      File file = FileUtils.getFileByPath(path);
      // provider 共享文件
      Uri data = FileProvider.getUriForFile(context,
          getFileProviderName(Utils.getApp()), file);
      // 赋予临时权限
      intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setDataAndType(data, "application/vnd.android.package-archive");
      // addFlags must come after setFlags, because setFlags replaces every flag and would drop the
      // read grant; NEW_TASK lets the intent start from a non-activity context.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      return intent;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * 获取 provider 的名称
   */
  public String getFileProviderName(Context context) {
    // The authority must match the declared provider; for example, package com.example.app gives
    // com.example.app.provider.
    return context.getPackageName() + ".provider";
  }

  /**
   * installArgs is parsed as JSON, and the method acts only when the result has a path key. A path
   * that is missing, or that ends in neither .apk nor .wgt, does nothing and reports nothing. Any
   * exception, including a JSON parse error or a failed startActivity, ends in the generic
   * install-failure message.
   */
  public void handleInstallApk(Activity mActivity, Object installArgs, DCUniMPJSCallback dcUniMPJSCallback,
                               OnUIThreadListener onUIThreadListener) {

    try {

      // installArgs.toString() must yield JSON text; a null installArgs throws and is reported
      // through the catch at the end.
      Map<String,Object> param =  GsonUtils.fromJson(installArgs.toString(), new TypeToken<Map<String, Object>>(){}.getType());
      if (null != param && param.containsKey("path")) {
        // A null value under path throws here and also reaches the final catch.
        String appFilePath = param.get("path").toString();

        Map<String, String> map = new HashMap<>();
        map.put("event", "app_update_start");
        map.put("success", "true");
        map.put("message", "App下载完成，准备跳转安装：" + appFilePath);
        TnLogManager.getInstance().addLog(map);

        TnLogUtil.debug(TAG,"handleInstallApk==" + appFilePath);

        // 处理 APK 文件安装
        if (!TextUtils.isEmpty(appFilePath) && appFilePath.endsWith(".apk")) {

          // 路径不含包名时，将 _doc 替换为 doc 并拼接到小程序目录下
          if (!appFilePath.contains(AppUtils.getAppPackageName())) {
            // Example: "_doc/update.apk" becomes the fixed prefix followed by "doc/update.apk".
            // replace changes every occurrence of _doc, not only the first.
            appFilePath = "/storage/emulated/0/Android/data/com.bradarex.tingnaoai/apps/__UNI__EC57CCB/" + appFilePath.replace("_doc", "doc");
          }

          // 1. 检查文件是否存在
          File apkFile = new File(appFilePath);
          // A missing file stops here with a message to the script side; no log event is written
          // for this case.
          if (!apkFile.exists()) {

            if (dcUniMPJSCallback != null)
              dcUniMPJSCallback.invokeAndKeepAlive("安装包已损坏，请稍后重试!");
            return;
          }
          // 2. 跳转到系统安装界面
          mActivity.startActivity(getInstallAppIntent(mActivity, appFilePath));

          // 添加日志上传
          Map<String, String> updateEndLogMap = new HashMap<>();
          // This event is logged once the installer screen has been requested; whether the user
          // finishes the install is not tracked.
          updateEndLogMap.put("event", "app_update_end");
          updateEndLogMap.put("success", "true");
          updateEndLogMap.put("message", "App跳转安装：");
          TnLogManager.getInstance().addLog(updateEndLogMap);
        } else if (!TextUtils.isEmpty(appFilePath) && appFilePath.endsWith(".wgt")) {
          // 处理 WGT 文件校验
          // 路径不含包名时，将 _doc 替换为 doc 并拼接到小程序目录下
          if (!appFilePath.contains(AppUtils.getAppPackageName())) {
            appFilePath = "/storage/emulated/0/Android/data/com.bradarex.tingnaoai/apps/__UNI__EC57CCB/" + appFilePath.replace("_doc", "doc");
          }

          File wgtFile = new File(appFilePath);
          // 1. 检查文件是否存在
          if (!wgtFile.exists()) {
            if (dcUniMPJSCallback != null)
              dcUniMPJSCallback.invokeAndKeepAlive("文件资源异常，请稍后重试!");
            return;
          }

          // 2. 验证 WGT 文件完整性和解压正常性
          String tempExtractPath = mActivity.getCacheDir().getAbsolutePath() + "/temp_wgt_validation";
          // Full extraction is checked first, and only if it passes does the core-file check run.
          // In both failure branches, the log event is written only when a callback is present.
          boolean isWgtValid = WgtValidator.validateWgtFile(wgtFile.getAbsolutePath(), tempExtractPath);

          if (!isWgtValid) {
            TnLogUtil.debug(TAG,"WGT文件损坏或解压失败");
            if (dcUniMPJSCallback != null) {
              dcUniMPJSCallback.invokeAndKeepAlive("解压小程序资源失败!");

              // 添加日志上传
              Map<String, String> unzipFailureLogMap = new HashMap<>();
              unzipFailureLogMap.put("event", "unimp_unzip_wgt_failure");
              unzipFailureLogMap.put("success", "false");
              unzipFailureLogMap.put("message", "解压小程序资源失败!");
              TnLogManager.getInstance().addLog(unzipFailureLogMap);
            }
            return;
          }

          TnLogUtil.debug(TAG,"WGT文件解压正常");

          // 3. 快速验证关键文件是否存在
          if (!WgtValidator.quickValidateUniAppCore(wgtFile.getAbsolutePath())) {
            TnLogUtil.debug(TAG,"WGT文件缺少核心文件，资源不完整");
            if (dcUniMPJSCallback != null) {
              dcUniMPJSCallback.invokeAndKeepAlive("小程序资源不完整!");

              // 添加日志上传
              Map<String, String> manifestNotFoundLogMap = new HashMap<>();
              manifestNotFoundLogMap.put("event", "unimp_unzip_wgt_manifest_notfound");
              manifestNotFoundLogMap.put("success", "false");
              manifestNotFoundLogMap.put("message", "小程序资源不完整!");
              TnLogManager.getInstance().addLog(manifestNotFoundLogMap);
            }
            return;
          }

          TnLogUtil.debug(TAG,"WGT文件核心文件检查通过，开始解压验证");

          // 验证通过后清理临时目录
          try {
            // Cleanup runs only after both checks pass, and a failed delete is logged without
            // stopping the update.
            File tempDir = new File(tempExtractPath);
            if (tempDir.exists()) {
              FileUtils.delete(tempDir);
            }
          } catch (Exception e) {
            TnLogUtil.debug(TAG,"清理临时目录失败: " + e.getMessage());
          }

          // 4. 获取WGT文件详细信息
          WgtValidator.WgtFileInfo wgtInfo = WgtValidator.getWgtFileInfo(wgtFile.getAbsolutePath());
          // getWgtFileInfo may return null; the info is only logged and never decides whether the
          // update proceeds.
          if (wgtInfo != null) {
            TnLogUtil.debug(TAG,"WGT文件信息: " + wgtInfo.toString());
          }

          TnLogUtil.debug(TAG,"WGT文件验证通过：核心文件完整且可以正常解压，可以安全更新");
          if (onUIThreadListener != null) {
            // The verified file is passed to the listener, which applies the update; with no
            // listener, the checks run but nothing is applied.
            onUIThreadListener.onUIThread(wgtFile);
          }
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      if (dcUniMPJSCallback != null)
        dcUniMPJSCallback
            .invokeAndKeepAlive("安装文件失败，请稍后重试!");
    }
  }

  /**
   * handleInstallApk calls onUIThread directly on the thread that invoked it and does not switch
   * threads first.
   */
  public interface OnUIThreadListener {

    void onUIThread(File wgtFile);
  }
}
