/*
 * Collects card details to pay for train tickets, checks them locally and sends them with the
 * journey steps as a payment check. The check response either ends the payment at once, when its
 * URL already contains the success or fail URL, or opens a web dialog with the returned payment
 * parameters. A successful result then confirms the tickets by order number and passes them to a
 * TicketsListener found at attach time. The order number from the check must be stored before
 * onResult runs, and it is kept across recreation through saved state.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.LabeledTextView;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.ExpandableTextView;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dtotrain.Check3dsResponse;
import com.garratro.billet.commonlib.data.dtotrain.Step;
import com.garratro.billet.commonlib.data.dtotrain.TicketsConfirmRequest;
import com.garratro.billet.commonlib.data.dtotrain.TicketsConfirmResponse;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicketPayment;
import com.garratro.billet.commonlib.data.dtotrain.TrainTicketStub;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.network2.ApiException;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TrainPayDialog extends AppCompatDialogFragment implements WebDialogFragment.ResultListener {

    private CommonButtonLight payButton;
    private CommonMaskedNumber panInput;
    private CommonMaskedNumber expiryInput;
    private CommonMaskedNumber cvcInput;
    private CommonText holderInput;
    private ExpandableTextView errorView;

    private TicketsListener listener;

    /**
     * Read from the "argSteps" and "argTotal" arguments in onCreate; steps go into the payment
     * request, while total is only displayed.
     */
    private ArrayList<Step> steps;
    private double total;

    /**
     * Set from the check response and read by onResult to confirm tickets; it is saved under
     * "stateOrderNumber" so a recreated dialog can still confirm.
     */
    private String orderNumber;

    private final View.OnClickListener payClickListener = this::onPayClicked;


    /**
     * Moves focus on to expiry without checking the text; the length check for the card number is
     * in the IME action set up in onCreateView.
     */
    private void onPanEntered(@Nullable String pan){
        panInput.clearFocus();
        expiryInput.requestInputFocus();
    }

    /**
     * Runs on the IME next action; the code treats the expiry text as four characters MMYY, so
     * fewer than four marks the field invalid and keeps focus.
     */
    private void validateExpiry(){
        if (expiryInput.getText().length() < 4){
            expiryInput.showInvalid();
            return;
        }
        expiryInput.clearFocus();
        cvcInput.requestInputFocus();
    }

    private void onExpiryEntered(@Nullable String expiry){
        expiryInput.clearFocus();
        cvcInput.requestInputFocus();
    }

    private void validateCvc(){
        if (cvcInput.getText().length() < 3){
            cvcInput.showInvalid();
            return;
        }
        cvcInput.clearFocus();
        holderInput.requestInputFocus();
    }

    private void onCvcEntered(@Nullable String cvc) {
        cvcInput.clearFocus();
        holderInput.requestInputFocus();
    }

    /**
     * Needs at least three characters here and, as the last field, only clears focus instead of
     * moving on.
     */
    private void validateHolder(){
        if (holderInput.getText().length() < 3){
            holderInput.showInvalid();
            return;
        }
        holderInput.clearFocus();
    }

    private void onCancelClicked(View v){
        dismiss();
    }

    // Turns the MMYY input into a "20YY-MM-01" date string
    private String getExpiryDate(){
        // The month is the first two characters and the year suffix is everything from index 2 on,
        // so the day is always fixed at 01.
        String month = expiryInput.getText().substring(0,2);
        return "20"+expiryInput.getText().substring(2)+ "-" +month+ "-01";
    }

    private void onTicketsConfirmed(@Nullable TicketsConfirmResponse response, @Nullable ApiException exception){
        // The call is asynchronous, so a dialog that has already lost its context ignores the
        // reply.
        if (getContext() == null) { return; }

        // An empty ticket list is treated like a network failure, so the dialog stays open with an
        // error.
        if (exception != null || response == null || response.tickets.size() == 0){
            showError(R.string.err_network);
            return;
        }
        // The dialog is dismissed before the listener gets the tickets.
        dismiss();
        if (listener != null){
            listener.onTicketsReceived(response.tickets);
        }
    }

    private void onCheck3dsResult(@NonNull String successUrl, @NonNull String failUrl,
                                  @Nullable Check3dsResponse response, @Nullable ApiException exception){

        if (getContext() == null) { return; }

        // The button is re-enabled for every outcome, so a failed check can be retried.
        payButton.setEnabled(true);

        if (exception != null || response == null || !response.isParsed){
            showError(R.string.err_network);
            return;
        }

        // Stored before the URL branches, because onResult reads it on both the immediate path and
        // the web dialog path.
        orderNumber = response.ordernumber;

        // The payment may already be finished without a 3DS page
        String url = response.url;
        if (url.contains(successUrl)){
            onResult(true, null);
            return;
        }

        if (url.contains(failUrl)){
            onResult(false, null);
            return;
        }

        // Joins the payment parameters as key=value pairs separated by "&", in map iteration
        // order; for example {a=1, b=2} becomes "a=1&b=2".
        StringBuilder data = new StringBuilder();
        Iterator<Map.Entry<String,String>> iterator = response.paymentParams.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String,String> entry = iterator.next();
            if (!TextUtils.isEmpty(data)) data.append("&");
            data.append(entry.getKey())
                    .append("=")
                    .append(entry.getValue());
        }

        // The success and fail URLs are passed along with the page URL and the data so the outcome
        // can be told apart by URL.
        WebDialogFragment.newInstance(url, data.toString(), null, getString(R.string.d_webview_pay_train_title), successUrl, failUrl)
                .show(getChildFragmentManager(), WebDialogFragment.class.getSimpleName());
    }

    /**
     * Checks run in a fixed order, and the first failure shows its error, marks its field and
     * returns, so nothing is sent until every check passes.
     */
    private void onPayClicked(View v){


        final String failUrl = ViewUtils.getFailUrl();
        final String successUrl = ViewUtils.getSuccessUrl();

        // The lambda captures the same URLs that go into the request, so the response URL is
        // compared against the values that were sent.
        final ApiClient.ResultListener<Check3dsResponse> callback = (response, exception) -> onCheck3dsResult(successUrl, failUrl, response, exception);

        // At least 16 characters are required before the stricter ViewUtils.isValidPan check runs.
        if (panInput.getText().length() < 16) {
            showError(R.string.ac_addcard_err_pan);
            panInput.showInvalid();
            return;
        }

        if (!ViewUtils.isValidPan(panInput.getText())){
            panInput.showInvalid();
            showError(R.string.err_saving_card_invalid_pan);
            return;
        }

        if (expiryInput.getText().length() < 4) {
            showError(R.string.err_saving_card_invalid_expiry);
            expiryInput.showInvalid();
            return;
        }

        // A month outside 1 to 12 is turned into a NumberFormatException, so a range failure and
        // non-digit input share one error path; for example "13" and "ab" both fail.
        String month = expiryInput.getText().substring(0,2);

        try {
            int monthNum = Integer.parseInt(month);
            if (monthNum < 1 || monthNum > 12) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e){
            showError(R.string.err_saving_card_invalid_expiry);
            expiryInput.showInvalid();
            return;
        }

        String year = expiryInput.getText().substring(2,4);

        try {
            int yearNum = Integer.parseInt(year);
            // Only two-digit years from 21 to 25 pass, so input 1126 is rejected.
            if (yearNum < 21 || yearNum > 25) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e){
            showError(R.string.err_saving_card_invalid_expiry);
            expiryInput.showInvalid();
            return;
        }

        if (cvcInput.getText().length() < 3){
            showError(R.string.ac_addcard_err_cvc);
            cvcInput.showInvalid();
            return;
        }

        // Pay needs at least four holder characters, one more than validateHolder asks for.
        if (holderInput.getText().length() < 4) {
            showError(R.string.ac_addcard_err_holder);
            holderInput.showInvalid();
            return;
        }

        // Progress starts only after all checks pass; onCheck3dsResult re-enables the button.
        payButton.showProgress();

        TrainTicketPayment request = new TrainTicketPayment(panInput.getText(), getExpiryDate(),
                cvcInput.getText(), holderInput.getText(), steps, failUrl, successUrl);

        ApiClient.getInstance().checkPayment(request, callback);

    }

    public void showError(int resId){
        // Does nothing before onCreateView has found the error view.
        if (errorView == null) return;
        errorView.setString(resId);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host Activity is tried first and the parent fragment second; if neither implements
        // TicketsListener, attaching throws, so this dialog must be shown from a listener.
        if (!(context instanceof TicketsListener)) {
            if (!(getParentFragment() instanceof TicketsListener)){

                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                        + TicketsListener.class.getSimpleName() + " implementation.");
            } else {
                listener = (TicketsListener) getParentFragment();
            }
        } else {
            listener = (TicketsListener)context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, steps stays null and total stays 0.
        if (getArguments() != null){
            steps = getArguments().getParcelableArrayList("argSteps");
            total = getArguments().getDouble("argTotal");
        }


        // Only the order number is restored; the card fields are not saved here.
        if (savedInstanceState != null) {
            orderNumber = savedInstanceState.getString("stateOrderNumber");
        }

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MainDialog);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("stateOrderNumber", orderNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_pay_train,null);

        errorView = view.findViewById(R.id.d_pay_train_msg_error);

        LabeledTextView totalView = view.findViewById(R.id.d_pay_train_total);

        // The currency code from ClientSettings sets the fraction digits and display name used to
        // format the total.
        CurrencyUnit unit = CurrencyUnit.forCode(ClientSettings.getInstance().getCurrency());

        totalView.setText(DateFormatUtils.formatAmount(total, unit.getFractionDigits(), unit.getDisplayName() ));

        panInput = view.findViewById(R.id.c_addcard_pan);
        panInput.setLabel(R.string.d_addcard_pan);
        // Both the mask and its placeholder character come from ClientSettings, and only the first
        // character of the hash symbol is used.
        panInput.setMask(ClientSettings.getInstance().getCardMaskPlaceholder(), ClientSettings.getInstance().getHashSymbol().charAt(0));
        // The next action moves on only once 16 or more characters are entered; otherwise the
        // field is marked invalid and keeps focus.
        panInput.setEditorAction(EditorInfo.IME_ACTION_NEXT, () -> {
            if (panInput.getText().length() >= 16) {
                panInput.clearFocus();
                expiryInput.requestInputFocus();
            } else {
                panInput.showInvalid();
            }

        });
        panInput.setTextEnteredListener(this::onPanEntered);

        expiryInput = view.findViewById(R.id.c_addcard_expiry);
        expiryInput.setLabel(R.string.d_addcard_expiry);
        expiryInput.setMask("## / ##", '#');
        expiryInput.setEditorAction(EditorInfo.IME_ACTION_NEXT, this::validateExpiry);
        expiryInput.setTextEnteredListener(this::onExpiryEntered);

        cvcInput = view.findViewById(R.id.c_addcard_cvc);
        cvcInput.setMask("###", '#');
        cvcInput.setEditorAction(EditorInfo.IME_ACTION_NEXT, this::validateCvc);
        cvcInput.setTextEnteredListener(this::onCvcEntered);

        holderInput = view.findViewById(R.id.c_addcard_holder);
        // The holder field has no text-entered listener, only the IME action check.
        holderInput.setEditorAction(EditorInfo.IME_ACTION_NEXT, this::validateHolder);


        CommonButtonLightAccent btnCancel = view.findViewById(R.id.d_pay_train_btn_cancel);
        btnCancel.setOnClickListener(this::onCancelClicked);

        payButton = view.findViewById(R.id.d_pay_train_btn_pay);
        payButton.setOnClickListener(payClickListener);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener means a late confirmation after detach reaches no host.
        listener = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public void onResult(boolean success, @Nullable NfcTag tag) {
        if (!success){
            showError(R.string.err_3ds_check_fail_common);
            return;
        }
        ApiClient.ResultListener<TicketsConfirmResponse> callback = (response, exception) -> onTicketsConfirmed(response, exception);
        ApiClient.getInstance().confirmTickets(new TicketsConfirmRequest(orderNumber), callback);
    }

    /**
     * The host receives the tickets only when the confirmation returns at least one.
     */
    public interface TicketsListener {
        void onTicketsReceived(List<TrainTicketStub> tickets);
    }
}
