package com.zalvitro.androidreader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the app's stored data with AES. The key is derived with PBKDF2 from a random secret
 * and salt made once per install and kept in the "crypto" SharedPreferences. The output is the IV
 * followed by the ciphertext, in Base64.
 */
public class Crypto {

    /**
     * CBC needs a fresh random IV for each message. It is stored in front of the ciphertext, and
     * decrypt reads it from the first 16 bytes.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final int ITERATIONS = 10000;
    private static final int KEY_BITS = 256;
    private static final int IV_BYTES = 16;
    private static final int SECRET_BYTES = 32;
    private static final int SALT_BYTES = 16;

    private final SharedPreferences prefs;
    private final SecureRandom random = new SecureRandom();
    /**
     * The key is cached after the first derivation, because 10000 PBKDF2 rounds are too slow to
     * repeat on every call.
     */
    private SecretKey key;

    public Crypto(Context context) {
        this.prefs = context.getSharedPreferences("crypto", Context.MODE_PRIVATE);
    }

    public String encrypt(String plainText) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] iv = new byte[IV_BYTES];
        random.nextBytes(iv);

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        // The layout is the IV, then the ciphertext. A 5-byte text pads to one 16-byte block, so
        // out is 32 bytes, which is 44 Base64 characters.
        byte[] out = new byte[iv.length + cipherText.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(cipherText, 0, out, iv.length, cipherText.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /** Text that is not Base64 or not our ciphertext throws BadPaddingException or IllegalBlockSizeException. */
    public String decrypt(String encrypted) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] data;
        try {
            data = Base64.decode(encrypted, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            // Bad Base64 is rethrown as BadPaddingException, so callers handle bad input as one
            // kind of failure.
            throw new BadPaddingException("Not Base64: " + e.getMessage());
        }
        if (data.length < IV_BYTES) {
            throw new IllegalBlockSizeException("Too short to hold an IV: " + data.length + " bytes");
        }

        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The first 16 bytes are the IV, and the rest is the ciphertext.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(Arrays.copyOf(data, IV_BYTES)));
        byte[] plainText = cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
        return new String(plainText, StandardCharsets.UTF_8);
    }

    /** Derives the key on first use. */
    private synchronized SecretKey getKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (key == null) {
            // The Base64 text of the secret (44 characters for 32 bytes) is the PBKDF2 password,
            // not the raw bytes.
            char[] secret = getOrCreate("secret", SECRET_BYTES).toCharArray();
            // The salt is stored as Base64 and decoded back to its 16 raw bytes.
            byte[] salt = Base64.decode(getOrCreate("salt", SALT_BYTES), Base64.DEFAULT);

            PBEKeySpec spec = new PBEKeySpec(secret, salt, ITERATIONS, KEY_BITS);
            try {
                byte[] keyBytes = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded();
                key = new SecretKeySpec(keyBytes, "AES");
            } finally {
                // The spec's copy of the password is cleared even when derivation throws.
                spec.clearPassword();
            }
        }
        return key;
    }

    /** The stored Base64 value of name, made from random bytes and saved the first time. */
    private String getOrCreate(String name, int length) {
        String value = prefs.getString(name, null);
        if (value == null) {
            byte[] bytes = new byte[length];
            random.nextBytes(bytes);
            value = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // Written at once: data encrypted with a key whose secret was lost can never be read.
            prefs.edit().putString(name, value).commit();
        }
        return value;
    }
}
