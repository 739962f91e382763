/*
 * Moves money between two of the user's accounts after local checks and a confirmation dialog. The
 * server exchange has two steps: startAccountTransfer returns an order number,
 * completeAccountTransfer submits it, and the second response decides whether the host's
 * TransferListener is told and the dialog closes. pendingRequest holds whichever call is in
 * flight, so Cancel aborts that call instead of closing. The starting accounts come from the
 * arguments, and the spinner choices and the amount text are saved and restored across recreation.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.SpinnerAccount;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.ExpandableTextView;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network.StringResultListener;
import com.garratro.billet.commonlib.network.http.request.ApiRequest;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferDialog extends AppCompatDialogFragment {
    /**
     * Host contract, called after a successful transfer with the amount in major units, as
     * entered, and the selected target account.
     */
    interface TransferListener extends BaseFragmentListener {
        void onTransferRequested(double amount, Account target);
    }

    private TransferListener listener;

    private SpinnerAccount sourceSpinner;
    private SpinnerAccount targetSpinner;
    private CommonText amountField;
    private ExpandableTextView errorView;
    private CommonButtonLight transferButton;

    private Account sourceAccount;
    private Account targetAccount;

    /**
     * Last parsed amount in major units; set on each Transfer click, then read when the amount is
     * scaled and when the host is told; restored as 0 if it was never parsed.
     */
    private Double amount;

    /**
     * The in-flight request of either step, or null when idle; Cancel and the response handlers
     * use it.
     */
    private ApiRequest pendingRequest;
    /**
     * Order number from the first step, passed to completeAccountTransfer.
     */
    private String orderNumber;

    private final View.OnClickListener emptyClickListener = v -> {
    };

    private final View.OnClickListener cancelListener = this::onCancelClicked;
    private final View.OnClickListener confirmListener = this::onTransferClicked;

    /**
     * Returns null when the text is not a number; for example "12.5" gives 12.5, while "abc" or an
     * empty field gives null.
     */
    private Double parseAmount() {
        try {
            return Double.parseDouble(amountField.getText());
        } catch (NumberFormatException e) {
        }
        return null;
    }

    /**
     * While a request is in flight, Cancel aborts it and re-enables Transfer, leaving the dialog
     * open; only an idle Cancel closes the dialog.
     */
    private void onCancelClicked(View v) {
        if (pendingRequest != null) {
            pendingRequest.cancel();
            pendingRequest = null;
            transferButton.setEnabled(true);
        } else {
            dismiss();
        }
    }

    /**
     * Checks run in a fixed order: a number, two different accounts, the same currency, at least
     * 1, and enough balance. The first failure shows its message and stops; for example 0.5 fails
     * the minimum, and 150 from a balance of 100 fails the balance check.
     */
    private void onTransferClicked(View v) {
        if (listener == null) {
            return;
        }
        amount = parseAmount();
        if (amount == null) {
            showError(getString(R.string.d_transfer_err_not_number));
            return;
        }

        if (sourceSpinner.getItem().equals(targetSpinner.getItem())) {
            showError(getString(R.string.d_transfer_err_same_account));
            return;
        }
        Account source = sourceSpinner.getItem();
        Account target = targetSpinner.getItem();

        if (!source.getCurrency().equals(target.getCurrency())) {
            showError(getString(R.string.d_transfer_err_diff_currency));
            return;
        }
        if (amount < 1) {
            showError(getString(R.string.d_transfer_err_small_amount, source.getCurrency()));
            return;
        }
        if (source.getBalance() < amount) {
            showError(getString(R.string.d_transfer_err_small_balance));
            return;
        }
        // The callbacks are chained: listener0 handles the order step and passes listener1 on, so
        // the completion response reaches onTransferResponse.
        StringResultListener listener1 = this::onTransferResponse;

        StringResultListener listener0 = (response, result) -> {
            onOrderResponse(listener1, response, result);
        };

        // Nothing is sent until the user confirms in the dialog.
        Runnable confirm = () -> {
            submitTransfer(target, source, listener0);
        };
        String confirmTitle = getString(R.string.d_transfer_confirm_title);
        String confirmMessage = getString(R.string.d_transfer_confirm_msg);
        String confirmText = getString(R.string.d_transfer_confirm_btn);
        ViewUtils.showConfirmDialog(getContext(), confirmTitle, confirmMessage,
                confirmText, android.R.drawable.ic_dialog_alert, confirm, null);
    }

    private void submitTransfer(Account target, Account source, StringResultListener listener) {
        transferButton.showProgress();
        // scale the amount to minor currency units
        int scale = 1;
        // Fraction digits come from the target's currency, which the earlier check made equal to
        // the source's.
        int digits = CurrencyUnit.forCode(target.getCurrency()).getFractionDigits();
        // For example, 12.5 with 2 fraction digits becomes 1250.0. With 0 digits, or more than 4,
        // the scale stays 1. The product is rounded to whole minor units and sent as a double.
        switch (digits) {
            case 1: scale = 10; break;
            case 2: scale = 100; break;
            case 3: scale = 1000; break;
            case 4: scale = 10000; break;

        }
        // Math.round gives whole minor units; for example 12.346 with 2 digits becomes 1234.6 and
        // then 1235.
        double sum = Math.round(amount * scale);
        // Kept so Cancel can abort the first step.
        pendingRequest = BilletApi.startAccountTransfer(source.getId(), target.getId(), sum, listener);
    }

    /**
     * Handles the completion step: the request is cleared and Transfer re-enabled whatever the
     * outcome, then an ApiError, a success, or an unreadable body is handled.
     */
    private void onTransferResponse(String response, ApiError error) {
        pendingRequest = null;
        transferButton.setEnabled(true);
        if (getContext() == null) {
            return;
        }

        if (error != null) {
            int code = error.getCode();
            final String message;
            // error code 4 is shown with the invalid code message
            if (code == 4) {
                message = getString(R.string.f_register_err_invalid_code);
            } else {
                message = getString(error.getMessageId());
            }
            AuditEvent.logException(error);
            showError(message);
            return;
        }
        // A null body becomes "", which JSONObject rejects, so it ends in the invalid-response
        // message.
        String responseText = response != null ? response : "";
        try {
            JSONObject json = new JSONObject(responseText);
            // optInt defaults matter here: a missing responseCode reads as -1, which is not
            // success, and a missing errorCode reads as 0.
            int errorCode = json.optInt("errorCode");
            int responseCode = json.optInt("responseCode", -1);
            boolean success = responseCode == 0;
            // Success is responseCode 0 or errorCode 1; any other pair leaves the dialog open with
            // no message.
            if (success || errorCode == 1) {
                if (listener != null) {
                    // Reports the target selected now in the spinner, together with the amount in
                    // major units.
                    listener.onTransferRequested(amount, targetSpinner.getItem());
                }
                dismiss();
            }
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
            String message = getString(R.string.err_invalid_response);
            showError(message);
        }
    }

    /**
     * Handles the order step: an error re-enables Transfer, while success reads orderNumber and
     * starts the completion call, which becomes the new pendingRequest.
     */
    private void onOrderResponse(StringResultListener listener, String response, ApiError error) {
        if (getContext() == null) {
            return;
        }
        if (error != null) {
            AuditEvent.logException(error);
            showError(getString(error.getMessageId()));
            transferButton.setEnabled(true);
            return;
        }
        String result = response != null ? response : "";
        try {
            JSONObject json = new JSONObject(result);
            // getString throws when orderNumber is missing, which leads to the invalid-response
            // branch below.
            orderNumber = json.getString("orderNumber");
            pendingRequest = BilletApi.completeAccountTransfer("", orderNumber, listener);
        } catch (JSONException e) {
            pendingRequest = null;
            transferButton.setEnabled(true);
            AuditEvent.logException(e);
            ViewUtils.logError(e);
            String message = getString(R.string.err_invalid_response);
            showError(message);
        }
    }

    /**
     * Applied by the delayed restore in onViewStateRestored.
     */
    private void restoreSource(Account account) {
        sourceSpinner.selectItem(account);
    }

    private void restoreTarget(Account account) {
        targetSpinner.selectItem(account);
    }

    /**
     * Both accounts go into the arguments as Parcelables; either one may be null, and then that
     * spinner keeps its default selection.
     */
    public static TransferDialog newInstance(Account source, Account target) {

        Bundle args = new Bundle();
        args.putParcelable("argAccountSource", source);
        args.putParcelable("argAccountTarget", target);
        TransferDialog fragment = new TransferDialog();
        fragment.setArguments(args);
        return fragment;
    }

    private void showError(String errorText) {
        if (errorView != null) {
            errorView.setString(errorText);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is looked up in the activity first, then in the parent fragment; if neither
        // implements TransferListener, attaching throws.
        if (context instanceof TransferListener) {
            listener = (TransferListener) context;
        } else if (getParentFragment() instanceof TransferListener) {
            listener = (TransferListener) getParentFragment();
        } else {
            final String message = getClass().getSimpleName()
                    + " can be attached only to " + TransferListener.class.getSimpleName() + " implementation.";
            throw new RuntimeException(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            sourceAccount = getArguments().getParcelable("argAccountSource");
            targetAccount = getArguments().getParcelable("argAccountTarget");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_transfer, null);
        errorView = view.findViewById(R.id.d_transfer_msg_error);
        sourceSpinner = view.findViewById(R.id.d_transfer_source);
        // Both spinners are filled from AccountsFragment.loadAllAccounts, so either account can be
        // chosen on either side.
        sourceSpinner.setValues(AccountsFragment.loadAllAccounts());
        if (sourceAccount != null) {
            sourceSpinner.selectItem(sourceAccount);
        }
        amountField = view.findViewById(R.id.d_transfer_amount);
        // Live check on the keyboard action, using the same rule as onTransferClicked: not a
        // number, or below 1, marks the field as an error.
        amountField.setActionListener(6, () -> {
            Double value = parseAmount();
            if (value == null || value < 1) {
                amountField.showErrorState();
            } else {
                amountField.clearErrorState(false);
            }
        });
        targetSpinner = view.findViewById(R.id.d_transfer_target);
        targetSpinner.setValues(AccountsFragment.loadAllAccounts());
        if (targetAccount != null) {
            targetSpinner.selectItem(targetAccount);
        }
        transferButton = view.findViewById(R.id.d_transfer_btn_transfer);
        transferButton.setOnClickListener(confirmListener);

        CommonButtonLightAccent cancelButton = view.findViewById(R.id.d_transfer_btn_cancel);
        cancelButton.setOnClickListener(cancelListener);

        return view;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selected accounts and the raw field text are saved; a null amount is saved as 0.
        outState.putParcelable("keySource", sourceSpinner.getItem());
        outState.putParcelable("keyTarget", targetSpinner.getItem());
        outState.putDouble("keyAmount", amount == null ? 0 : amount);
        outState.putString("keyAmountView", amountField.getText());
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            // getDouble returns 0 when the key is missing, so amount is never null after a
            // restore.
            amount = savedInstanceState.getDouble("keyAmount");
            String value = savedInstanceState.getString("keyAmountView");
            if (value != null) {
                amountField.setText(value);
            }
            Account source = savedInstanceState.getParcelable("keySource");
            if (source != null) {
                // The saved choice is posted with a 50 ms delay, so it is applied after this call
                // returns and replaces the argument account selected in onCreateView.
                sourceSpinner.postDelayed(() -> restoreSource(source), 50);
            }
            Account target = savedInstanceState.getParcelable("keyTarget");
            if (target != null) {
                targetSpinner.postDelayed(() -> restoreTarget(target), 50);
            }
        }
    }
}
