/*
 * Collects card details for a train ticket purchase, sends them with the journey steps for a
 * payment check, and completes the purchase once payment succeeds. Pressing pay checks the fields
 * in order, then checkPaymentEx returns an order number and a URL. That URL either already matches
 * the success or fail marker, or is opened in a WebDialogFragment that reports back through
 * onResult. A successful result confirms the tickets for the stored order number and hands them to
 * the PayTrainListener, which must be the host activity or the parent fragment.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.ExpandableTextView;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dtotrain.Check3dsResponse;
import com.garratro.billet.commonlib.data.dtotrain.JourneyStep;
import com.garratro.billet.commonlib.data.dtotrain.TicketsConfirmRequest;
import com.garratro.billet.commonlib.data.dtotrain.TicketsConfirmResponse;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicketPaymentEx;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicketStub;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.network2.ApiException;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements WebDialogFragment.ResultListener because the payment page is shown as a child dialog
 * and reports its outcome here.
 */
public class PayTrainDialog extends AppCompatDialogFragment implements WebDialogFragment.ResultListener {

    private CommonMaskedNumber panInput;
    private CommonMaskedNumber expiryInput;
    private CommonMaskedNumber cvcInput;
    private CommonText holderInput;

    private ExpandableTextView errorMessage;
    private CommonButtonLight payButton;

    /**
     * Read from the arguments in onCreate; the steps go into the payment request body, while the
     * total is only displayed.
     */
    private ArrayList<JourneyStep> steps;
    private double total;

    /**
     * Set from the payment check response and read by onResult to confirm the tickets; kept in
     * saved state so a recreated dialog can still confirm after the payment page returns.
     */
    private String orderNumber;

    /**
     * Assigned in onAttach and cleared in onDetach, so onTicketsConfirmed checks it for null
     * before notifying.
     */
    private PayTrainListener listener;
    private final View.OnClickListener payClickListener = this::onPayClicked;

