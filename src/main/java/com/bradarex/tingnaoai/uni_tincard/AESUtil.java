/*
 * Decrypts Base64 text whose first 16 bytes are the IV and whose remainder is AES-CBC ciphertext
 * with PKCS5 padding, using a key derived by SHA-256 from a fixed app key. decryptData only
 * forwards to decrypt, and every failure, key derivation included, is logged and returned as null
 * instead of thrown.
 */
package com.bradarex.tingnaoai.uni_tincard;

import android.util.Base64;

import com.bradarex.tingnaoai.common_sdk.log.TnLogUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
    private static final String TAG = "AESUtil ";

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final int IV_SIZE = 16;

    /**
     * The throwing constructor makes the class static-only; even a reflective instantiation fails.
     */
    private AESUtil() {
        throw new AssertionError("AESUtil不能被实例化");
    }

    private static SecretKeySpec generateKey() {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // SHA-256 always yields 32 bytes, so the key is AES-256 whatever the length of the key
            // string; the key is rebuilt on every decrypt call.
            byte[] keyBytes = sha.digest(APP_KEY.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(keyBytes, ALGORITHM);
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "生成密钥失败: " + e.getMessage());
            throw new RuntimeException("生成密钥失败", e);
        }
    }

    /**
     * 解密数据
     *
     * @param encryptedBase64 加密后的Base64字符串
     * @return 解密后的原始字符串
     */
    public static String decrypt(String encryptedBase64) {
        if (encryptedBase64 == null || encryptedBase64.isEmpty()) {
            TnLogUtil.wDebug(TAG, "解密内容为空");
            return null;
        }
        try {
            SecretKeySpec keySpec = generateKey();
            // Malformed Base64 raises an exception, which is caught below and turned into null.
            byte[] combined = Base64.decode(encryptedBase64, Base64.NO_WRAP);
            // Input shorter than 16 bytes cannot hold the IV.
            if (combined.length < IV_SIZE) {
                TnLogUtil.eDebug(TAG, "加密数据格式错误，长度不足");
                return null;
            }

            byte[] ivBytes = new byte[IV_SIZE];
            byte[] encryptedBytes = new byte[combined.length - IV_SIZE];
            System.arraycopy(combined, 0, ivBytes, 0, IV_SIZE);
            // Bytes 0 to 15 become the IV and the rest the ciphertext; for example, 48 decoded
            // bytes give a 16-byte IV and 32 bytes (two blocks) of ciphertext.
            System.arraycopy(combined, IV_SIZE, encryptedBytes, 0, encryptedBytes.length);

            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

            // A wrong key, a wrong IV or altered ciphertext usually surfaces here as a padding
            // error, which is logged and returned as null.
            byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
            String result = new String(decryptedBytes, StandardCharsets.UTF_8);

            TnLogUtil.debug(TAG, "解密成功，密文长度: " + encryptedBase64.length()
                    + ", 明文长度: " + result.length());
            return result;
        } catch (Exception e) {
            TnLogUtil.eDebug(TAG, "解密失败: " + e.getMessage());
            return null;
        }
    }

    /**
     * Gives the same result as decrypt, including null for empty or undecryptable input.
     */
    public static String decryptData(String encryptedData) {
        return decrypt(encryptedData);
    }
}
