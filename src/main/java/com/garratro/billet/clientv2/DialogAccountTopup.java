/*
 * Shows a dialog for topping up an account through Google Pay and reports a successful payment to
 * the host. newInstance packs the account into the arguments, onCreate unpacks it, and onAttach
 * finds an AccountBalanceListener in the activity or the parent fragment. A tap on pay checks the
 * amount, maps the account currency and starts the payment request, with the pay button disabled
 * meanwhile. The outcome comes back later as an EventBus ActivityResult event, received only
 * between onStart and onStop. It either credits the stored amount to the listener and closes, or
 * shows an error.
 */
package com.garratro.billet.clientv2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatDialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.devicesecurity.GooglePayClient;
import com.garratro.billet.clientv2.di.AccountBalanceListener;
import com.garratro.billet.clientv2.map.ActivityResult;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.ExpandableTextView;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.wallet.AutoResolveHelper;
import com.google.android.gms.wallet.PaymentsClient;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Keep
public class DialogAccountTopup extends AppCompatDialogFragment {
    private static final String ARG_ACCOUNT = "argAccount";
    private Account mAccount;
    private AccountBalanceListener mListener;
    private CommonText mAmount;
    private ExpandableTextView mError;
    private ImageButton mPay;
    private PaymentsClient paymentsClient;

    private final View.OnClickListener listenerPay = this::onPayClicked;
    /**
     * Kept as a field because the payment result arrives in a separate callback, which passes this
     * amount to the listener.
     */
    private double amount;

    private void onPayClicked(View view) {
        try {
            amount = Double.parseDouble(mAmount.getText());
            // Text such as "0" or "0.00" parses to 0.0, so it joins unparsable text like "" or
            // "abc" in the catch below.
            if (amount == 0) {
                throw new NumberFormatException();
            }
        } catch (NumberFormatException e) {
            mAmount.showInvalid();
            return;
        }

        if (paymentsClient == null) {
            paymentsClient = GooglePayClient.createPaymentsClient(requireActivity());
        }

        // The button stays unclickable until onGooglePayResult runs, or until the currency branch
        // below restores it.
        view.setClickable(false);
        CurrencyUnit currencyUnit;
        try {
            currencyUnit = CurrencyUnit.forCode(mAccount.getCurrency());
        } catch (NullPointerException | IllegalArgumentException e) {
            showError(getString(R.string.err_unknown_currency, mAccount.getCurrency()));
            view.setClickable(true);
            return;
        }
        // No result is returned here; it is delivered as an ActivityResult event to
        // onGooglePayResult.
        GooglePayClient.requestPayment(requireActivity(), paymentsClient, amount, currencyUnit);
    }

    public static DialogAccountTopup newInstance(Account account) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_ACCOUNT, account);
        DialogAccountTopup fragment = new DialogAccountTopup();
        fragment.setArguments(args);
        return fragment;
    }

    private void showError(String error) {
        if (mError != null) {
            mError.setString(error);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // check activity first
        if (context instanceof AccountBalanceListener) {
            mListener = (AccountBalanceListener) context;
        } else {
            // if activity is not our -- check, if our parent is a listener...
            if (getParentFragment() instanceof AccountBalanceListener) {
                mListener = (AccountBalanceListener) getParentFragment();
            } else {
                // Attaching to a host that is neither kind of listener fails at once, so mListener
                // is never silently null while attached.
                throw new RuntimeException(this.getClass().getSimpleName() + " can be attached only to " + AccountBalanceListener.class.getSimpleName() + " implementation.");
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);
        if (getArguments() != null) {
            mAccount = getArguments().getParcelable(ARG_ACCOUNT);
            // An arguments bundle without an account gets an empty placeholder marked valid.
            if (mAccount == null) {
                mAccount = new Account();
                mAccount.setValid(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int crnRadius = com.garratro.billet.commonlib.utils.ViewUtils.dpToPx(App.getContext(), 16);
        View view = inflater.inflate(R.layout.dialog_account_topup, null);
        // setup header
        TextView header = view.findViewById(R.id.d_account_topup_header);
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setColor(ClientSettings.getInstance().getPrimaryDarkColor());
        // Radii come as x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded, by 16dp converted to pixels.
        gd.setCornerRadii(new float[]{crnRadius, crnRadius, crnRadius, crnRadius, 0, 0, 0, 0});
        header.setBackground(gd);

        //error messages
        mError = view.findViewById(R.id.f_common_msg_error);

        // setup account name
        TextView name = view.findViewById(R.id.d_account_topup_name);
        name.setText(mAccount.getName() + ", " + mAccount.getFormattedBalance());
        // setup amount entry
        mAmount = view.findViewById(R.id.d_account_topup_sum);
        // The Done key runs the same zero and format check as the pay button, but it only hides
        // the keyboard on valid input and does not start a payment.
        mAmount.setEditorAction(
                EditorInfo.IME_ACTION_DONE,
                () -> {
                    try {
                        if (Double.parseDouble(mAmount.getText()) == 0){
                            throw new NumberFormatException();
                        }
                    } catch(NumberFormatException e){
                        mAmount.showInvalid();
                        return;
                    }
                    mAmount.setKeyboardVisible(false);
                });
        // setup buttons
        CommonButtonLightAccent cancel = view.findViewById(R.id.d_account_topup_btn_cancel);
        cancel.setOnClickListener(view1 -> dismiss());
        mPay = view.findViewById(R.id.d_account_topup_btn_gpay);
        mPay.setOnClickListener(listenerPay);
        LinearLayout buttons = view.findViewById(R.id.d_account_topup_buttons);
        GradientDrawable gdb = new GradientDrawable();
        gdb.setShape(GradientDrawable.RECTANGLE);
        gdb.setColor(Color.WHITE);
        // The mirror of the header: only the bottom corners are rounded, so header and button bar
        // together frame a rounded card.
        gdb.setCornerRadii(new float[]{0, 0, 0, 0, crnRadius, crnRadius, crnRadius, crnRadius});
        buttons.setBackground(gdb);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, a late successful result still dismisses the dialog but no longer notifies
        // anyone.
        mListener = null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGooglePayResult(ActivityResult event) {
        // Any other code, such as a user cancel, changes nothing on screen except re-enabling the
        // pay button.
        switch (event.getResultCode()) {
            case Activity.RESULT_OK:
                if (mListener != null) {
                    mListener.onBalanceChanged(mAccount, amount);
                }
                dismiss();
                break;
            case AutoResolveHelper.RESULT_ERROR:
                Status status = AutoResolveHelper.getStatusFromIntent(event.getIntent());
                if (status != null) {
                    String logMessage = "loadPaymentData failed" + String.format(Locale.getDefault(), "Error code: %d", status.getStatusCode());
                    ViewUtils.logError(logMessage);
                }
                showError(getString(R.string.d_topup_error_pay));
                break;
            default:
                // Do nothing.
        }

        // Reached for every result code, undoing the setClickable(false) done in onPayClicked.
        mPay.setClickable(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration follows visibility; ActivityResult events posted while the dialog is
        // stopped do not reach this instance.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
