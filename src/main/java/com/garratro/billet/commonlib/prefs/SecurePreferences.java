/*
 * Static facade over one private SharedPreferences file, reached through a lazily built singleton;
 * setContext must be called before the first accessor, or the constructor throws. The typed put
 * and get methods pass straight to private readers and writers: readers return false, 0, 0L or ""
 * for absent keys, and writers use apply(). On API 23+ the packet password is AES/GCM-encrypted
 * with a key held in the Android keystore and stored as Base64 of [IV length][IV][ciphertext+tag];
 * without such a key only its UTF-8 bytes are Base64-encoded. matchesInternalName accepts a name
 * if a key built from it decrypts a stored test entry, then remembers that name.
 */
package com.garratro.billet.commonlib.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;

import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SecurePreferences {
    public static final String KEY_MAIN_PREFS = "prefs_main";

    public static final String KEY_PACKET_PASSWORD = "internal_packet_password";
    private static final String KEY_PACKET_INTERNAL_NAME = "packet_internal_name";
    public static final String KEY_INSTANCE_ID = "internal_instance_id";
    /**
     * Held weakly, so get() returns null once the Context has been collected.
     */
    private static WeakReference<Context> contextRef = null;
    /**
     * Built by the first getInstance call and shared by every static accessor.
     */
    private static SecurePreferences instance = null;
    private SharedPreferences prefs = null;

    private SecurePreferences() {
        // This check runs only when the singleton is first built, so setContext has to come before
        // the first getInstance call.
        if (contextRef == null) {
            throw new RuntimeException(this.getClass().getName() + " must be initialized with init()");
        }
    }

    private void writeInt(String key, int value) {
        // apply() updates the in-memory map at once and writes to disk in the background, so a
        // read right after a put already sees the new value.
        getPrefs().edit().putInt(key, value).apply();
    }

    private void writeLong(String key, long value) {
        getPrefs().edit().putLong(key, value).apply();
    }

    private void writeString(String key, String value) {
        getPrefs().edit().putString(key, value).apply();
    }

    private Context getContext() {
        return contextRef.get();
    }

    private boolean readBoolean(String key) {
        SharedPreferences pre = getPrefs();
        return pre.getBoolean(key, false);
    }

    public static SecurePreferences getInstance() {
        if (instance == null) {
            instance = new SecurePreferences();
        }
        return instance;
    }

    private int readInt(String key) {
        SharedPreferences pre = getPrefs();
        return pre.getInt(key, 0);
    }

    // Loads the AES key from the Android keystore, generating it on first use; null on failure
    private static SecretKey getOrCreateKey() {
        // Lookup and generation use the same alias, so a key generated once is found on later
        // calls.
        String keyAlias = "com.garratro.billet.commonlib.key";
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // getEntry returns null when no key exists under the alias, which falls through to
            // generation below; load errors are logged and fall through the same way.
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(keyAlias, null);
            if (entry != null) {
                return entry.getSecretKey();
            }
        } catch (CertificateException | IOException | NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
            ViewUtils.logError(e);
        }

        try {
            // KeyGenParameterSpec needs API 23, which is why both callers check
            // Build.VERSION_CODES.M first.
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key is limited to GCM without padding and, by default, requires randomized
            // encryption, so encryption must let the cipher pick the IV.
            keyGenerator.init(new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            ViewUtils.logError(e);
            return null;
        }
    }

    private long readLong(String key) {
        SharedPreferences pre = getPrefs();
        return pre.getLong(key, 0L);
    }

    private SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = getContext().getSharedPreferences(KEY_MAIN_PREFS, Context.MODE_PRIVATE);
        }
        return prefs;
    }

    private String readString(String key) {
        SharedPreferences pre = getPrefs();
        return pre.getString(key, "");
    }

    public static boolean getBoolean2(String key) {
        return getInstance().readBoolean(key);
    }

    public static int getInt2(String key) {
        return getInstance().readInt(key);
    }

    public static long getLong2(String key) {
        return getInstance().readLong(key);
    }

    public static String getString2(String key) {
        return getInstance().readString(key);
    }

    public static void setContext(WeakReference<Context> context) {
        SecurePreferences.contextRef = context;
    }

    // Repeats the password until it fills 16 bytes and uses the first 16 as an AES key
    public static byte[] toKeyBytes(String password) {
        // TextUtils.isEmpty also treats null as empty, so both null and "" throw.
        if (TextUtils.isEmpty(password))
            throw new RuntimeException("Empty password cannot be set.");

        StringBuilder passwordBuilder = new StringBuilder(password);
        // Example: "abc" grows to 3, 6, 9, 12, 15, then 18 characters, and the first 16 bytes
        // "abcabcabcabcabca" are kept; a password of 16 or more characters is simply cut.
        while (passwordBuilder.length() < 16) {
            passwordBuilder.append(password);
        }
        // getBytes uses the platform default charset, and the cut is counted in bytes, not
        // characters.
        return Arrays.copyOfRange(passwordBuilder.toString().getBytes(), 0, 16);
    }

    public static void putInt2(String key, int value) {
        getInstance().writeInt(key, value);
    }

    public static void putLong2(String key, long value) {
        getInstance().writeLong(key, value);
    }

    public static void putString2(String key, String value) {
        getInstance().writeString(key, value);
    }

    public static void putBoolean2(String key, boolean value) {
        getInstance().writeBoolean(key, value);
    }

    private void writeBoolean(String key, boolean value) {
        getPrefs().edit().putBoolean(key, value).apply();
    }

    /**
     * Once a name has been accepted and stored, only that exact name matches. Before that, a name
     * is accepted only if the key derived from it decrypts the stored test entry to the expected
     * text.
     */
    public boolean matchesInternalName(String name) {
        if (!TextUtils.isEmpty(readString(KEY_PACKET_INTERNAL_NAME))) {
            try {
                // A null name or a stored value that is not valid Base64 ends in the catch and
                // counts as no match.
                return name.equals(new String(Base64.decode(readString(KEY_PACKET_INTERNAL_NAME), Base64.NO_WRAP), StandardCharsets.UTF_8));
            } catch (Exception e) {
                ViewUtils.logError(e);
                return false;
            }
        }
        String test;
        try {
            // toKeyBytes throws for an empty name. readEncryptedString gives "" when the test
            // entry is missing and null when decryption fails; neither equals the expected text.
            test = readEncryptedString("internal_cypher_test_do_not_use_this_name_ever", toKeyBytes(name));
        } catch (RuntimeException e) {
            ViewUtils.logError(e);
            return false;
        }
        if (!"Keep secret".equals(test)) {
            return false;
        }
        // Storing the accepted name means later calls skip decryption and use the direct
        // comparison above.
        setPacketInternalName(name);
        return true;
    }

    // Input layout: [iv length (1 byte)][iv][ciphertext with GCM tag]
    public byte[] decrypt(byte[] dataWithIvAndTag, byte[] key) {
        // Layout as in packCiphertext: the first byte is the IV length, then the IV, and the rest
        // is ciphertext ending in the 128-bit (16-byte) tag. A wrong key or altered data fails the
        // tag check in doFinal with AEADBadTagException, a kind of BadPaddingException.
        try {
            ByteBuffer buffer = ByteBuffer.wrap(dataWithIvAndTag);
            byte[] iv = new byte[buffer.get()];
            buffer.get(iv);
            byte[] ciphertext = new byte[buffer.remaining()];
            buffer.get(ciphertext);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(ciphertext);
        } catch (InvalidKeyException | InvalidAlgorithmParameterException | NoSuchPaddingException |
                 NoSuchAlgorithmException | IllegalStateException | BadPaddingException |
                 IllegalBlockSizeException | IllegalArgumentException e) {
            ViewUtils.logError(e);
            // Each caught failure is rethrown as one unchecked type, which readEncryptedString and
            // matchesInternalName catch.
            throw new RuntimeException("Decryption failed", e);
        }
    }

    public String getInstanceId() {
        String uuid = getString2(KEY_INSTANCE_ID);
        if (TextUtils.isEmpty(uuid)) {
            // Generated only when nothing is stored yet; later calls return the persisted value.
            uuid = UUID.randomUUID().toString();
            SecurePreferences.putString2(KEY_INSTANCE_ID, uuid);
        }
        return uuid;
    }

    public String getPacketPassword() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The keystore path runs only on API 23+ and only when a key could be loaded or
            // created; otherwise control falls to the Base64 path below.
            SecretKey secretKey = getOrCreateKey();
            if (secretKey != null) {
                String encrypted = getString2(KEY_PACKET_PASSWORD);
                if (TextUtils.isEmpty(encrypted)) {
                    return null;
                }
                try {
                    // Same parsing as decrypt, but with the keystore key instead of raw key bytes.
                    ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(encrypted, Base64.NO_WRAP));
                    byte[] iv = new byte[buffer.get()];
                    buffer.get(iv);
                    byte[] ciphertext = new byte[buffer.remaining()];
                    buffer.get(ciphertext);
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, iv));
                    return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
                } catch (RuntimeException | BadPaddingException | IllegalBlockSizeException |
                         NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException |
                         InvalidKeyException e) {
                    ViewUtils.logError(e);
                    // Any decode or decryption failure yields null, the same result as having no
                    // stored password.
                    return null;
                }
            }
        }
        // Without a keystore key the password is stored Base64-encoded only
        String storedPlainText = getString2(KEY_PACKET_PASSWORD);
        if (TextUtils.isEmpty(storedPlainText)) {
            return null;
        }
        try {
            return new String(Base64.decode(storedPlainText, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            ViewUtils.logError(e);
            AuditEvent.logException(e);
            return null;
        }
    }

    public String readEncryptedString(String key, byte[] keyBytes) {
        // Three outcomes: "" for a missing entry, null when decryption fails, otherwise the UTF-8
        // text.
        String data = getString2(key);
        byte[] initialTestDecoded;
        if (TextUtils.isEmpty(data)) {
            return "";
        } else {
            try {
                initialTestDecoded = decrypt(Base64.decode(data, Base64.NO_WRAP), keyBytes);
            } catch (RuntimeException e) {
                ViewUtils.logError(e);
                return null;
            }
            return new String(initialTestDecoded, StandardCharsets.UTF_8);
        }
    }

    public byte[] packCiphertext(byte[] ciphertext, byte[] iv) {
        // Example: a 12-byte IV and a 20-byte ciphertext give 33 bytes with 12 in the first byte.
        // The IV must be at most 127 bytes so the length byte reads back as a positive count.
        ByteBuffer buffer = ByteBuffer.allocate(1 + iv.length + ciphertext.length);
        buffer.put((byte) iv.length);
        buffer.put(iv);
        buffer.put(ciphertext);
        return buffer.array();
    }

    public void setPacketPassword(String packetPassword) {
        String newValue;
        if (TextUtils.isEmpty(packetPassword)) {
            // An empty string is stored instead of removing the key, and getPacketPassword treats
            // it as no password.
            newValue = "";
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SecretKey tentativeKey = getOrCreateKey();
                if (tentativeKey != null) {
                    try {
                        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                        // No IV is passed, so the cipher makes a fresh one on each call, and getIV
                        // returns it for storage.
                        cipher.init(Cipher.ENCRYPT_MODE, tentativeKey);
                        byte[] iv = cipher.getIV();
                        byte[] cipherText = cipher.doFinal(packetPassword.getBytes(StandardCharsets.UTF_8));
                        byte[] totalBuffer = packCiphertext(cipherText, iv);
                        if (totalBuffer.length > 0)
                            putString2(KEY_PACKET_PASSWORD, Base64.encodeToString(totalBuffer, Base64.NO_WRAP));
                    } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException |
                             BadPaddingException | IllegalBlockSizeException e) {
                        ViewUtils.logError(e);
                    }
                    // Returning here skips the Base64 fallback: with a key present, a failed
                    // encryption is only logged and the stored value stays as it was.
                    return;
                }
            }
            // Reached below API 23 or when no keystore key could be obtained.
            newValue = Base64.encodeToString(packetPassword.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }
        putString2(KEY_PACKET_PASSWORD, newValue);
    }

    public void setPacketInternalName(String internalName) {
        // matchesInternalName decodes this Base64 form before comparing.
        writeString(KEY_PACKET_INTERNAL_NAME, Base64.encodeToString(internalName.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    public String getPassword() {
        return getPacketPassword();
    }

    /**
     * The unsuffixed static accessors forward to the variants ending in 2 and behave the same.
     */
    public static boolean getBoolean(String key) {
        return getBoolean2(key);
    }

    public static int getInt(String key) {
        return getInt2(key);
    }

    public static long getLong(String key) {
        return getLong2(key);
    }

    public static String getString(String key) {
        return getString2(key);
    }

    public static void putBoolean(String key, boolean value) {
        putBoolean2(key, value);
    }

    public static void putLong(String key, long value) {
        putLong2(key, value);
    }

    public static void putString(String key, String value) {
        putString2(key, value);
    }
}
