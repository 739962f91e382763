/*
 * Checks that a limit message passed through the app's messaging service raises a notification
 * only when a user is signed in with a PIN. Each message is delivered the way the platform would
 * deliver it, after checking that the manifest routes the messaging action to the app's service.
 * The test then reads the notification's channel and the body text of its custom view.
 */
package com.garratro.billet.clientv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.transport.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.host.HostRunner;

/** A push message from the messaging host becomes a limit notification for the signed-in user. */
@RunWith(HostRunner.class)
public class PushNotificationTest {

    @After
    public void leave() {
        RegisteredUser.leave();
    }

    /** The message as the messaging host hands it to the manifest's MESSAGING_EVENT service. */
    private static void deliver(RemoteMessage message) {
        Context context = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        // Fails unless the manifest resolves the messaging action to MessagingService, so the
        // routing is tested and not only the class.
        assertEquals(MessagingService.class.getName(), context.getPackageManager().resolveService(event, 0).serviceInfo.name);
        // The service is built through Robolectric and handed the message as a RECEIVE intent
        // through handleIntent, the entry point of the messaging library's base service.
        Robolectric.buildService(MessagingService.class).create().get()
                .handleIntent(message.toIntent().setAction("com.google.android.c2dm.intent.RECEIVE"));
    }

    @Test
    public void aMoneyLimitMessageIsShownOnlyToASignedInUser() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m1")
                .addData("messageType", "limit").addData("entityType", "money").addData("quantity", "5").build();
        AppUser.newProcess();
        deliver(message);
        // With a fresh process and no signed-in user, the message leaves no notification.
        assertEquals(0, shadowOf(manager).size());

        AppUser.registeredWithPin();
        // Same data under a new message id, m2, so the messaging library does not treat the second
        // delivery as a repeat of the first.
        deliver(new RemoteMessage.Builder("sender@fcm.googleapis.com").setMessageId("m2").setData(message.getData()).build());
        Notification notice = shadowOf(manager).getAllNotifications().get(0);
        String channel = context.getString(R.string.notification_limit_channel_id);
        assertEquals(channel, notice.getChannelId());
        assertNotNull(manager.getNotificationChannel(channel));
        // The custom content view is inflated here so its body text, built from the quantity field
        // 5, can be read.
        TextView body = notice.contentView.apply(context, null).findViewById(R.id.notification_body);
        assertEquals("5 BGN are left on your account", body.getText().toString());
    }
}
