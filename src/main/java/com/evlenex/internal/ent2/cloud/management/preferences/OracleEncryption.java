/*
 * Keeps one AES key in a static field that the constructor loads from its preferences file, or
 * creates and stores there on first use. The static encode and decode both read that field, so a
 * constructor call must come before either is used, and each later construction reloads it. encode
 * writes the IV followed by the ciphertext and tag, and decode splits them at the same 12-byte
 * boundary.
 */
package com.evlenex.internal.ent2.cloud.management.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts preference values with AES-GCM. The key is made once per install and kept in a private
 * preferences file of its own; each value carries its own random IV, and the result is Base64 text.
 */
public class OracleEncryption {

    private static final String TAG = "OracleEncryption";
    /**
     * Preferences file that holds only the Base64 key text under KEY_NAME.
     */
    private static final String KEY_PREFERENCES = "OracleEncryption";
    private static final String KEY_NAME = "key";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * GCM nonce length in bytes; every encoded value starts with these bytes, and decode relies on
     * this fixed offset.
     */
    private static final int IV_LENGTH = 12;
    /**
     * doFinal appends a 16-byte authentication tag, so the ciphertext is always 16 bytes longer
     * than the UTF-8 input.
     */
    private static final int TAG_LENGTH_BITS = 128;

    /**
     * Static, so the key is shared by every instance and by both static methods.
     */
    private static SecretKey key;

    public OracleEncryption(Context context) {
        SharedPreferences keyPrefs = context.getSharedPreferences(KEY_PREFERENCES, Context.MODE_PRIVATE);
        String storedKey = keyPrefs.getString(KEY_NAME, null);
        try {
            // Only on first run does the file lack the key, so a 256-bit key is made and stored
            // once.
            if (storedKey == null) {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                generator.init(256);
                storedKey = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
                // commit writes synchronously, so the key is on disk before any value is encrypted
                // with it.
                keyPrefs.edit().putString(KEY_NAME, storedKey).commit();
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to make the preferences key", e);
        }
        // The stored text is decoded on every path, including straight after generation.
        key = new SecretKeySpec(Base64.decode(storedKey, Base64.NO_WRAP), "AES");
    }

    public static String encode(String value) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // For "abc": 3 plaintext bytes plus the 16-byte tag give 19, plus the 12-byte IV give
            // 31, which Base64 turns into 44 characters.
            byte[] data = ByteBuffer.allocate(IV_LENGTH + encrypted.length).put(iv).put(encrypted).array();
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Failed to encrypt value", e);
        }
    }

    /**
     * Returns null for a value that encode did not make with this install's key.
     */
    public static String decode(String encodedValue) {
        try {
            // Malformed Base64 raises IllegalArgumentException, which the catch below turns into
            // null.
            byte[] data = Base64.decode(encodedValue, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            // Input shorter than the IV, a changed value or a value made under another key fails
            // here or in the spec above, and is logged and returned as null.
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Failed to decrypt value", e);
            return null;
        }
    }
}
