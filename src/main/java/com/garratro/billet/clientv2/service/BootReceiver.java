/*
 * Restores NFC and alarm state after the device boots. On a boot broadcast it restarts the NFC
 * service when the stored instant-payment tag is still found; otherwise it clears the stored tag
 * and token. In both cases it re-arms the hourly sync alarm, since alarms do not survive a reboot.
 * Any other action is logged and ignored.
 */
package com.garratro.billet.clientv2.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class BootReceiver extends BroadcastReceiver
{
    /**
     * Enables or disables this receiver in the package manager, a setting that persists across
     * restarts; DONT_KILL_APP keeps the running app alive while the state changes.
     */
    public static void setBootReceiverEnabled(Context context, boolean value)
    {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, value
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        ViewUtils.noopLog("----- BOOR RECEIVER STATE SET: " + value);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        AuditEvent.logEvent("log", "----- BOOT RECEIVER: START");
        if (!"android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
            AuditEvent.logEvent("log", "----- BOOT RECEIVER: INVALID ACTION "
                    + intent.getAction());
            return;
        }

        NfcTag tag = AlarmReceiver.getInstantPaymentTag();
        if (tag != null) {
            AlarmReceiver.setNfcServiceEnabled(true);
            AuditEvent.logEvent("log", "----- BOOT RECEIVER: enable instant payments nfc service");
        } else {
            AlarmReceiver.saveNfcToken(null, null);
            AuditEvent.logEvent("log", "----- BOOT RECEIVER: default tag not found in tags db");
        }

        AuditEvent.logEvent("log", "----- BOOT RECEIVER: END");

        AlarmReceiver.setAlarmEnabled(context, true);
    }
}
