package com.lorrovia.ipg.data.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the card data for the gateway: AES/CBC/PKCS5Padding with the key
 * shared with the gateway and a fresh random IV, sent as Base64 of the IV
 * followed by the cipher text
 */
public class SecureCardData {

    private static final byte[] KEY = {
            0x5a, 0x5D, 0x62, 0x3b, 0x58, 0x66, 0x20, 0x76,
            0x1f, 0x30, 0x1F, 0x51, 0x25, 0x6D, 0x25, 0x13};

    public String encryptData(String text) throws Exception {
        byte[] iv = new byte[16];
        // A fresh IV per call makes equal card data encrypt differently; the IV is not secret and
        // is sent first.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"),
                new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Padding rounds up to whole 16-byte blocks, so 20 bytes of text give 32 and out holds 48.
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        // NO_WRAP keeps the Base64 on one line: 48 bytes give 64 characters.
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
