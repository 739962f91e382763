/*
 * Stand-in for Google Pay's com.google.android.gms.wallet (play-services-wallet), which no registry
 * serves; not the real thing, and no billing: it answers unpaid. Only what the app's Google Pay
 * code calls.
 * A payment resolves as the user cancelled, unless a test's own call to setTestOutcome said
 * otherwise.
 */
package com.google.android.gms.wallet;

import android.app.Activity;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class PaymentsClient {

    /** Null: unpaid, the user cancels. */
    private static Integer testOutcome;

    PaymentsClient() {
    }

    /**
     * Tests only: the next loadPaymentData (one call) resolves as resultCode: Activity.RESULT_OK
     * (paid), AutoResolveHelper.RESULT_ERROR (failed) or Activity.RESULT_CANCELED.
     */
    public static void setTestOutcome(int resultCode) {
        testOutcome = resultCode;
    }

    /** Hand the task to AutoResolveHelper.resolveTask for the result. */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        Integer outcome = testOutcome;
        testOutcome = null;
        TaskCompletionSource<PaymentData> result = new TaskCompletionSource<>();
        if (outcome != null && outcome == Activity.RESULT_OK)
            result.setResult(new PaymentData());
        else if (outcome != null && outcome == AutoResolveHelper.RESULT_ERROR)
            result.setException(new ApiException(Status.RESULT_INTERNAL_ERROR));
        else
            result.setException(new ApiException(Status.RESULT_CANCELED));
        return result.getTask();
    }
}
