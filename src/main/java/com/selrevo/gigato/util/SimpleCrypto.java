package com.selrevo.gigato.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with a 16-character key, used by StoredValues for its encrypted entries.
 * <p>
 * Encryption is deterministic (ECB): the same key and text always give the same result, because
 * StoredValues looks entries up by their encrypted key name. The result is URL-safe Base64
 * without padding or line breaks, so it can serve as a SharedPreferences key.
 * <p>
 * Failures are thrown as IllegalStateException (or IllegalArgumentException for text that is not
 * Base64); StoredValues catches them where a default can be returned.
 */
public class SimpleCrypto {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final int BASE64_FLAGS = Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING;

    /**
     * Null for null text.
     */
    public static String encrypt(String key, String clearText) {
        if (clearText == null) {
            return null;
        }
        byte[] encrypted = run(Cipher.ENCRYPT_MODE, key, clearText.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, BASE64_FLAGS);
    }

    /**
     * Null for null text. Text not made by encrypt with the same key throws.
     */
    public static String decrypt(String key, String encryptedText) {
        if (encryptedText == null) {
            return null;
        }
        byte[] decrypted = run(Cipher.DECRYPT_MODE, key, Base64.decode(encryptedText, BASE64_FLAGS));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, String key, byte[] input) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES " + (mode == Cipher.ENCRYPT_MODE ? "encryption" : "decryption")
                    + " failed", e);
        }
    }
}
