/*
 * Retrofit endpoints for an activation report, sent as a JSON body, and for exchanging a one-key
 * login token, posted as form fields, for a phone number.
 */
package com.bradarex.tingnaoai.http;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface TnComApi {
  @POST("/api/juliang/activate")
  Call<ResponseBody> jlActivate(@Body Map<String,Object> fields);

  // 用一键登录 token 换取手机号
  @FormUrlEncoded
  @POST("/api/v1/phone/exchange")
  Call<ResponseBody> getMobile(@FieldMap Map<String, String> fields);
}
