/*
 * encrypt and decrypt are inverses for the same key: decrypt splits off the first 16 bytes, which
 * encrypt wrote as the IV.
 */
package com.lornelin.kdrama.utilities;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256 (CBC, PKCS5 padding) for the cache files. The key is the 32-character text from
 * AppUtils.buildCacheKey. A random IV is put before the cipher text, and the whole is Base64
 * text on one line.
 */
public final class StringCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encrypt(String text, String key) throws Exception {
        byte[] iv = new byte[16];
        // A fresh IV on each call means the same text encrypts to different output each time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
        // The layout is 16 IV bytes, then the padded cipher text. For example, 5 bytes of text pad
        // to 16, which gives 32 bytes and 44 Base64 characters.
        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String text, String key) throws Exception {
        byte[] in = Base64.decode(text, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The input must decode to more than 16 bytes, and the key must give 16, 24 or 32 UTF-8
        // bytes, or decryption throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
    }
}
