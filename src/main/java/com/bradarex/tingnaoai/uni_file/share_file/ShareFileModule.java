/*
 * Reads a share type and file path from the JS options, builds a Share for the hosting Activity
 * and returns the Map from shareBySystem, with both inputs added, to the JS callback.
 */
package com.bradarex.tingnaoai.uni_file.share_file;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import java.util.Map;

public class ShareFileModule extends WXSDKEngine.DestroyableModule {

    // 分享类型
    private String TYPE = "type";
    // 文件路径
    private String FILEPATH = "filePath";

    @JSMethod(uiThread = true)
    public void render(JSONObject options, JSCallback callback) {
        String type = options.getString(TYPE);
        String filePath = options.getString(FILEPATH);
        // The Weex instance context is cast to Activity, so a non-Activity context throws
        // ClassCastException here.
        Share share = new Share.Builder((Activity) mWXSDKInstance.getContext())
                .setType(type)
                .setFilePath(filePath)
                .build();
        Map result = share.shareBySystem();
        result.put(TYPE, type);
        result.put(FILEPATH, filePath);
        // invokeAndKeepAlive leaves the JS callback usable for later calls.
        callback.invokeAndKeepAlive(result);
    }

    @Override
    public void destroy() {

    }
}
