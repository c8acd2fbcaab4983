/*
 * Encrypts or decrypts a whole file as a stream through one Cipher. The result is written to
 * <outPath>.aes and moved into place only when every step succeeds. Encryption draws a fresh IV
 * and writes it ahead of the ciphertext. Decryption reads those first 16 bytes back before
 * initialising the cipher, so both directions must use the same passphrase and this layout. Errors
 * are logged and reported as false instead of being thrown.
 */
package com.telratra.medicalrecords.common.helper;

import com.telratra.medicalrecords.common.manager.LogManager;
import com.telratra.medicalrecords.common.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文件的 AES 加解密（PDF 下载后加密保存）。
 * 密钥为口令 UTF-8 字节的 MD5（128 位），AES/CBC/PKCS5Padding；加密文件的前 16 字节是随机 IV，后面是密文
 */
public class AESHelper {
    private static final String TAG = "AESHelper";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * 加密或解密文件。inPath 与 outPath 可以相同：先写临时文件，成功后再替换 outPath
     *
     * @param mode    Cipher.ENCRYPT_MODE(1) 或 Cipher.DECRYPT_MODE(2)
     * @param key     口令
     * @return 成功返回 true；失败时 outPath 保持原样
     */
    public boolean AESCipher(int mode, String inPath, String outPath, String key) {
        File outFile = new File(outPath);
        // The temp file sits next to the output, so when inPath equals outPath the original is
        // still read unchanged while the result is written.
        File tmpFile = new File(outPath + ".aes");
        InputStream in = null;
        OutputStream out = null;
        boolean ok = false;
        try {
            in = new FileInputStream(inPath);
            out = new FileOutputStream(tmpFile);
            byte[] iv = new byte[IV_LENGTH];
            if (mode == Cipher.ENCRYPT_MODE) {
                new SecureRandom().nextBytes(iv);
                out.write(iv);
            } else if (readFully(in, iv) != IV_LENGTH) {
                throw new IOException("file too short : " + inPath);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // MD5 always yields 16 bytes, so a passphrase of any length gives a valid AES-128 key.
            byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // update can hold bytes back until a full 16-byte block is ready, and then returns
                // null or an empty array, hence the null check.
                byte[] part = cipher.update(buffer, 0, len);
                if (part != null) {
                    out.write(part);
                }
            }
            // 最后一块（含填充）；解密时填充不对（口令错或文件不是密文）会抛异常
            out.write(cipher.doFinal());
            // The stream is closed before ok is set, so an error while closing counts as failure.
            // Setting out to null keeps the finally block from closing it again.
            out.close();
            out = null;
            ok = true;
        } catch (IOException | GeneralSecurityException e) {
            LogManager.e(TAG, "AESCipher mode " + mode + " failed : " + inPath, e);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        if (ok) {
            // The old output is deleted first so renameTo does not run into an existing file. ok
            // then also reflects whether the rename worked.
            outFile.delete();
            ok = tmpFile.renameTo(outFile);
        }
        // Any failure, including a failed rename, removes the temp file.
        if (!ok) {
            tmpFile.delete();
        }
        return ok;
    }

    /**
     * read may fill only part of the buffer, so this loops until the buffer is full. It returns
     * less than buffer.length only at the end of the stream.
     */
    private int readFully(InputStream in, byte[] buffer) throws IOException {
        int total = 0;
        while (total < buffer.length) {
            int len = in.read(buffer, total, buffer.length - total);
            if (len == -1) {
                break;
            }
            total += len;
        }
        return total;
    }
}
