/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. onMessageReceived logs the sender,
 * then handleDataMessage routes the data payload. A "limit" messageType goes to
 * handleLimitMessage, which builds localized text from entityType and quantity. Any other message
 * with a non-empty "content" field is shown as it is. Both paths end in showLimitNotification,
 * which makes sure the notification channel exists and posts under a fixed id. onNewToken stores
 * the new token in the ObjectBox store after removing older records whose serverId is 0.
 */
package com.garratro.billet.clientv2.transport;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.data.dto.FcmToken;
import com.garratro.billet.commonlib.data.dto.FcmTokenEntityInfo;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import io.objectbox.query.QueryBuilder;

import java.util.List;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        ViewUtils.noopLog("PUSH from: " + message.getFrom());

        if (Math.random() > 0.5) {
            logLongTask();
        } else {
            logShortTask();
        }

        handleDataMessage(message);
    }

    private void logShortTask() {
        ViewUtils.noopLog("Short lived task is done.");
    }

    private void logLongTask() {
        ViewUtils.noopLog("Long task scheduled.");
    }

    /**
     * Returns without notifying when the "loginClean" preference is empty or the payload map is
     * null. A messageType of "limit", in any letter case, takes precedence over content, so a
     * message carrying both is handled only as a limit message.
     */
    private void handleDataMessage(RemoteMessage message) {
        String name = SecurePreferences.getString2("loginClean");
        if (name.equals("")) {
            return;
        }

        if (message.getData() == null) {
            ViewUtils.noopLog("no data, possible server error. exiting");
            return;
        }

        // Check what type of data.
        String messageType = message.getData().get("messageType");

        // Handle limit
        if (messageType != null && messageType.toLowerCase().equals("limit")) {
            handleLimitMessage(message);
            return;
        }

        // Non-limit messages use the raw content string as notification text; an empty or missing
        // one falls through to the log below.
        String content = message.getData().get("content");
        if (!TextUtils.isEmpty(content)) {
            showLimitNotification(content);
            return;
        }

        ViewUtils.noopLog("No message type field and no content, possible server error. Exiting");
    }

    /**
     * Maps entityType, case-insensitively, to one of three string resources, with quantity as the
     * format argument. For "money" the configured currency is appended, so quantity "12.50" with
     * currency "EUR" formats as "12.50 EUR". Unknown or empty codes only reach the log and show
     * nothing.
     */
    private void handleLimitMessage(RemoteMessage message) {
        String ret;
        String code = message.getData().get("entityType");

        if (!TextUtils.isEmpty(code)) {
            String amount = message.getData().get("quantity");

            ViewUtils.noopLog("code: " + code);
            ViewUtils.noopLog("amount: " + amount);

            // Create notification content.
            switch (code.toLowerCase()) {
                case "days":
                    ret = getString(R.string.notification_limit_days, amount);
                    showLimitNotification(ret);
                    return;

                case "trips":
                    ret = getString(R.string.notification_limit_trips, amount);
                    showLimitNotification(ret);
                    return;

                case "money":
                    ret = getString(R.string.notification_limit_money, amount + " " +
                            ClientSettings.getInstance().getCurrency());
                    showLimitNotification(ret);
                    return;

                default:
                    ret = "Unknown code: " + code;
            }
        } else {
            ret = "Code is empty, exiting";
        }

        ViewUtils.noopLog(ret);
    }

    /**
     * Builds an auto-cancelling notification with the default notification sound and no tap
     * action. It uses a custom layout whose body text is the given string.
     */
    private void showLimitNotification(String text) {
        final String channelId = getString(R.string.notification_limit_channel_id);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.icon_bpcbillet_original);
        builder.setAutoCancel(true);
        builder.setChannelId(channelId);

        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        builder.setSound(uri);

        builder.setContentIntent(null);
        
        RemoteViews rv = new RemoteViews(getBaseContext().getPackageName(), R.layout.notification_limit);
        rv.setTextViewText(R.id.notification_body, text);
        builder.setContent(rv);

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm == null) {
            ViewUtils.noopLog("NotificationManager is null, cannot show notification");
            return;
        }

        // On Android 8.0 and later the channel must exist before notify or the notification is not
        // shown, so it is created on first use with high importance. An existing channel is left
        // as it is, so changing its title, description or importance here does not reach devices
        // that already have it. Older versions take the priority from the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = nm.getNotificationChannel(channelId);

            if (channel == null) {
                channel = new NotificationChannel(channelId,
                        getString(R.string.notification_limit_channel_title),
                        NotificationManager.IMPORTANCE_HIGH);

                channel.setDescription(getString(R.string.notification_limit_channel_description));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    channel.setAllowBubbles(true);
                }

                nm.createNotificationChannel(channel);
            }
        } else {
            builder.setPriority(Notification.PRIORITY_HIGH);
        }

        // The fixed id 0 makes each new notification replace the previous one while it is still
        // showing.
        nm.notify(0, builder.build());
    }

    /**
     * Records with serverId 0 are the upload queue the existing comment refers to.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        ViewUtils.noopLog("new FCM token: " + token);

        if (TextUtils.isEmpty(token)) {
            ViewUtils.noopLog("new token is empty, possible error, no action required.");
            return;
        }

        // Check if this token is already in upload queue
        List<FcmToken> tokens = App.getBoxStore().boxFor(FcmToken.class).query()
                .equal(FcmTokenEntityInfo.serverIdProperty, 0L)
                .and().equal(FcmTokenEntityInfo.tokenProperty, token, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build().find();

        // A queued record that already holds this token, compared case-insensitively, means
        // nothing changes.
        if (tokens.size() > 0) {
            ViewUtils.noopLog("new token is already in upload queue, no action required");
            return;
        }

        // Removes every queued record so that only the newest token waits; records with a nonzero
        // serverId stay.
        App.getBoxStore().boxFor(FcmToken.class).query()
                .equal(FcmTokenEntityInfo.serverIdProperty, 0L)
                .build().remove();

        // Stores the token together with the instance id from SecurePreferences.
        App.getBoxStore().boxFor(FcmToken.class)
                .put(new FcmToken(token, SecurePreferences.getInstance().getInstanceId()));
    }
}
