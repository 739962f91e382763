/*
 * Decides whether a screen lock is set: from API 23 via KeyguardManager.isDeviceSecure, otherwise
 * if either the legacy pattern-lock setting or the keyguard's secure flag is true.
 */
package com.garratro.billet.clientv2.devicesecurity;

import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class ScreenLockUtils {

    public static boolean isScreenLockSet(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return isDeviceSecureKeyguard(context);
        }

        return isPatternLockEnabled(context) || isKeyguardSecure(context);
    }

    /**
     * isDeviceSecure exists only from API 23, so this is reached only behind the version check in
     * isScreenLockSet.
     */
    private static boolean isDeviceSecureKeyguard(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isDeviceSecure();
    }

    private static boolean isKeyguardSecure(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardSecure();
    }

    private static boolean isPatternLockEnabled(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        try {
            int isLock = Settings.Secure.getInt(contentResolver, Settings.Secure.LOCK_PATTERN_ENABLED);
            // Only the value 1 counts as enabled.
            return isLock == 1;
        } catch (Settings.SettingNotFoundException ignored) {
            return false;
        }
    }
}
