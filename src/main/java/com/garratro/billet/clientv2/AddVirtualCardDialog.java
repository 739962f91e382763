/*
 * Shows a dialog for buying a virtual card: the user picks a fare by name, enters a card name, and
 * chooses an account to pay from and an account to link. Fares arrive as a parcelable list in the
 * arguments and are keyed by name in onCreate, and the fare spinner is filled from those keys
 * shortly after the view is built. Picking a fare loads stored accounts in the fare's currency
 * into both account spinners, and picking a pay-from account shows the balance that would remain.
 * Buy checks the inputs, asks for confirmation, then passes the choices to the attached
 * FareSelectionListener2 and closes.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.SpinnerAccount;
import com.garratro.billet.clientv2.di.FareSelectionListener2;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SpinnerField;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountInfo;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;
import java.util.Map;

public class AddVirtualCardDialog extends DialogFragment {

    private static final String ARG_FARES = "argFares";


    private SpinnerAccount payFromSpinner;

    private SpinnerAccount linkAccountSpinner;

    private TextView priceView;
    private TextView aftermathView;
    private SpinnerString vcardSpinner;
    private CommonText nameInput;

    private FareSelectionListener2 listener = null;

    /**
     * Fares keyed by getName(), filled in onCreate and read by every selection and submit step; a
     * later fare with the same name replaces an earlier one, so each name appears once in the
     * spinner.
     */
    private final Map<String, Fare> faresByName = new HashMap<>();


    public static AddVirtualCardDialog newInstance(List<Fare> initFares) {
        AddVirtualCardDialog dialog = new AddVirtualCardDialog();

        Bundle args = new Bundle();
        // putParcelableArrayList requires an ArrayList, so the incoming list is copied into one.
        args.putParcelableArrayList(ARG_FARES, new ArrayList(initFares));
        dialog.setArguments(args);

        return dialog;
    }

    //region Listeners

    private final SpinnerField.SelectListener<String> vcardSelectListener = vcard -> onVcardSelected(vcard);
    private final SpinnerField.SelectListener<Account> payFromSelectListener = account -> onPayFromSelected(account);

    //endregion Listeners

    private void fillVcardSpinner() {
        // Names come in HashMap key order, so the spinner is not sorted.
        vcardSpinner.setValues(new ArrayList<String>(faresByName.keySet()));
    }

    private void showError(String errMsg) {
        // The message bar is anchored to the name input's view.
        MessageBar.create(nameInput, errMsg, -1).show();
    }

    private void onVcardSelected(String vcard) {
        // Cleared first so an empty or unknown fare leaves no stale price; in those cases the
        // account spinners keep their previous values.
        priceView.setText(null);
        if (TextUtils.isEmpty(vcard)) {
            return;
        }

        Fare selectedFare = faresByName.get(vcard);
        if (selectedFare == null) {
            return;
        }

        // The currency's fraction-digit count decides how many decimals formatAmount shows for the
        // price.
        CurrencyUnit fareCurrency = CurrencyUnit.forCode(selectedFare.getPriceCurrency());
        priceView.setText(DateFormatUtils.formatAmount(selectedFare.getPrice(), fareCurrency.getFractionDigits(), selectedFare.getPriceCurrency()));

        // Loads every stored Account whose currency equals the fare's currency ignoring case, so a
        // fare can be paid from or linked to only same-currency accounts.
        Query<Account> linkQuery = App.getBoxStore().boxFor(Account.class).query()
                .equal(AccountInfo.currencyProperty, selectedFare.getPriceCurrency(), QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build();
        List<Account> linkAccounts;
        // The query is closed in finally so its resources are released even if find throws.
        try {
            linkAccounts = linkQuery.find();
        } finally {
            linkQuery.close();
        }

        linkAccountSpinner.setValues(linkAccounts);

        // Only accounts with enough balance can pay for the fare
        List<Account> payFromAccounts = new ArrayList<>();
        for (Account a : linkAccounts) {
            // The comparison is inclusive: a balance of 10.00 against a price of 10.00 qualifies,
            // 9.99 does not.
            if (a.getBalance() >= selectedFare.getPrice()) {
                payFromAccounts.add(a);
            }
        }
        payFromSpinner.setValues(payFromAccounts);
    }

    private void onPayFromSelected(Account account) {
        // Cleared first so a null account or missing fare leaves nothing stale on screen.
        aftermathView.setText(null);

        if (account == null) {
            return;
        }

        // The fare comes from the fare spinner's current item, so with no fare picked the lookup
        // misses and nothing is shown.
        String vcardName = vcardSpinner.getItem();

        Fare fare = faresByName.get(vcardName);
        if (fare == null) {
            return;
        }
        // Example: balance 20.00 minus price 7.50 gives 12.50; accounts offered here passed the
        // balance check, so the result is not negative.
        double aftermath = account.getBalance() - fare.getPrice();

        CurrencyUnit fareCurrency = CurrencyUnit.forCode(fare.getPriceCurrency());
        aftermathView.setText(DateFormatUtils.formatAmount(aftermath, fareCurrency.getFractionDigits(), fare.getPriceCurrency()));
    }

    private void submitPurchase() {
        // Reached only from the confirm action in onBuyClicked, after every value read here was
        // checked as set.
        String vcardName = nameInput.getText();

        Account payFrom = payFromSpinner.getItem();

        Account linkAccount = linkAccountSpinner.getItem();

        Fare selectedFare = faresByName.get(vcardSpinner.getItem());

        // listener is set in onAttach and cleared in onDetach, so this relies on the dialog being
        // attached.
        listener.onFareSelected(vcardName, payFrom, linkAccount, selectedFare);

        dismiss();
    }

    private final View.OnClickListener buyClickListener = view -> onBuyClicked(view);

    /**
     * Checks run in order and the first failure stops the rest; an empty name marks and focuses
     * the input instead of showing a message bar.
     */
    private void onBuyClicked(View v) {
        if (TextUtils.isEmpty(vcardSpinner.getItem())) {
            showError(getString(R.string.error_select_vcard_fare));
            return;
        }
        else if (TextUtils.isEmpty(nameInput.getText())) {
            nameInput.requestInputFocus();
            nameInput.markInvalid();
            return;
        }
        else if (payFromSpinner.getItem() == null) {
            showError(getString(R.string.error_select_vcard_purchase_account));
            return;
        }
        else if (linkAccountSpinner.getItem() == null) {
            showError(getString(R.string.error_select_vcard_link_account));
            return;
        }

        String title = getString(R.string.dlg_title_warning);
        String msg = getString(R.string.dlg_add_vcard_msg);
        String okTitle = getString(R.string.btn_purchase);

        // submitPurchase runs only from the confirm action of this dialog.
        ViewUtils.showConfirmDialog(getActivity(), title, msg, okTitle, R.drawable.ic_warning_yellow_48dp, () -> submitPurchase(), null);
    }

    //region Dialog lifecycle

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        final Object source;

        // The host activity is preferred over the parent fragment; if neither implements
        // FareSelectionListener2, attaching fails at once, so listener is non-null until onDetach.
        if (context instanceof FareSelectionListener2) {
            source = context;
        } else if (getParentFragment() instanceof FareSelectionListener2) {
            source = getParentFragment();
        } else {
            throw new RuntimeException(AddVirtualCardDialog.this.getClass().getSimpleName()
                    + " can be attached only to "
                    + FareSelectionListener2.class.getSimpleName()
                    + " implementation.");
        }

        listener = (FareSelectionListener2) source;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.MainDialog);

        // Fares come only from the arguments set by newInstance; without arguments the map stays
        // empty and the fare spinner gets no names.
        if (getArguments() != null) {
            List<Fare> initFares = getArguments().getParcelableArrayList(ARG_FARES);

            for (Fare f : initFares) {
                faresByName.put(f.getName(), f);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_vcard_new, container, false);

        vcardSpinner = view.findViewById(R.id.d_add_vcard_vcard);
        vcardSpinner.setOnSelectListener(vcardSelectListener);
        // Filling is posted to run 50 ms later on the spinner's queue rather than during
        // onCreateView.
        vcardSpinner.postDelayed(() -> AddVirtualCardDialog.this.fillVcardSpinner(), 50);

        nameInput = view.findViewById(R.id.d_add_vcard_name);
        // The default name numbers the new card one past TagsFragment.countVirtualCards(): with 2
        // existing cards the template gets 3.
        String defName = getString(R.string.virtual_card_name_template, TagsFragment.countVirtualCards() + 1L);
        nameInput.setText(defName);
        // On Done an empty name is marked invalid and the keyboard stays up; otherwise the
        // keyboard is hidden.
        nameInput.setOnImeAction(EditorInfo.IME_ACTION_DONE, () -> {
            if (TextUtils.isEmpty(nameInput.getText())) {
                nameInput.markInvalid();
                return;
            }
            nameInput.setKeyboardVisible(false);
        });

        payFromSpinner = view.findViewById(R.id.d_add_vcard_pay_from);
        payFromSpinner.setOnSelectListener(payFromSelectListener);

        linkAccountSpinner = view.findViewById(R.id.d_add_vcard_account);

        priceView = view.findViewById(R.id.d_add_vcard_price);
        aftermathView = view.findViewById(R.id.d_add_vcard_aftermath);

        CommonButtonLight buttonAdd = view.findViewById(R.id.d_add_vcard_btn_buy);
        buttonAdd.setOnClickListener(buyClickListener);

        CommonButtonLightAccent buttonCancel = view.findViewById(R.id.d_add_vcard_btn_cancel);
        buttonCancel.setOnClickListener(view1 -> dismiss());

        return view;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Dropped so the dialog holds no reference to a host it is no longer attached to.
        listener = null;
    }

    //endregion
}
