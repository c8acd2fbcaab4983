/*
 * One static helper that turns a plain string into the Base64 ciphertext the server expects. The
 * key string's UTF-8 bytes are used directly as the AES key, so it must be 16, 24 or 32 bytes
 * long. Any failure is thrown to the caller.
 */
package com.telratra.medicalrecords.common.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a phone number for the server: AES/ECB/PKCS5Padding with the shared key, then Base64
 * without line breaks. Callers URL-encode the result.
 */
public class AESUtil {

    private static final String KEY = "telratra.medical";

    public static String aesEncrypt(String content) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));
        // NO_WRAP is needed because the DEFAULT flag inserts line breaks, which would break the
        // URL parameter the callers build.
        return Base64.encodeToString(cipher.doFinal(content.getBytes("UTF-8")), Base64.NO_WRAP);
    }
}
