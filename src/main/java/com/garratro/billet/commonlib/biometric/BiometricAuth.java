/*
 * Static helpers for biometric unlock. isAvailable asks androidx BiometricManager whether the
 * device can authenticate, and a marker kept in SecurePreferences under "bioPassword" records
 * whether the user turned the feature on. createCipher generates an Android Keystore AES key that
 * needs user authentication and returns an encrypting cipher bound to it. The enable, disable,
 * isEnabled and isEnrolled methods only set, clear or read that marker, and reset clears the
 * marker and then deletes the keystore entry.
 */
package com.garratro.billet.commonlib.biometric;

import android.annotation.SuppressLint;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;

import androidx.biometric.BiometricManager;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.StringIds;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class BiometricAuth {
    /**
     * Alias of the keystore entry that reset deletes; createCipher spells out the same text as a
     * literal when it generates the key.
     */
    private static final String KEY_ALIAS = "com.garratro.billet.commonlib_bioKey";

    /**
     * Returns true only on API 23 or higher and only when canAuthenticate returns
     * BIOMETRIC_SUCCESS; every other result, and a SecurityException, gives false.
     */
    public static boolean isAvailable() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                BiometricManager bmr = BiometricManager.from(App.getContext());
                if (bmr.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS)
                    return true;
            } catch (SecurityException e) {
                return false;
            }
        }
        return false;
    }

    public static boolean hasBioPassword() {
        // The feature counts as on whenever the stored marker is non-empty; a missing or cleared
        // entry reads as off.
        return !TextUtils.isEmpty(SecurePreferences.getString2("bioPassword"));
    }

    public static void storeBioPassword() {
        // The value is never read back; only its being non-empty matters to hasBioPassword.
        SecurePreferences.putString2("bioPassword", "x");
    }

    public static void clearBioPassword() {
        SecurePreferences.putString2("bioPassword", "");
    }

    /**
     * Below API 23 it throws a BiometricException with a localized message; provider, parameter
     * and cipher failures are logged and rethrown wrapped in a BiometricException.
     */
    @SuppressLint("InlinedApi")
    public static Cipher createCipher() throws BiometricException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new BiometricException(App.getContext().getString(StringIds.biometricNotSupported));
        }

        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            ViewUtils.logError(e);
            throw new BiometricException(e);
        }

        // Requiring user authentication with no validity period means the key's operations work
        // only after the user authenticates through a prompt that carries this cipher as its
        // crypto object.
        KeyGenParameterSpec keyGenParams = new KeyGenParameterSpec.Builder("com.garratro.billet.commonlib_bioKey",
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .build();

        try {
            keyGenerator.init(keyGenParams);
        } catch (InvalidAlgorithmParameterException e) {
            ViewUtils.logError(e);
            throw new BiometricException(e);
        }

        SecretKey key;
        // A new key is generated under the alias on every call.
        key = keyGenerator.generateKey();

        // Builds "AES/CBC/PKCS7Padding", which must match the block mode and padding fixed in the
        // key spec, or init rejects the key.
        String transformation = String.format("%1$s/%2$s/%3$s",
                KeyProperties.KEY_ALGORITHM_AES,
                KeyProperties.BLOCK_MODE_CBC,
                KeyProperties.ENCRYPTION_PADDING_PKCS7);

        Cipher cipher;
        try {
            cipher = Cipher.getInstance(transformation);
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            ViewUtils.logError(e);
            throw new BiometricException(e);
        }
        return cipher;
    }

    // The app's biometric setting: the marker above, under the names its callers use.

    public static void enable() {
        storeBioPassword();
    }

    public static void enableBiometric() {
        storeBioPassword();
    }

    public static void disable() {
        clearBioPassword();
    }

    public static void disableBiometric() {
        clearBioPassword();
    }

    public static boolean isEnabled() {
        return hasBioPassword();
    }

    /** Whether the user enrolled fingerprint unlock in this app (at PIN set-up or in settings). */
    public static boolean isEnrolled() {
        return hasBioPassword();
    }

    /**
     * Forgets the biometric setting and deletes the key createCipher made, as on logout.
     */
    public static void reset() {
        clearBioPassword();
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded, with a null parameter, before its entries can be
            // deleted.
            keyStore.load(null);
            keyStore.deleteEntry(KEY_ALIAS);
        } catch (GeneralSecurityException | IOException e) {
            // Failures are only logged; the marker is already cleared, so isEnabled reports false
            // even if the key remains.
            ViewUtils.logError(e);
        }
    }
}
