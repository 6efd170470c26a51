package com.bradarex.tingnaoai.audiorecord;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * uni-app 录音插件模块：把 JS 侧的每个调用交给 {@link ActionHandlers} 处理
 * （Flutter 侧的同一组方法在 FlutterLiveRecordBridge）。
 */
public class AudioRecordModule extends UniModule {

    private ActionHandlers handlers() {
        ActionHandlers handlers = ActionHandlers.getInstance();
        handlers.setContext(mUniSDKInstance.getContext());
        return handlers;
    }

    @UniJSMethod(uiThread = true)
    public void recordPermission(JSONObject options, UniJSCallback callback) {
        handlers().handleRecordPermission(options, callback);
    }

    /** callback 收开始结果，jsCallback 收启动失败信息。 */
    @UniJSMethod(uiThread = true)
    public void recordStart(JSONObject options, UniJSCallback callback, UniJSCallback jsCallback) {
        handlers().handleRecordStart(options, callback, jsCallback);
    }

    @UniJSMethod(uiThread = true)
    public void recordStop(JSONObject options, UniJSCallback callback) {
        handlers().handleRecordStop(options, callback, mUniSDKInstance);
    }

    @UniJSMethod(uiThread = true)
    public void recordAlive(JSONObject options, UniJSCallback callback) {
        handlers().handleRecordAlive(options, callback);
    }

    /** 建立长连接回调：之后的 onRecord / onLog 都经它送达。 */
    @UniJSMethod(uiThread = true)
    public void jsCall(JSONObject options, UniJSCallback callback) {
        handlers().handleJsCall(options, callback);
    }

    @UniJSMethod(uiThread = false)
    public void writeFile(JSONObject options, UniJSCallback callback) {
        handlers().handleWriteFile(options, callback);
    }

    @UniJSMethod(uiThread = false)
    public void deleteFile(JSONObject options, UniJSCallback callback) {
        handlers().handleDeleteFile(options, callback);
    }

    @UniJSMethod(uiThread = false)
    public void resolvePath(JSONObject options, UniJSCallback callback) {
        handlers().handleResolvePath(options, callback);
    }

    @UniJSMethod(uiThread = true)
    public void androidNotifyService(JSONObject options, UniJSCallback callback) {
        handlers().handleNotifyService(options, callback);
    }

    @UniJSMethod(uiThread = false)
    public void processLocalAudioWithDenoise(JSONObject options, UniJSCallback callback) {
        handlers().handleProcessLocalAudioWithDenoise(options, callback);
    }

    @UniJSMethod(uiThread = false)
    public void processLocalAudioWithSkipSilence(JSONObject options, UniJSCallback callback) {
        handlers().handleProcessLocalAudioWithSkipSilence(options, callback);
    }
}
