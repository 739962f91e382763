/*
 * Turns broadcasts from the HCE payment library into NfcPaymentResult values for the UI. Debug
 * broadcasts are only logged. Payment-state and payment-event broadcasts are logged with a
 * readable name, mapped to a result, and remembered as the last broadcast, which the next state
 * mapping may consult. The result is posted to EventBus when the NFC view flag is set or
 * ActivityInstantPayment is visible. Otherwise ActivityInstantPayment is started with the result,
 * but only when an instant-payment card id is stored.
 */
package com.garratro.billet.clientv2.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.ActivityInstantPayment;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.ViewUtils;

import org.greenrobot.eventbus.EventBus;

public class HceStateReceiver extends BroadcastReceiver
{
    /**
     * Action and code of the previous broadcast; -1 and null mean there has been none yet.
     * resultForPaymentState reads them, so they must still hold the previous values when it runs.
     */
    private int lastEventCode = -1;
    private String lastAction = null;

    public HceStateReceiver()
    {
        super();
        ViewUtils.noopLog("HceStateReceiver CREATED");
    }

    /**
     * Names state codes for log lines only. Any unmapped code, including the -1 used when the
     * extra is missing, becomes "unknown code: N".
     */
    private String describePaymentState(int state)
    {
        String val;
        switch (state) {
            case 19:
                val = "TOKEN_DEACTIVATED";
                break;
            case 20:
                val = "PAYMENT_DETECTED";
                break;
            case 200:
                val = "PAYMENT_INCORRECT_DATA";
                break;
            case 201:
                val = "PAYMENT_VERIFICATION_FAILED";
                break;
            case 16:
                val = "PAYMENT_READ_DATA_OK";
                break;
            case 21:
                val = "PAYMENT_FAILED";
                break;
            case 22:
                val = "PAYMENT_DATA_SEND_SUCCESS";
                break;
            case 23:
                val = "PAYMENT_SECURITY_CONDITION_NOT_SATISFIED";
                break;
            case 24:
                val = "PAYMENT_SECURITY_KEYGUARD_LOCKED";
                break;
            case 25:
                val = "PAYMENT_DATA_MUST_BE_UPDATED_AGAIN";
                break;
            default:
                val = "unknown code: " + state;
        }
        return val;
    }

    /**
     * Names event codes for log lines only, with the same fallback as describePaymentState.
     */
    private String describeEvent(int event)
    {
        String val;
        switch (event) {
            case 0:
                val = "_OK";
                break;
            case 1:
                val = "EVENT_FORBIDDEN_ACL_BLACKLIST";
                break;
            case 3:
                val = "EVENT_FORBIDDEN_REPEATED_TOUCH";
                break;
            case 2:
                val = "EVENT_FORBIDDEN_BIN_BLACKLIST";
                break;
            case 7:
                val = "EVENT_FORBIDDEN_ERR_READING_CARD";
                break;
            case 304:
                val = "EVENT_TICKET_FORBIDDEN_BY_TIMEOUT";
                break;
            case 666:
                val = "EVENT_FORBIDDEN_CARD_LOST";
                break;
            case 305:
                val = "EVENT_TRANSACTION_CANCELED";
                break;
            case 116:
                val = "EVENT_NOT_ENOUGH_MONEY";
                break;
            case 665:
                val = "EVENT_FORBIDDEN_VALIDATION_CONDITIONS_NOT_PASSED";
                break;
            case 4:
                val = "EVENT_EXPIRED";
                break;
            case 514:
                val = "EVENT_ERROR_CRYPTO_DATA_ERROR";
                break;
            case 300:
                val = "EVENT_PASSED_REVERSAL";
                break;
            case 5:
                val = "EVENT_ANTICOLLISION";
                break;
            case 301:
                val = "EVENT_FORBIDDEN_REVERSAL";
                break;
            case 302:
                val = "EVENT_INSPECTION_PASSED";
                break;
            case 303:
                val = "EVENT_INSPECTION_FAILED";
                break;
            default:
                val = "unknown code: " + event;
        }
        return val;
    }

    /**
     * Final outcomes: success is true for OK and for a passed reversal, and false for every other
     * code. Both blacklist events share one message. Codes without a case, such as timeout or card
     * lost, get the generic failure message.
     */
    private NfcPaymentResult resultForEvent(int eventCode)
    {
        NfcPaymentResult result;
        switch (eventCode) {
            case 0:
                result = new NfcPaymentResult(R.string.nfc_payment_success,
                        Boolean.TRUE);
                break;
            case 1:
            case 2:
                result = new NfcPaymentResult(R.string.nfc_payment_err_blacklisted,
                        Boolean.FALSE);
                break;
            case 4:
                result = new NfcPaymentResult(R.string.nfc_payment_err_need_reload,
                        Boolean.FALSE);
                break;
            case 3:
                result = new NfcPaymentResult(R.string.nfc_payment_err_repeated_touch,
                        Boolean.FALSE);
                break;
            case 300:
                result = new NfcPaymentResult(R.string.nfc_payment_success_reversal,
                        Boolean.TRUE);
                break;
            case 301:
                result = new NfcPaymentResult(R.string.nfc_payment_err_reversal_forbidden,
                        Boolean.FALSE);
                break;
            default:
                result = new NfcPaymentResult(R.string.nfc_payment_err_fail,
                        Boolean.FALSE);
        }
        return result;
    }

