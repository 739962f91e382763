/*
 * Keeps account, tag and instant-payment token data fresh in the background and raises
 * notifications from that data. An hourly inexact alarm delivers to this receiver, which starts a
 * thread that syncs accounts, then tags, then the QR token for the stored instant-payment tag.
 * Each sync sends an asynchronous request and polls the shared loadStatus until its callback sets
 * it or the wait runs out. A successful account sync is followed by a limit check, and a
 * successful tag sync by a blocked-card check. Static helpers, also used by BootReceiver, store or
 * clear the instant-payment tag and token and switch the NFC service on or off.
 */
package com.garratro.billet.clientv2.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import bg.dskmobile.citybydsk.R;

import bpc.billet.transport.bpclibrary.nfclibrary.NfcService;
import bpc.billet.transport.bpclibrary.nfclibrary.NfcServiceProvider;

import com.garratro.billet.clientv2.AccountsFragment;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountLimit;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * Result of the request in flight: 0 while waiting, 1 on success, -1 on failure. Callbacks
     * write it under the lock, but the sync methods poll it without locking, so it is volatile to
     * make those writes visible to the polling thread.
     */
    private volatile int loadStatus;

    /**
     * Number of the request being waited on. A callback writes loadStatus only while its request
     * is still the current one. Guarded by this.
     */
    private int loadRequest;

    /**
     * Schedules or cancels the hourly sync. The first delivery comes about an hour after the call
     * and then about hourly, measured in time since boot and waking the device. Cancelling matches
     * the scheduled alarm because the PendingIntent is rebuilt from the same class, action and
     * request code 0.
     */
    public static void setAlarmEnabled(Context context, boolean value)
    {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.garratro.billet.clientv2.alarm");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        if (value) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                    + 3600000L, 3600000L, pendingIntent);
        } else {
            alarmManager.cancel(pendingIntent);
        }
        ViewUtils.noopLog("----- ALARM RECEIVER ENABLED: " + value);
    }

    /**
     * Makes tag the instant-payment card, or clears it when tag is null. A non-null tag needs a
     * non-empty token, else IllegalArgumentException; a null tag accepts any token, as in
     * saveNfcToken(null, null). When setting, the id and token are stored before the token goes to
     * the HCE library. When clearing, id 0 and an empty token are stored and nothing is sent. In
     * both cases the NFC service is then reset and enabled or disabled to match.
     */
    public static void saveNfcToken(NfcTag tag, String bilet)
    {
        if (tag != null && TextUtils.isEmpty(bilet)) {
            throw new IllegalArgumentException("Empty token for non null tag.");
        }
        boolean enable;
        if (tag != null) {
            SecurePreferences.putLong2("nfcIPCardId", tag.getId());
            SecurePreferences.putString2("nfcIPLastQr", bilet);
            sendTokenToHce(bilet);
            enable = true;
        } else {
            SecurePreferences.putLong2("nfcIPCardId", 0L);
            SecurePreferences.putString2("nfcIPLastQr", "");
            enable = false;
        }
        setNfcServiceEnabled(enable);
    }

    public static NfcTag getInstantPaymentTag()
    {
        long id = SecurePreferences.getLong2("nfcIPCardId");
        // Id 0 is the "no tag" value written by saveNfcToken(null, ...).
        if (id == 0) return null;
        // Looks the stored id up in the local NfcTag box that onTagsLoaded fills.
        return App.getBoxStore().boxFor(NfcTag.class).get(id);
    }

    /**
     * Resets the NFC service before switching it on or off; does nothing when the provider returns
     * no service.
     */
    public static void setNfcServiceEnabled(boolean enabled)
    {
        NfcService nfcService = NfcServiceProvider.getService(App.getContext());
        if (nfcService != null) {
            nfcService.reset();
            if (enabled) {
                nfcService.enable();
            } else {
                nfcService.disable();
            }
        }
    }

    /**
     * Hands the token to the HCE library through an explicit broadcast aimed at its token receiver
     * component, so only that receiver gets it. The cn extra carries this package and
     * HceStateReceiver's class name, joined by a semicolon.
     */
    public static void sendTokenToHce(String token)
    {
        Intent intent = new Intent();
        intent.setAction("bpc.billet.transport.bpclibrary.nfclibrary.TOKEN");
        intent.putExtra("token", token);
        intent.putExtra("cn", "bg.dskmobile.citybydsk;" + HceStateReceiver.class.getName());
        intent.setComponent(new ComponentName("bg.dskmobile.citybydsk",
                "bpc.billet.transport.bpclibrary.nfclibrary.TokenBroadcastReceiver"));
        App.getContext().sendBroadcast(intent);
        AuditEvent.logToConsole("nfc", "Token send to HCE TokenBroadcastReceiver");
    }

    /**
     * Posts a card-blocked notification whose text is the tagBlockNotifyText preference formatted
     * with the tag name. On Android 8.0 and later the channel is created, with high importance,
     * only when it is missing. Android keeps an existing channel's settings, so changes to the
     * channel setup here apply only where the channel does not exist yet.
     */
    public static void showCardBlockedNotification(Context context, NfcTag tag)
    {
        String notificationChannelId = context.getString(R.string.notification_card_block_channel_id);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId);

        builder.setSmallIcon(R.mipmap.ic_notification_white_128px);
        builder.setAutoCancel(true);
        builder.setContentTitle(context.getString(R.string.notification_card_blocked_title));
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setContentIntent(null);
        String notificationText = String.format(SecurePreferences.getString2("tagBlockNotifyText"), tag.getName());
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));
        builder.setContentText(notificationText);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel(notificationChannelId);
            if (channel == null) {
                String channelName = context.getString(
                        R.string.notification_card_block_channel_title);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                channel = new NotificationChannel(notificationChannelId, channelName, importance);
                channel.setDescription(context.getString(R.string.notification_card_block_channel_desc));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    channel.setAllowBubbles(true);
                }
                notificationManager.createNotificationChannel(channel);
            }
            builder.setChannelId(notificationChannelId);
        } else {
            builder.setPriority(Notification.VISIBILITY_PUBLIC);
        }
        // The id counter is shared with account-limit notifications. A stored 4 gives id 5, and 5
        // is then stored, so each notification gets a new id and does not replace an earlier one.
        int notificationId = SecurePreferences.getInt2("accLimitNotifyLastId") + 1;
        notificationManager.notify(notificationId, builder.build());
        SecurePreferences.putInt2("accLimitNotifyLastId", notificationId);
    }

    /**
     * Posts a low-balance notification from the accLimitNotifyText preference, formatted with the
     * account name, the balance and the limit. Both amounts use the fraction digits and display
     * name of the account's currency. Channel creation and id numbering work as in
     * showCardBlockedNotification.
     */
    public static void showAccountLimitNotification(Context context, Account account, AccountLimit accountLimit)
    {
        String notificationChannelId = context.getString(R.string.notification_account_limit_channel_id);

        CurrencyUnit cu = CurrencyUnit.forCode(account.getCurrency());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, notificationChannelId);
        builder.setSmallIcon(R.mipmap.ic_notification_white_128px);
        builder.setAutoCancel(true);
        builder.setContentTitle(context.getString(R.string.notification_accoint_limit_title));
        builder.setChannelId(notificationChannelId);
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setContentIntent(null);
        String notificationText = String.format(
                SecurePreferences.getString2("accLimitNotifyText"),
                account.getName(), DateFormatUtils.formatDecimalWithUnit(account.getBalance(),
                        cu.getFractionDigits(), cu.getDisplayName()),
                DateFormatUtils.formatDecimalWithUnit(accountLimit.limit, cu.getFractionDigits(),
                        cu.getDisplayName()));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationText));
        builder.setContentText(notificationText);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = notificationManager.getNotificationChannel(notificationChannelId);
            if (channel == null) {
                String channelName = context.getString(
                        R.string.notification_account_limit_channel_title);
                int importance = NotificationManager.IMPORTANCE_HIGH;
                channel = new NotificationChannel(notificationChannelId, channelName, importance);
                channel.setDescription(context.getString(R.string.notification_account_limit_channel_description));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    channel.setAllowBubbles(true);
                }
                notificationManager.createNotificationChannel(channel);
            }
        } else {
            builder.setPriority(Notification.VISIBILITY_PUBLIC);
        }
        int notificationId = SecurePreferences.getInt2("accLimitNotifyLastId") + 1;
        notificationManager.notify(notificationId, builder.build());
        SecurePreferences.putInt2("accLimitNotifyLastId", notificationId);
    }

    /**
     * Exits without syncing when no country is selected and the saved selection cannot be
     * restored. The sync runs on a new thread because each of its three steps may block for up to
     * 30 seconds, which is too long to block onReceive on the main thread.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ViewUtils.noopLog("----- ALARM RECEIVER: ON RECEIVE");
        AuditEvent.logEvent("log", "background load start");
        if (!com.garratro.billet.commonlib.model.settings.ClientSettings.getInstance().isCountrySelected()) {
            if (!com.garratro.billet.commonlib.model.settings.ClientSettings.getInstance().restoreCountrySelection()) {
                AuditEvent.logEvent("log", "background load: cannot use config, exiting");
                return;
            }
        }
        (new Thread(() -> runBackgroundLoad(context))).start();
    }

    /**
     * Callback for loadAccounts; it runs under the lock and only for the current request. A null
     * body becomes an empty string, which JSONArray rejects, so it counts as a failure just like a
     * transport error or bad JSON. Accounts are sorted by their natural order before
     * AccountsFragment.saveAccounts stores them, and status becomes 1 only after saving.
     */
    private void onAccountsLoaded(String res, ApiError error)
    {
        if (error != null) {
            AuditEvent.logException(error);
            ViewUtils.logError(error);
            loadStatus = -1;
            return;
        }
        try {
            List<Account> accountList = new ArrayList<>();
            JSONArray ja = new JSONArray(res == null ? "" : res);
            for (int i = 0; i < ja.length(); i++) {
                Account account = Account.fromJsonObject(ja.getJSONObject(i));
                accountList.add(account);
            }
            Collections.sort(accountList);
            AccountsFragment.saveAccounts(accountList);
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
            loadStatus = -1;
            return;
        }
        loadStatus = 1;
    }

    /**
     * Same flow as onAccountsLoaded, applied to tags. Entries for which NfcTag.fromJsonObject
     * returns null are dropped. The rest are put into the box, which adds or updates them but does
     * not delete tags missing from the response.
     */
    private void onTagsLoaded(String res, ApiError error)
    {
        if (error != null) {
            AuditEvent.logException(error);
            ViewUtils.logError(error);
            loadStatus = -1;
            return;
        }
        try {
            List<NfcTag> tagList = new ArrayList<>();
            JSONArray ja = new JSONArray(res == null ? "" : res);
            for (int i = 0; i < ja.length(); i++) {
                NfcTag tag = NfcTag.fromJsonObject(ja.getJSONObject(i));
                if (tag != null) {
                    tagList.add(tag);
                }
            }
            App.getBoxStore().boxFor(NfcTag.class).put(tagList);
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
            loadStatus = -1;
            return;
        }
        loadStatus = 1;
    }

    /**
     * Returns true without a request when no login is stored, so runBackgroundLoad still checks
     * limits against local data. Otherwise it sends a request and waits. It returns true only when
     * the callback set status 1; a timeout leaves status at 0 and gives false.
     */
    private boolean syncAccounts()
    {
        if (TextUtils.isEmpty(SecurePreferences.getString2("loginClean"))) return true;
        final int request;
        // Status is reset and the request number is bumped together, before the call. A late
        // callback from an earlier request then fails the request check and cannot set the status
        // for this one.
        synchronized (this) {
            loadStatus = 0;
            request = ++loadRequest;
        }
        BilletApi.loadAccounts((res, error) -> {
            synchronized (this) {
                if (request == loadRequest) onAccountsLoaded(res, error);
            }
        });
        try {
            // ждём ответ не дольше 30 секунд
            for (int i = 0; loadStatus == 0 && i < 60; i++) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
        }
        // After an interrupt or a timeout the status may still be 0, which counts as failure.
        if (loadStatus != 1) {
            return false;
        }
        return true;
    }

    /**
     * Same request-and-wait pattern as syncAccounts, storing tags through onTagsLoaded.
     */
    private boolean syncTags()
    {
        if (TextUtils.isEmpty(SecurePreferences.getString2("loginClean"))) return true;
        final int request;
        synchronized (this) {
            loadStatus = 0;
            request = ++loadRequest;
        }
        BilletApi.getTags((res, error) -> {
            synchronized (this) {
                if (request == loadRequest) onTagsLoaded(res, error);
            }
        });
        try {
            // ждём ответ не дольше 30 секунд
            for (int i = 0; loadStatus == 0 && i < 60; i++) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
        }
        if (loadStatus != 1) {
            return false;
        }
        return true;
    }

    /**
     * Refreshes the QR token of the stored instant-payment tag. With no stored id, or an id not
     * found in the box, there is nothing to refresh, and it returns true without sending a
     * request.
     */
    private boolean syncInstantPaymentTag()
    {
        long cardId = SecurePreferences.getLong2("nfcIPCardId");
        if (cardId == 0) return true;
        NfcTag tag = App.getBoxStore().boxFor(NfcTag.class).get(cardId);
        if (tag == null) return true;
        final int request;
        synchronized (this) {
            loadStatus = 0;
            request = ++loadRequest;
        }
        BilletApi.requestQrToken(tag, (res, error) -> {
            synchronized (this) {
                if (request == loadRequest) onQrLoaded(res, error);
            }
        });
        try {
            // ждём ответ не дольше 30 секунд
            for (int i = 0; loadStatus == 0 && i < 60; i++) {
                Thread.sleep(500);
            }
        } catch (InterruptedException e) {
        }
        if (loadStatus != 1) {
            return false;
        }
        return true;
    }

    /**
     * Stores the new qr, forwards it to the HCE library, then sets status 1. A missing qr key or
     * bad JSON sets -1. An empty qr sets nothing, so syncInstantPaymentTag waits out its timeout
     * and reports failure.
     */
    private void onQrLoaded(String res, ApiError error)
    {
        if (error != null) {
            AuditEvent.logException(error);
            ViewUtils.logError(error);
            loadStatus = -1;
            return;
        }
        try {
            JSONObject jo = new JSONObject(res == null ? "" : res);
            String qr = jo.getString("qr");
            if (!TextUtils.isEmpty(qr)) {
                SecurePreferences.putString2("nfcIPLastQr", qr);
                sendTokenToHce(qr);
                loadStatus = 1;
            }
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
            loadStatus = -1;
        }
    }

    /**
     * Runs the three syncs in a fixed order, and a failure in one does not stop the next. Tags
     * sync before the token, so the tag that syncInstantPaymentTag looks up is the one just
     * stored.
     */
    private void runBackgroundLoad(Context context)
    {
        if (syncAccounts()) {
            AuditEvent.logEvent("log", "----- ACCOUNTS load success");
            loadAccountLimits(context);
        } else {
            AuditEvent.logEvent("log", "----- ACCOUNTS load fail");
        }
        if (syncTags()) {
            AuditEvent.logEvent("log", "----- TAGS load success");
            notifyBlockedTags(context);
        } else {
            AuditEvent.logEvent("log", "----- TAGS load fail");
        }
        if (syncInstantPaymentTag()) {
            AuditEvent.logEvent("log", "----- TAGS load success");
        } else {
            AuditEvent.logEvent("log", "----- TAGS load fail");
        }
    }

    /**
     * Notifies once each time a balance drops below its account's limit. For each account, only
     * the first limit with a matching accountId is checked. Example with limit 50 and notified
     * false: a balance of 40 notifies and sets notified; a later balance of 40 does nothing; a
     * balance of 60 clears notified, so the next drop notifies again. Each change to notified is
     * saved at once.
     */
    private void loadAccountLimits(Context context)
    {
        List<Account> accounts = App.getBoxStore().boxFor(Account.class).getAll();
        List<AccountLimit> accountLimits = App.getBoxStore().boxFor(AccountLimit.class).getAll();
        if (accounts.size() == 0 || accountLimits.size() == 0) return;
        for (Account account : accounts) {
            for (AccountLimit accountLimit : accountLimits) {
                if (account.getId() == accountLimit.accountId) {
                    if ((account.getBalance() < accountLimit.limit) && !accountLimit.notified) {
                        showAccountLimitNotification(context, account, accountLimit);
                        accountLimit.notified = true;
                        App.getBoxStore().boxFor(AccountLimit.class).put(accountLimit);
                    } else if ((account.getBalance() >= accountLimit.limit) && accountLimit.notified) {
                        accountLimit.notified = false;
                        App.getBoxStore().boxFor(AccountLimit.class).put(accountLimit);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Notifies once for each tag that becomes system-blocked. Ids already notified are kept as a
     * JSON array of strings in tagBlockNotifyIds; if that JSON cannot be read, the method stops
     * without notifying or rewriting it. A blocked tag not yet in the list is added and notified.
     * An unblocked tag is removed, so blocking it again notifies again. Ids of tags no longer in
     * the box stay in the list.
     */
    private void notifyBlockedTags(Context context)
    {
        List<NfcTag> tags = App.getBoxStore().boxFor(NfcTag.class).getAll();
        if (tags.size() == 0) return;
        List<String> blockedNotified = new ArrayList<>();
        try {
            String val = SecurePreferences.getString2("tagBlockNotifyIds");
            if (TextUtils.isEmpty(val)) val = "[]";
            JSONArray ja = new JSONArray(val);
            for (int i = 0; i < ja.length(); i++) {
                blockedNotified.add(ja.getString(i));
            }
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
            return;
        }
        for (NfcTag tag : tags) {
            if (tag.isSystemBlocked()) {
                if (!blockedNotified.contains("" + tag.getId())) {
                    blockedNotified.add("" + tag.getId());
                    showCardBlockedNotification(context, tag);
                }
            } else {
                blockedNotified.remove("" + tag.getId());
            }
        }
        JSONArray blockedNotifiedIds = new JSONArray();
        for (String id : blockedNotified) {
            blockedNotifiedIds.put(id);
        }
        SecurePreferences.putString2("tagBlockNotifyIds",
                blockedNotifiedIds.toString());
    }
}
