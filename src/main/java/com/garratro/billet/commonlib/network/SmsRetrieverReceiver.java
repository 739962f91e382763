package com.garratro.billet.commonlib.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.util.Consumer;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;

/**
 * Keeps a single static receiver and callback. Each register unregisters the earlier receiver,
 * replaces the callback and registers a new receiver instance, which takes the broadcast only from a
 * sender that holds the SMS Retriever's send permission.
 */
public class SmsRetrieverReceiver extends BroadcastReceiver
{

	private static Consumer<String> callback = null;

	private static SmsRetrieverReceiver receiver = null;

	private SmsRetrieverReceiver()
	{

	}

	public static void register(Context context, Consumer<String> consumer)
	{
		unregister(context);
		callback = consumer;
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
		receiver = new SmsRetrieverReceiver();
		context.registerReceiver(receiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
	}

	public static void unregister(Context context)
	{
		if (receiver != null)
		{
			// Only the receiver from the most recent register is unregistered.
			context.unregisterReceiver(receiver);
			receiver = null;
		}
		// With the callback cleared, later broadcasts deliver nothing.
		callback = null;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Broadcasts with any other action are ignored.
		if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction()))
		{
			Bundle extras = intent.getExtras();
			Status smsRetrieverStatus = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");

			// The message is read and delivered only when this check passes and a callback is set.
			if (smsRetrieverStatus.getStatusCode() == 0 && callback != null)
			{
				// Получить текстовое сообщение из extra
				String message = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
				callback.accept(message);
			}
		}
	}
}
