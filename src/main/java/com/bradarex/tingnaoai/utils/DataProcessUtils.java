/*
 * Signs request parameters with HmacSHA256, hashes text to MD5 and AES-decrypts Base64 text, with
 * both digests turned into text by toHex. Every string is encoded as UTF-8 before it is hashed or
 * used as key material, so the other side must do the same to get matching output.
 */
package com.bradarex.tingnaoai.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 接口数据处理：请求签名、md5、AES 解密。
 */
public final class DataProcessUtils {

    private DataProcessUtils() {
    }

    /**
     * 签名：参数按 key 升序拼成 key1value1key2value2…，以 appKey 做 HmacSHA256，结果为大写十六进制。
     */
    public static String getSign(Map<String, String> params, String appKey) {
        try {
            StringBuilder content = new StringBuilder();
            // The TreeMap copy sorts keys in String order, so {b=2, a=1} signs the text "a1b2". A
            // null key throws inside the try and surfaces as IllegalStateException, while a null
            // value is appended as "null".
            for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
                content.append(entry.getKey()).append(entry.getValue());
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(appKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return toHex(mac.doFinal(content.toString().getBytes(StandardCharsets.UTF_8))).toUpperCase();
        } catch (Exception e) {
            throw new IllegalStateException("sign failed", e);
        }
    }

    /** 32 位小写 md5。 */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("md5 failed", e);
        }
    }

    /** AES/CBC/PKCS5Padding 解密 Base64 密文。 */
    public static String decrypt(String encrypted, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Key and IV are the raw UTF-8 bytes of the strings, so the key must be 16, 24 or 32 bytes
        // and the IV 16 bytes or init throws; a wrong key or bad padding fails in doFinal.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
        return new String(cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte yields its high nibble then its low nibble as lowercase digits, and the &
            // 0xF masks drop sign extension, so byte -1 becomes "ff" and the output is always
            // twice the input length.
            hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return hex.toString();
    }
}
