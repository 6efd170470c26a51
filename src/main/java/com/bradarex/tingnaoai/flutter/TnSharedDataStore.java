/*
 * Stores shared session values (token, user info, team id and environment) in the "tn_shared"
 * SharedPreferences file and reads them back. syncFromUni writes only the keys present in a JSON
 * payload as one editor batch, applied asynchronously. get maps a short key name to the stored
 * value and parses user info back from its JSON text. Both methods open the same file through
 * prefs.
 */
package com.bradarex.tingnaoai.flutter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * tn_shared 共享数据的 Native 侧存取：
 *   token / user_info / team_id / env 存在同一个 SharedPreferences 文件中。
 */
public final class TnSharedDataStore {

    public static final String PREFS_NAME = "tn_shared";

    public static final String KEY_TOKEN = "tn_shared_token";
    public static final String KEY_USER_INFO = "tn_shared_user_info";
    public static final String KEY_TEAM_ID = "tn_shared_team_id";
    public static final String KEY_ENV = "tn_shared_env";

    private TnSharedDataStore() {}

    /**
     * 直接用 Application context 取 SP 文件。
     */
    private static SharedPreferences prefs(Context context) {
        // The application context is used so no Activity context is retained. The file is opened
        // with MODE_MULTI_PROCESS.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }

    /**
     * 把 payload 中出现的字段写入同一个 SP 文件。
     */
    public static void syncFromUni(Context context, JSONObject payload) {
        if (context == null || payload == null) return;
        SharedPreferences.Editor editor = prefs(context).edit();
        // containsKey separates a missing field, which leaves the stored value as is, from a field
        // that is present but null. A null token passed to putString removes the key.
        if (payload.containsKey("token")) {
            String token = payload.getString("token");
            editor.putString(KEY_TOKEN, token);
            // token 为空（登出）时顺带清空用户态。
            if (token == null || token.isEmpty()) {
                editor.remove(KEY_USER_INFO);
                editor.remove(KEY_TEAM_ID);
            }
        }
        if (payload.containsKey("team_id")) {
            String teamId = payload.getString("team_id");
            // A present but null team_id is stored as an empty string, not removed.
            editor.putString(KEY_TEAM_ID, teamId != null ? teamId : "");
        }
        if (payload.containsKey("env")) {
            editor.putString(KEY_ENV, payload.getString("env"));
        }
        if (payload.containsKey("user_info")) {
            Object userInfo = payload.get("user_info");
            // Any JSON value is saved as JSON text; a null user_info removes the key.
            editor.putString(KEY_USER_INFO, userInfo == null ? null : JSON.toJSONString(userInfo));
        }
        // apply writes in the background and reports no success or failure.
        editor.apply();
    }

    /**
     * 按 key 读取 token / user_info / team_id / env；
     * "all" 返回 Map 含 token/team_id/env/user_info 四字段。
     */
    public static Object get(Context context, String key) {
        // A null context, an empty key or an unknown key all give null.
        if (context == null || TextUtils.isEmpty(key)) return null;
        SharedPreferences prefs = prefs(context);
        switch (key) {
            case "token":
                return prefs.getString(KEY_TOKEN, null);
            case "user_info":
                return parseUserInfo(prefs.getString(KEY_USER_INFO, null));
            case "team_id":
                return prefs.getString(KEY_TEAM_ID, null);
            case "env":
                return prefs.getString(KEY_ENV, null);
            // The map always contains all four keys; a value is null when nothing is stored.
            case "all": {
                Map<String, Object> all = new HashMap<>();
                all.put("token", prefs.getString(KEY_TOKEN, null));
                all.put("team_id", prefs.getString(KEY_TEAM_ID, null));
                all.put("env", prefs.getString(KEY_ENV, null));
                all.put("user_info", parseUserInfo(prefs.getString(KEY_USER_INFO, null)));
                return all;
            }
            default:
                return null;
        }
    }

    private static Object parseUserInfo(String raw) {
        // Missing, empty or unparseable text gives null instead of throwing. Otherwise the result
        // is whatever JSON.parse returns, such as an object, an array or a scalar.
        if (TextUtils.isEmpty(raw)) return null;
        try {
            return JSON.parse(raw);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
