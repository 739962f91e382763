/*
 * Stand-in for Google Pay's com.google.android.gms.wallet (play-services-wallet), which no registry
 * serves; not the real thing, and no billing: it answers unpaid. Only what the app's Google Pay
 * code calls.
 */
package com.google.android.gms.wallet;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import java.lang.reflect.Method;

/** Turns a payment task's outcome into the activity's onActivityResult for a request code. */
public class AutoResolveHelper {

    /** The result code of a failed payment (CheckoutDialog's "case 1"). */
    public static final int RESULT_ERROR = 1;

    private static final String EXTRA_STATUS = "com.google.android.gms.wallet.AutoResolveHelper.status";

    private AutoResolveHelper() {
    }

    /**
     * Once the task completes, the activity's onActivityResult gets requestCode with RESULT_OK,
     * Activity.RESULT_CANCELED or RESULT_ERROR (its intent carries the Status).
     */
    public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
        task.addOnCompleteListener(activity, done -> {
            int resultCode = Activity.RESULT_OK;
            Intent data = new Intent();
            if (!done.isSuccessful()) {
                Status status = done.getException() instanceof ApiException
                        ? ((ApiException) done.getException()).getStatus() : Status.RESULT_INTERNAL_ERROR;
                boolean cancelled = status.getStatusCode() == CommonStatusCodes.CANCELED;
                resultCode = cancelled ? Activity.RESULT_CANCELED : RESULT_ERROR;
                data = cancelled ? null : data.putExtra(EXTRA_STATUS, status);
            }
            try {
                // the Google Pay sheet's result, as the system would hand it back
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(activity, requestCode, resultCode, data);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    public static Status getStatusFromIntent(Intent data) {
        return data == null ? null : data.getParcelableExtra(EXTRA_STATUS);
    }
}
