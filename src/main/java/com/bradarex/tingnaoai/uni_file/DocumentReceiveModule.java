/*
 * UniApp module whose openURL reads pending share data through CrossProcessShareDataManager and
 * parses it with Gson as a JSON array of objects. It hands the list to the JS callback and then
 * clears the stored data, so each batch is delivered once. Empty data, an empty list or a null
 * callback leaves the callback uninvoked and the data in place.
 */
package com.bradarex.tingnaoai.uni_file;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.blankj.utilcode.util.GsonUtils;
import com.google.gson.reflect.TypeToken;
import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;
import com.bradarex.tingnaoai.utils.CrossProcessShareDataManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class DocumentReceiveModule extends UniModule {
    private static final String TAG = "fileShareModule ";
    private static int showLog = 1;

    // 读取跨进程保存的分享文件数据并回传给 uniapp，回传后清除
    @UniJSMethod(uiThread = true)
    public void openURL(UniJSCallback callback) {
        // Any exception, including a parse failure, is swallowed without a log, and the callback
        // is not called.
        try {
            String shareData = CrossProcessShareDataManager.getShareData(mUniSDKInstance.getContext());
            List<JSONObject> result = new ArrayList<>();

            if (!TextUtils.isEmpty(shareData)) {
                // For example, "[{}, {}]" parses to a list of two JSONObject entries.
                result = GsonUtils.fromJson(shareData, new TypeToken<List<JSONObject>>() {}.getType());
            }

            if (result != null && !result.isEmpty() && callback != null) {
                // invokeAndKeepAlive keeps the callback usable for later calls; clearing runs only
                // after the invoke, so if the invoke throws, the data is kept.
                callback.invokeAndKeepAlive(result);
                CrossProcessShareDataManager.clearShareData(mUniSDKInstance.getContext());
                TnLogUtil.debug(TAG,"发送给uniapp的分享文件 " + GsonUtils.toJson(result));
            }

        } catch (Exception e) {
        }
    }

}
