/*
 * Retrofit endpoints that post form-encoded field maps to the mobile validate and mobile query
 * paths; each call returns the raw response body for the caller to parse.
 */
package com.bradarex.tingnaoai.http;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface AuthenticationRequestApi {

  @FormUrlEncoded
  @POST("/open/flashsdk/mobile-validate")
  Call<ResponseBody> authentication(@FieldMap Map<String, String> fields);

  @FormUrlEncoded
  @POST("/open/flashsdk/mobile-query")
  Call<ResponseBody> getMobile(@FieldMap Map<String, String> fields);
}
