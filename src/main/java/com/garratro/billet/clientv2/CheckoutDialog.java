/*
 * Confirms buying a fare: the user picks one of the given NFC tags and one of the given accounts,
 * sees the balance left after the fare, and either proceeds directly or pays through the Google
 * Pay payments client. newInstance writes the arguments, onCreate reads them back, and
 * onCreateView builds the views from them. Results go to a CheckoutListener found on the activity
 * or the parent fragment. A wallet payment disables its button and returns as an ActivityResult
 * event on the main thread, received only between onStart and onStop.
 */
package com.garratro.billet.clientv2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.SpinnerAccount;
import com.garratro.billet.clientv2.control.SpinnerNfcTag;
import com.garratro.billet.clientv2.devicesecurity.GooglePayClient;
import com.garratro.billet.clientv2.di.FareViewHolder;
import com.garratro.billet.clientv2.map.ActivityResult;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SpinnerField;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentsClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CheckoutDialog extends AppCompatDialogFragment {
    /**
     * Tag ids from the arguments; onCreateView loads the matching NfcTag rows from the box.
     */
    private long[] tagIds;
    private Fare fare;
    private ArrayList<Account> accounts;
    private TextView aftermathView;
    private SpinnerNfcTag tagSpinner;
    private SpinnerAccount accountSpinner;
    /**
     * Created on the first wallet-payment tap and reused afterwards.
     */
    private PaymentsClient walletClient;
    private CheckoutListener listener;
    private ImageButton proceedButton;

    /**
     * Implemented by the host. onProceed and onPaid both receive the current spinner selections
     * and the fare, and onDismissed is called on every close while a host is attached.
     */
    public interface CheckoutListener extends BaseFragmentListener {
        void onProceed(NfcTag tag, Account account, Fare fare);

        void onPaid(NfcTag tag, Account account, Fare fare);

        void onDismissed();
    }

    private final SpinnerField.SelectListener<Account> accountSelectListener = account -> onAccountSelected(account);


    private final View.OnClickListener proceedClickListener = view -> onProceedConfirmed(view);

    /**
     * Attached to the wallet payment button, not to the proceed button.
     */
    private final View.OnClickListener addClickListener = view -> onProceedClick(view);

    /**
     * Shows balance minus fare price in the account's currency: a balance of 20.00 and a price of
     * 1.60 shows 18.40, and a balance below the price gives a negative value. fare must be set,
     * which onCreate does from the arguments.
     */
    private void updateAftermath(Account account) {
        if (account == null) return;
        CurrencyUnit unit = CurrencyUnit.forCode(account.getCurrency());
        if (aftermathView != null) {
            String amount = DateFormatUtils.formatAmount(account.getBalance() - fare.getPrice(), unit.getFractionDigits(), account.getCurrency());
            aftermathView.setText(amount);
        }
    }

    private void showSnackbar(final String message) {
        MessageBar.create(accountSpinner, message, -1).show();
    }

    /**
     * Passes the current selections straight to the host, with no balance check.
     */
    private void onProceedConfirmed(View view) {
        listener.onProceed(tagSpinner.getItem(), accountSpinner.getItem(), fare);
        dismiss();
    }

    private void onAccountSelected(Account account) {
        if (account != null) {
            updateAftermath(account);
        } else {
            if (aftermathView != null) {
                aftermathView.setText("");
            }
        }
    }

    /**
     * Does nothing when no account is selected. The account supplies only the currency, and the
     * amount is the fare price. The clicked view is the payment button itself, so it stays
     * unclickable until onGooglePayResult re-enables it, which blocks a second request.
     */
    private void onProceedClick(View view) {
        Account account = accountSpinner.getItem();
        if (account == null) return;
        if (walletClient == null) {
            walletClient = GooglePayClient.createPaymentsClient(requireActivity());
        }
        view.setClickable(false);
        CurrencyUnit currencyUnit = CurrencyUnit.forCode(account.getCurrency());
        proceedButton.setClickable(false);
        GooglePayClient.requestPayment(requireActivity(), walletClient, fare.getPrice(), currencyUnit);
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    /**
     * Keys here must match those read in onCreate.
     */
    public static CheckoutDialog newInstance(long[] tags, ArrayList<Account> accounts, Fare fare) {
        Bundle args = new Bundle();
        args.putLongArray("d_co_argTag", tags);
        args.putParcelableArrayList("d_co_argAccounts", accounts);
        args.putParcelable("d_co_argFare", fare);
        CheckoutDialog fragment = new CheckoutDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // The activity is checked first, then the parent fragment; if neither implements
        // CheckoutListener, attaching throws.
        Object target = context;
        super.onAttach(context);
        if (!(context instanceof CheckoutListener)) {
            if (!(getParentFragment() instanceof CheckoutListener)) {
                throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + CheckoutListener.class.getSimpleName() + " implementation.");
            } else {
                target = getParentFragment();
            }
        }

        this.listener = (CheckoutListener) target;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);
        if (getArguments() != null) {
            tagIds = getArguments().getLongArray("d_co_argTag");
            accounts = getArguments().getParcelableArrayList("d_co_argAccounts");
            fare = getArguments().getParcelable("d_co_argFare");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_checkout, null);
        TextView title = view.findViewById(R.id.d_checkout_title);
        title.setText(R.string.d_checkout_title);
        aftermathView = view.findViewById(R.id.d_checkout_aftermath_value);
        aftermathView.setText("");
        View item = view.findViewById(R.id.d_checkout_item_fare);
        FareViewHolder holder = new FareViewHolder(item, null, 0);
        holder.bind(fare);
        tagSpinner = view.findViewById(R.id.d_checkout_tags);
        // Loads only the tags whose ids were passed in.
        List<NfcTag> tags = App.getBoxStore().boxFor(NfcTag.class).query().in(NfcTagEntityInfo.idProperty, tagIds).build().find();
        tagSpinner.setValues(tags);
        accountSpinner = view.findViewById(R.id.d_checkout_accounts);
        accountSpinner.setValues(accounts);
        accountSpinner.setOnSelectListener(accountSelectListener);
        // Shows the result for the account the spinner selects initially; null leaves the text
        // empty.
        updateAftermath(accountSpinner.getItem());
        CommonButtonLight btnProceed = view.findViewById(R.id.d_checkout_btn_proceed);
        btnProceed.setOnClickListener(proceedClickListener);
        proceedButton = view.findViewById(R.id.d_checkout_btn_gpay);
        proceedButton.setOnClickListener(addClickListener);
        CommonButtonLightAccent btnCancel = view.findViewById(R.id.d_checkout_btn_cancel);
        btnCancel.setOnClickListener(v -> onCancelClick(v));
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onDismiss checks for null, so a close after detach notifies no one.
        this.listener = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismissed();
        }
    }

    /**
     * On error the status code is logged when present and a snackbar is shown. On success the host
     * gets onPaid with the current selections and the dialog closes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGooglePayResult(ActivityResult result) {
        // Only AutoResolveHelper.RESULT_ERROR and Activity.RESULT_OK are handled. Any other code skips both
        // branches and only reaches the line that re-enables the button.
        switch(result.getResultCode()) {

            case AutoResolveHelper.RESULT_ERROR:
                Status status = AutoResolveHelper.getStatusFromIntent(result.getIntent());
                if (status != null) {
                    ViewUtils.logMessage("loadPaymentData failed" +
                            String.format(Locale.getDefault(), "Error code: %d", status.getStatusCode()));
                }
                showSnackbar(getString(R.string.d_topup_error_pay));
                break;

            case Activity.RESULT_OK:
                if (listener != null) {
                    listener.onPaid(tagSpinner.getItem(), accountSpinner.getItem(), fare);
                }
                dismiss();
                break;

        }
        // Runs for every result code, so a failed or cancelled payment can be retried.
        proceedButton.setClickable(true);
    }

    @Override
    public void onResume() {
        // Widens the dialog window to the full screen width each time it resumes.
        super.onResume();
        if (getDialog() != null && getDialog().getWindow() != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so payment results are received only while the
        // dialog is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