    /**
     * Passes the steps and total through the arguments bundle, which the fragment framework
     * restores on recreation, unlike constructor values.
     */
    public static PayTrainDialog newInstance(ArrayList<JourneyStep> steps, double total) {
        Bundle args = new Bundle();
        args.putParcelableArrayList("argSteps", steps);
        args.putDouble("argTotal", total);
        PayTrainDialog dialog = new PayTrainDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Called once the card number mask is filled and moves focus on to the next field; the focus
     * chain runs card number, expiry, CVC, holder.
     */
    private void onPanEntered(String result) {
        panInput.clearFocus();
        expiryInput.requestInputFocus();
    }

    private void onExpiryEntered(String result) {
        expiryInput.clearFocus();
        cvcInput.requestInputFocus();
    }

    private void onCvcEntered(String result) {
        cvcInput.clearFocus();
        holderInput.requestInputFocus();
    }

    /**
     * Keyboard action handler: fewer than three digits marks the field invalid and keeps focus
     * there, otherwise focus moves to the holder name.
     */
    private void onCvcCompleted() {
        if (cvcInput.getText().length() < 3) {
            cvcInput.markInvalid();
        } else {
            cvcInput.clearFocus();
            holderInput.requestInputFocus();
        }
    }

    /**
     * The holder is the last field, so a valid value only clears focus rather than moving it on.
     */
    private void onHolderCompleted() {
        if (holderInput.getText().length() < 3) {
            holderInput.markInvalid();
        } else {
            holderInput.clearFocus();
        }
    }


    /**
     * Needs all four expiry digits (month and year) before focus moves on to the CVC.
     */
    private void onExpiryCompleted() {
        if (expiryInput.getText().length() < 4) {
            expiryInput.markInvalid();
        } else {
            expiryInput.clearFocus();
            cvcInput.requestInputFocus();
        }
    }

    /**
     * Reads the first two characters as the month and the rest as the year, so text "0824" becomes
     * "2024-08-01"; it relies on the text already having passed the length checks in onPayClicked.
     */
    private String buildExpiryDate() {
        String month = expiryInput.getText().substring(0, 2);
        String year = "20" + expiryInput.getText().substring(2);
        return year + "-" + month + "-01";
    }

    /**
     * Handles the payment check reply; a detached fragment (no context) ignores it, because it has
     * no views or child fragment manager to use. The pay button is re-enabled before any outcome
     * is shown.
     */
    private void onCheck3dsResponse(String expectedSuccess, String expectedFail, Check3dsResponse response, ApiException exception) {
        if (null == this.getContext()) {
            return;
        }
        payButton.setEnabled(true);
        // A transport error, a missing body or an unparsed reply are all reported as the same
        // network error.
        if (exception != null || response == null || !response.isParsed) {
            showError(R.string.err_network);
        } else {
            orderNumber = response.ordernumber;
            String url = response.url;

            // The payment may already be finished without a 3DS page
            if (url.contains(expectedSuccess)) {
                onResult(true, null);
            } else if (url.contains(expectedFail)) {
                onResult(false, null);
            } else {
                // Joins the payment parameters as key=value pairs separated by '&', so {a=1, b=2}
                // gives "a=1&b=2"; the pair order follows the map's iteration order.
                StringBuilder paymentParams = new StringBuilder();
                for (Map.Entry<String, String> entry : response.paymentParams.entrySet()) {
                    if (!TextUtils.isEmpty(paymentParams))
                        paymentParams.append("&");
                    paymentParams.append(entry.getKey());
                    paymentParams.append("=");
                    paymentParams.append(entry.getValue());
                }
                // Passes the success and fail markers on to the web dialog so it can recognise the
                // final page and call onResult.
                WebDialogFragment.newInstance(url, paymentParams.toString(), null, getString(R.string.d_webview_pay_train_title), expectedSuccess, expectedFail)
                        .show(this.getChildFragmentManager(), WebDialogFragment.class.getSimpleName());
            }
        }
    }

    /**
     * Runs the checks in field order; the first failure shows its message, marks that field and
     * returns, so later fields are not checked and no request is sent.
     */
    private void onPayClicked(View v) {
        final String resultFail = ViewUtils.getFailUrl();
        final String resultOk = ViewUtils.getSuccessUrl();

        ApiClient.ResultListener<Check3dsResponse> responseListener = (response, exception) -> {
            onCheck3dsResponse(resultOk, resultFail, response, exception);
        };

        // The card number must have at least 16 characters and then pass
        // ViewUtils.isValidCardNumber.
        if (panInput.getText().length() < 16) {
            showError(R.string.ac_addcard_err_pan);
            panInput.markInvalid();
            return;
        } else if (!ViewUtils.isValidCardNumber(panInput.getText())) {
            panInput.markInvalid();
            showError(R.string.err_saving_card_invalid_pan);
            return;
        }

        if (expiryInput.getText().length() < 4) {
            showError(R.string.err_saving_card_invalid_expiry);
            expiryInput.markInvalid();
            return;
        }

        // A month outside 1..12 is rethrown as NumberFormatException, so "13" and non-digits take
        // the same error path.
        String month = expiryInput.getText().substring(0, 2);
        try {
            int monthNumber = Integer.parseInt(month);
            if (monthNumber < 1 || monthNumber > 12) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            showError(R.string.err_saving_card_invalid_expiry);
            expiryInput.markInvalid();
            return;
        }

        // Only two-digit years 21 through 25 are accepted; "26" or "20" is rejected.
        String year = expiryInput.getText().substring(2, 4);
        try {
            int yearNumber = Integer.parseInt(year);
            if (yearNumber < 21 || yearNumber > 25) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            showError(R.string.err_saving_card_invalid_expiry);
            expiryInput.markInvalid();
            return;
        }

        if (cvcInput.getText().length() < 3) {
            showError(R.string.ac_addcard_err_cvc);
            cvcInput.markInvalid();
            return;
        }

        // Requires at least four characters for the holder here, although the keyboard handler
        // accepts three.
        if (holderInput.getText().length() < 4) {
            showError(R.string.ac_addcard_err_holder);
            holderInput.markInvalid();
            return;
        }

        // Shows progress on the pay button; onCheck3dsResponse re-enables it whatever the outcome.
        payButton.showProgress();
        TrainTicketPaymentEx body = new TrainTicketPaymentEx(panInput.getText(), buildExpiryDate(),
                cvcInput.getText(), holderInput.getText(), steps, resultFail, resultOk);
        ApiClient.getInstance().checkPaymentEx(body, responseListener);
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    /**
     * An empty ticket list counts as a failure, just like an exception; on success the dialog
     * closes before the listener receives the tickets.
     */
    private void onTicketsConfirmed(TicketsConfirmResponse response, ApiException exception) {
        if (null == getContext()) {
            return;
        }

        if (exception != null || response == null || response.tickets.size() == 0) {
            showError(R.string.err_network);
        } else {
            dismiss();
            if (listener != null) {
                listener.onTicketsPurchased(response.tickets);
            }
        }
    }

    /**
     * Does nothing before onCreateView has found the error view.
     */
    public void showError(int resId) {
        if (errorMessage != null) {
            errorMessage.setString(resId);
        }
    }

    /**
     * Fails fast with a RuntimeException unless the activity or the parent fragment implements
     * PayTrainListener; the activity is checked first.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PayTrainListener) {
            listener = (PayTrainListener) context;
        } else if (getParentFragment() instanceof PayTrainListener) {
            listener = (PayTrainListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + PayTrainListener.class.getSimpleName() + " implementation.");
        }
    }

    /**
     * Restores the order number from saved state so a confirmation started after recreation still
     * has its order.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            steps = getArguments().getParcelableArrayList("argSteps");
            total = getArguments().getDouble("argTotal");
        }
        if (savedInstanceState != null) {
            orderNumber = savedInstanceState.getString("stateOrderNumber");
        }

        // Called in onCreate because the dialog style must be set before the framework builds the
        // dialog.
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("stateOrderNumber", orderNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_pay_train_ex, null);

        errorMessage = view.findViewById(R.id.d_pay_train_msg_error);

        LabeledTextView labeledTotal = view.findViewById(R.id.d_pay_train_total);
        CurrencyUnit currency = CurrencyUnit.forCode(ClientSettings.getInstance().getCurrency());
        // Formats the total using the fraction digits and display name of the currency configured
        // in ClientSettings.
        labeledTotal.setText(DateFormatUtils.formatAmount(total, currency.getFractionDigits(), currency.getDisplayName()));

        panInput = (CommonMaskedNumber)view.findViewById(R.id.c_addcard_pan);
        panInput.setLabel(R.string.d_addcard_pan);
        // Uses the card mask from settings, with the first character of the configured hash symbol
        // as the digit slot.
        panInput.setMask(ClientSettings.getInstance().getCardMaskPlaceholder(),
                ClientSettings.getInstance().getHashSymbol().charAt(0));
        // Keyboard action on the card number: fewer than 16 characters marks it invalid, otherwise
        // focus moves to the expiry field.
        panInput.setImeActionListener(5, () -> {
            if (panInput.getText().length() < 16) {
                panInput.markInvalid();
            } else {
                panInput.clearFocus();
                expiryInput.requestInputFocus();
            }
        });
        panInput.setTextEnteredListener(this::onPanEntered);

        expiryInput = (CommonMaskedNumber)view.findViewById(R.id.c_addcard_expiry);
        expiryInput.setLabel(R.string.d_addcard_expiry);
        expiryInput.setMask("## / ##", '#');
        expiryInput.setImeActionListener(5, this::onExpiryCompleted);
        expiryInput.setTextEnteredListener(this::onExpiryEntered);

        cvcInput = (CommonMaskedNumber)view.findViewById(R.id.c_addcard_cvc);
        cvcInput.setMask("###", '#');
        cvcInput.setImeActionListener(5, this::onCvcCompleted);
        cvcInput.setTextEnteredListener(this::onCvcEntered);

        holderInput = (CommonText)view.findViewById(R.id.c_addcard_holder);
        holderInput.setImeActionListener(5, this::onHolderCompleted);

        CommonButtonLightAccent btnCancel = (CommonButtonLightAccent) view.findViewById(R.id.d_pay_train_btn_cancel);
        btnCancel.setOnClickListener(this::onCancelClicked);
        payButton = ((CommonButtonLight) view.findViewById(R.id.d_pay_train_btn_pay));
        payButton.setOnClickListener(payClickListener);

        return view;
    }

    /**
     * Dropping the listener here means a late ticket confirmation dismisses the dialog but
     * notifies nobody.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * Called by the web dialog, or directly when the payment check URL already shows the outcome;
     * the tag is not used.
     */
    @Override
    public void onResult(boolean isSuccess, NfcTag tag) {
        if (isSuccess) {
            ApiClient.ResultListener<TicketsConfirmResponse> responseListener = (response, exception) -> {
                onTicketsConfirmed(response, exception);
            };
            // Confirms using orderNumber, which onCheck3dsResponse set or onCreate restored.
            ApiClient.getInstance().confirmTickets(new TicketsConfirmRequest(orderNumber), responseListener);
        } else {
            showError(R.string.err_3ds_check_fail_common);
        }
    }

    /**
     * Implemented by the host activity or the parent fragment to receive the purchased tickets.
     */
    public interface PayTrainListener {
        void onTicketsPurchased(List<TrainTicketStub> tickets);
    }

}
