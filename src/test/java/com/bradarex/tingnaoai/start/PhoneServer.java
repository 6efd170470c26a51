// The app server's local replacement for the one-key login exchange (/api/v1/phone/exchange), served on loopback by
// okhttp's MockWebServer. It checks the request's signature and timestamp, reads the number the login token carries
// (the one-key login stand-in puts this device's number in it), encrypts it as the app decrypts it and answers
// {code: 200, data: {mobile}}; a bad request gets {code, retMsg}. fail() makes it answer HTTP 500 instead.
package com.bradarex.tingnaoai.start;

import android.util.Base64;

import com.bradarex.tingnaoai.utils.DataProcessUtils;

import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * As a Dispatcher, dispatch is called once for every request the server receives, on
 * MockWebServer's own threads, not the test's.
 */
public final class PhoneServer extends Dispatcher {
    /**
     * The signature on each request is checked against APP_KEY, and the number's AES key and IV
     * come from SECRET, so the app under test must sign and decrypt with the same two values or
     * every exchange fails.
     */
    static final String APP_KEY = "YOUR_SHANYAN_APP_KEY";
    static final String SECRET = "API_SECRET_KEY_PLACEHOLDER";

    private final MockWebServer server = new MockWebServer();
    /**
     * fail() sets this from the test thread while dispatch reads it on a server thread; volatile
     * makes the change seen on the next request.
     */
    private volatile boolean failing;

    public String start() throws Exception {
        server.setDispatcher(this);
        // Port 0 lets the system pick a free port; the returned base URL ends in "/", so the app
        // can append the exchange path to it.
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        return server.url("/").toString();
    }

    public void fail(boolean failing) {
        this.failing = failing;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        // Checked before the path, so while failing every path, including unknown ones, gets 500.
        if (failing) {
            return new MockResponse().setResponseCode(500).setBody("server error");
        }
        if (!"/api/v1/phone/exchange".equals(request.getPath())) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            Map<String, String> form = new HashMap<>();
            for (String pair : request.getBody().readUtf8().split("&")) {
                int eq = pair.indexOf('=');
                // eq > 0 drops pairs with no '=' and pairs with an empty name; a repeated name
                // keeps its last value, since put overwrites.
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            // sign is taken out before the check, so the signature is computed over the other
            // fields only, as the client must have computed it.
            String sign = form.remove("sign");
            if (sign == null || !sign.equals(DataProcessUtils.getSign(form, APP_KEY))) {
                return json(jsonQuietly(401, "签名错误"));
            }
            // abs makes a timestamp from the future count too. Example: a request stamped 6
            // minutes away gives age 360000 ms, which exceeds the 300000 ms limit, so it gets 401.
            // A missing or non-numeric timestamp throws here and ends in the 400 answer below.
            long age = Math.abs(System.currentTimeMillis() - Long.parseLong(form.get("timestamp")));
            if (age > 5 * 60 * 1000L) {
                return json(jsonQuietly(401, "请求已过期"));
            }
            String carried = new String(Base64.decode(form.get("token"), Base64.URL_SAFE), StandardCharsets.UTF_8);
            // A token with no ':' makes indexOf return -1, so substring throws and the catch
            // answers 400.
            String number = carried.substring(0, carried.indexOf(':'));
            String key = DataProcessUtils.md5(SECRET);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The first 16 characters of the MD5 text are the key and the rest are the IV; with a
            // 32-character hex digest, both are 16 bytes, as AES-128 in CBC mode needs.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(key.substring(16).getBytes(StandardCharsets.UTF_8)));
            // NO_WRAP keeps the ciphertext on one line with no newlines inside the JSON string.
            String mobile = Base64.encodeToString(cipher.doFinal(number.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            return json(new JSONObject().put("code", 200).put("data", new JSONObject().put("mobile", mobile)));
        } catch (Exception e) {
            return json(jsonQuietly(400, "token 无效"));
        }
    }

    /**
     * JSONObject.put declares the checked JSONException; it is rethrown unchecked so that both the
     * code inside dispatch's try and the catch branch can build the error body.
     */
    private static JSONObject jsonQuietly(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("retMsg", message);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }
}
