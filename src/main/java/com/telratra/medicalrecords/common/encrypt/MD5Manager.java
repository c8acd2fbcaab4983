/*
 * Turns a string into the lower-case hex text of its MD5 digest. MD5 and UTF-8 are required on
 * every Java platform, so the caught exceptions are rethrown unchecked.
 */
package com.telratra.medicalrecords.common.encrypt;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Manager {

    /**
     * 32 lower-case hex digits of the MD5 of the string's UTF-8 bytes.
     */
    public static String md5Encrypt(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff widens the byte to 0–255, so each byte gives exactly two digits. For
                // example, -1 becomes ff and 10 becomes 0a, so 16 bytes give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
