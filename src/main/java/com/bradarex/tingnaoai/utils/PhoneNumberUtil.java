/*
 * Trades a one-key login token for a phone number. It builds the token, appId and timestamp, signs
 * them with DataProcessUtils.getSign and posts them through TnComApi.getMobile. On success it
 * AES-decrypts the returned mobile field, and every failure path reports through onError.
 */
package com.bradarex.tingnaoai.utils;

import com.bradarex.tingnaoai.common_sdk.net.ApiService;
import com.bradarex.tingnaoai.http.TnComApi;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 一键登录 token 换手机号：签名后请求 /api/v1/phone/exchange，成功时解密返回的号码。
 */
public final class PhoneNumberUtil {

    private static final String APP_ID = "YOUR_SHANYAN_APP_ID";
    private static final String APP_KEY = "YOUR_SHANYAN_APP_KEY";

    public interface PhoneNumberCallback {
        void onSuccess(String phoneNumber);

        void onError(String error);
    }

    private PhoneNumberUtil() {
    }

    public static void getPhoneNumber(String token, PhoneNumberCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("token", token);
        params.put("appId", APP_ID);
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        // The signature covers only the three entries above, because sign is added after getSign
        // returns.
        params.put("sign", DataProcessUtils.getSign(params, APP_KEY));
        ApiService.getApiService(TnComApi.class).getMobile(params).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    JSONObject json = new JSONObject(response.body().string());
                    // A reply whose code is not 200 reports retMsg. A missing body or malformed
                    // JSON throws and ends in the catch below.
                    if (json.optInt("code") != 200) {
                        callback.onError(json.optString("retMsg"));
                        return;
                    }
                    // The MD5 hex text is 32 characters: the first 16 become the AES key and the
                    // last 16 the IV, both as UTF-8 bytes.
                    String key = DataProcessUtils.md5("API_SECRET_KEY_PLACEHOLDER");
                    callback.onSuccess(DataProcessUtils.decrypt(json.getJSONObject("data").optString("mobile"),
                            key.substring(0, 16), key.substring(16)));
                } catch (Exception e) {
                    // String.valueOf turns a null message into the text "null", so onError never
                    // receives null.
                    callback.onError(String.valueOf(e.getMessage()));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                callback.onError(String.valueOf(t.getMessage()));
            }
        });
    }
}