    /**
     * Intermediate states carry a null success, which the subscriber shows differently from a
     * final outcome; only unmapped states give false. For state 19 the previous broadcast decides:
     * after a payment state of 16 or 22 it is a partial success, and after anything else,
     * including any payment event, it is a deactivation error.
     */
    private NfcPaymentResult resultForPaymentState(int eventCode)
    {
        NfcPaymentResult result;
        switch (eventCode) {
            case 19:
                // деактивация сразу после чтения или отправки данных считается частичным успехом
                if ("bpc.billet.transport.bpclibrary.nfclibrary.action.PAYMENT_STATE".equals(lastAction) &&
                        (lastEventCode == 16
                                || lastEventCode == 22)) {
                    result = new NfcPaymentResult(R.string.nfc_payment_success_partial, null);
                } else {
                    result = new NfcPaymentResult(R.string.nfc_payment_err_deactivated, null);
                }
                break;
            case 25:
                result = new NfcPaymentResult(R.string.nfc_payment_err_need_reload, null);
                break;
            case 16:
            case 22:
            case 20:
                result = new NfcPaymentResult(R.string.nfc_payment_processing, null);
                break;
            case 24:
                result = new NfcPaymentResult(R.string.nfc_payment_err_device_locked, null);
                break;
            case 23:
                result = new NfcPaymentResult(R.string.nfc_payment_err_device_security_bad, null);
                break;
            default:
                result = new NfcPaymentResult(R.string.nfc_payment_err_fail, Boolean.FALSE);
        }
        return result;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        NfcPaymentResult paymentResultEvent = null;
        // Debug broadcasts return here, so they neither change the last-broadcast fields nor reach
        // the UI.
        if ("bpc.billet.transport.bpclibrary.nfclibrary.action.DEBUG".equals(intent.getAction())) {
            String message = intent.getStringExtra("PAYMENT_EVENT_DEBUG");
            if (message == null) {
                message = "no debug text";
            }
            AuditEvent.logToConsole("nfc", message);
            return;
        } else if ("bpc.billet.transport.bpclibrary.nfclibrary.action.PAYMENT_STATE".equals(intent.getAction())) {
            int state = intent.getIntExtra("PAYMENT_STATE_DATA_KEY", -1);
            String desc = describePaymentState(state);
            String logMessage = "BROADCAST ACTION: " + intent.getAction() + ", DESC: " + desc + ", CODE: " + state;
            ViewUtils.noopLog(logMessage);
            AuditEvent.logEvent("nfc", logMessage);
            // Mapped before lastAction and lastEventCode are overwritten, so state 19 is judged
            // against the previous broadcast and not against itself.
            paymentResultEvent = resultForPaymentState(state);
            lastAction = "bpc.billet.transport.bpclibrary.nfclibrary.action.PAYMENT_STATE";
            lastEventCode = state;
        } else if ("bpc.billet.transport.bpclibrary.nfclibrary.action.PAYMENT_EVENT".equals(intent.getAction())) {
            int eventCode = intent.getIntExtra("PAYMENT_EVENT_DATA_KEY", -1);
            String desc = describeEvent(eventCode);
            String logMessage = "BROADCAST ACTION: " + intent.getAction() + ", DESC: " + desc + ", CODE: " + eventCode;
            ViewUtils.noopLog(logMessage);
            AuditEvent.logEvent("nfc", logMessage);
            paymentResultEvent = resultForEvent(eventCode);
            lastAction = "bpc.billet.transport.bpclibrary.nfclibrary.action.PAYMENT_EVENT";
            lastEventCode = eventCode;
        }

        // Dispatch order: an active NFC view first, then a visible ActivityInstantPayment, each
        // receiving the result over EventBus. An activity is started only when neither is showing.
        if (SecurePreferences.getBoolean2("clientv2_nfcViewActive")) {
            EventBus.getDefault().post(paymentResultEvent);
            AuditEvent.logToConsole("nfc", "SETTING_NFC_PAY_VIEW_ACTIVE active");
            return;
        }

        if (ActivityInstantPayment.isVisible()) {
            EventBus.getDefault().post(paymentResultEvent);
            AuditEvent.logToConsole("nfc", "ActivityInstantPayment.isStarted active");
            return;
        }

        // With no stored card, where clearing leaves id 0, nothing is shown.
        if (SecurePreferences.getLong2("nfcIPCardId") > 0) {
            AuditEvent.logToConsole("nfc", "ActivityInstantPayment create");
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver context. The
            // result travels as the pe extra, which works because NfcPaymentResult is Parcelable.
            Intent activated = new Intent(context, ActivityInstantPayment.class);
            activated.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activated.putExtra("pe", paymentResultEvent);
            context.startActivity(activated);
        }
    }
}
