/*
 * Bridges a JS media pick request to a native picker over broadcasts and returns the picked files
 * to JS. chooseMedia stores the JS callback, registers chooseVideoDataReceiver once, and
 * broadcasts ACTION_CHOOSE_VIDEO with count, mediaType and sourceType. The receiver handles
 * ACTION_CHOOSE_VIDEO_DATA broadcasts that carry a JSON list of LocalMedia under resultData, maps
 * each item to a tempFiles entry and invokes the stored callback. onActivityDestroy unregisters
 * the receiver and clears the flag, so a later chooseMedia registers it again.
 */
package com.bradarex.tingnaoai.uni_module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.reflect.TypeToken;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.bradarex.tingnaoai.common_sdk.log.TnLogManager;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 选择视频模块
 */
public class TNChooseMediaModule extends UniModule {
  private static final String TAG = "TNChooseMediaModule ";
  public static final String ACTION_CHOOSE_VIDEO = "com.ht.action.ACTION_CHOOSE_VIDEO";
  public static final String ACTION_CHOOSE_VIDEO_DATA = "com.ht.action.ACTION_CHOOSE_VIDEO_DATA";

  /**
   * Only the callback from the latest chooseMedia call is kept, and every later result broadcast
   * goes to it.
   */
  private UniJSCallback chooseMediaCallback;
  /**
   * Prevents registering the same receiver twice; it is set after registration and cleared in
   * onActivityDestroy.
   */
  private boolean chooseVideoDataReceiverRegistered;


  @UniJSMethod(uiThread = true)
  public void chooseMedia(JSONObject upData, UniJSCallback onCallBack) {
    try {
      TnLogUtil.debug(TAG, "原生选择视频/图片 :" + GsonUtils.toJson(upData));
      chooseMediaCallback = onCallBack;
      int count = 9;
      String mediaType = "video";
      String sourceType = "album";

      // When upData is present, all three defaults are replaced: a missing count becomes 0 and
      // missing strings become null, and these values go into the intent unchanged.
      if (upData != null) {
        count = upData.getIntValue("count");
        mediaType = upData.getString("mediaType");
        sourceType = upData.getString("sourceType");
      }
      // 选择视频广播
      IntentFilter filter = new IntentFilter();
      filter.addAction(ACTION_CHOOSE_VIDEO_DATA);
      if (!chooseVideoDataReceiverRegistered) {
        if (Build.VERSION.SDK_INT >= 33) {
          // The receiver is registered once and released at destroy. It is not exported, so it
          // does not receive broadcasts sent by other apps.
          mUniSDKInstance.getContext().registerReceiver(chooseVideoDataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
          // Below API 33, registration goes through ContextCompat with the same not-exported flag.
          ContextCompat.registerReceiver(mUniSDKInstance.getContext(), chooseVideoDataReceiver, filter,
              ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        chooseVideoDataReceiverRegistered = true;
      }
      Intent intent = new Intent();
      intent.setAction(ACTION_CHOOSE_VIDEO);
      intent.putExtra("count", count);
      intent.putExtra("mediaType", mediaType);
      intent.putExtra("sourceType", sourceType);
      // The request is broadcast only after the receiver is registered, so a reply always has a
      // listener.
      mUniSDKInstance.getContext().sendBroadcast(intent);

      Map<String, String> dataMap = new HashMap<>();
      dataMap.put("event", "plugin_start_choose_media");
      dataMap.put("success", "true");
      dataMap.put("message", "视频选择触发");
      TnLogManager.getInstance().addLog(dataMap);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private final BroadcastReceiver chooseVideoDataReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        TnLogUtil.debug(TAG, "接收到广播 chooseVideoDataReceiver : " + intent.getAction() + ",  " + intent.getExtras());
        if (null != intent.getExtras()) {
          String data = intent.getExtras().getString("resultData");
          // A missing or empty payload, or one that parses to an empty list, ends here without
          // invoking the callback.
          if (TextUtils.isEmpty(data)) { return; }
          List<LocalMedia> resultList = GsonUtils.fromJson(data,
              new TypeToken<List<LocalMedia>>() {}.getType());
          if (resultList == null || resultList.isEmpty()) { return; }

          List<JSONObject> list = new ArrayList<>();
          Set<String> fileTypes = new HashSet<>();
          for (LocalMedia localMedia : resultList) {
            JSONObject object = new JSONObject();
            object.put("tempFilePath", !TextUtils.isEmpty(localMedia.getRealPath())
                ? localMedia.getRealPath() : (!TextUtils.isEmpty(localMedia.getCompressPath())
                    ? localMedia.getCompressPath() : localMedia.getPath()));
            object.put("thumbTempFilePath", localMedia.getVideoThumbnailPath());
            // fileType follows the picked file's mime type; type is "mix" when both kinds were picked.
            String fileType = PictureMimeType.isHasVideo(localMedia.getMimeType()) ? "video" : "image";
            fileTypes.add(fileType);
            object.put("fileType", fileType);
            // Size is in kilobytes rounded to two decimals: 1000 bytes gives 0.9765625, times 100
            // is 97.65625, which rounds to 98, and divided by 100 that is 0.98. byteSize keeps the
            // raw count.
            object.put("size", (double) Math.round(localMedia.getSize() / 1024.0 * 100) / 100);
            object.put("byteSize", localMedia.getSize());
            object.put("height", localMedia.getHeight());
            object.put("width", localMedia.getWidth());
            // The cast binds to getDuration before the division, so the division is an integer
            // division: 12345 gives 12, and a zero or negative duration gives 0.
            object.put("duration", localMedia.getDuration() > 0
                ? (int) localMedia.getDuration() / 1000 : 0);
            list.add(object);
          }

          TnLogUtil.debug(TAG, "选择视频/图片回调数据：" + GsonUtils.toJson(list));
          JSONObject result = new JSONObject();
          result.put("tempFiles", list);
          // fileTypes has at least one entry here because an empty list returned earlier, so
          // next() always has a value. When both kinds were picked, the set has two entries and
          // the type is mix.
          result.put("type", fileTypes.size() > 1 ? "mix" : fileTypes.iterator().next());
          if (null != chooseMediaCallback) {
            // invokeAndKeepAlive keeps the callback usable, so it can fire again for later result
            // broadcasts.
            chooseMediaCallback.invokeAndKeepAlive(result);
          }


          Map<String, String> dataMap = new HashMap<>();
          dataMap.put("event", "plugin_choose_media_success");
          dataMap.put("success", "true");
          dataMap.put("message", "视频选择回调：" + list.size());
          TnLogManager.getInstance().addLog(dataMap);

        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };

  @Override
  public void onActivityDestroy() {
    // mUniSDKInstance is checked because unregistering needs its context. The flag is cleared even
    // if unregister throws.
    if (chooseVideoDataReceiverRegistered && mUniSDKInstance != null) {
      try {
        mUniSDKInstance.getContext().unregisterReceiver(chooseVideoDataReceiver);
      } catch (Exception e) {
        e.printStackTrace();
      }
      chooseVideoDataReceiverRegistered = false;
    }
    super.onActivityDestroy();
  }
}
