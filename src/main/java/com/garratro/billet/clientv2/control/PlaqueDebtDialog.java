/*
 * Shows an expandable panel describing a debt from an EventEntry and lets the user pay it. show
 * stores the event, clears and collapses any previous content, inflates a fresh layout, fills in
 * the amount, card name and account, then expands. A pay click calls BilletApi.reauthorizeAcl with
 * the event's pan hash. onPayResult shows a success or error toast and collapses the panel.
 */
package com.garratro.billet.clientv2.control;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.ExpandableContainer;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network.StringResultListener;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.utils.DateFormatUtils;

/**
 * Plaque debt expandable view.
 */
public class PlaqueDebtDialog extends ExpandableContainer {
    private CommonButtonLight payButton;
    private EventEntry event;

    public PlaqueDebtDialog(View rootView, String focusId, Runnable tryGetFocus) {
        super(rootView, focusId, tryGetFocus);
    }

    /**
     * An error toast appears when error is non-null, a success toast otherwise; the panel
     * collapses either way.
     */
    private void onPayResult(String opId, ApiError error) {
        if (error != null)
            Toast.makeText(rootView.getContext(), R.string.c_plaque_debt_pay_error, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(rootView.getContext(), R.string.c_plaque_debt_pay_success, Toast.LENGTH_LONG).show();

        collapseIfExpanded();
    }

    /**
     * Held in a field, so every pay request reuses the same listener instance.
     */
    private final StringResultListener payResultListener = this::onPayResult;

    private void onPayClicked(View v) {
        StringResultListener listener = payResultListener;

        // Once removed, the pay listener stays unset until show inflates new content.
        if (payButton != null) // prevent double click
            payButton.setOnClickListener(null);

        // Uses the event from the latest show call. The button only exists after show has set
        // it.
        BilletApi.reauthorizeAcl(event.getPanHash(), listener);
    }

    /**
     * The same instance is reattached to each new pay button that show inflates.
     */
    private final View.OnClickListener payClickListener = this::onPayClicked;

    private void onCloseClicked(View v) {
        collapseIfExpanded();
    }

    /**
     * Each call replaces the previous content. Calling show twice collapses the first panel before
     * the second one expands.
     */
    public void show(EventEntry data) {
        event = data;
        clearContent();
        collapseIfExpanded();

        View container = LayoutInflater.from(rootView.getContext()).inflate(R.layout.content_plaque_debt, null);

        CommonButtonLightAccent closeButton = container.findViewById(R.id.c_plaque_debt_btn_close);
        closeButton.setOnClickListener(this::onCloseClicked);

        payButton = container.findViewById(R.id.c_plaque_debt_btn_pay);
        payButton.setOnClickListener(payClickListener);

        TextView msg = container.findViewById(R.id.c_plaque_debt_msg);

        // The currency unit looked up from the event's code supplies the number of fraction digits
        // used to format the amount.
        CurrencyUnit unit = CurrencyUnit.forCode(event.getAmountCurrency());
        String amount = DateFormatUtils.formatAmount(event.getAmount(), unit.getFractionDigits(), event.getAmountCurrency());
        msg.setText(msg.getContext().getString(R.string.c_plaque_debt_msg, amount));

        TextView card = container.findViewById(R.id.c_plaque_debt_card);
        // TextUtils.isEmpty treats both null and "" as empty, so either shows the not-known text.
        if (!TextUtils.isEmpty(event.getIdTagName()))
            card.setText(event.getIdTagName());
        else
            card.setText(R.string.c_plaque_debt_card_not_known);

        TextView account = container.findViewById(R.id.c_plaque_debt_account);
        Account eventAccount = null;
        // Only ids above 0 are looked up. A zero or negative id, or no stored record, leaves
        // eventAccount null and shows the not-known text.
        if (event.getAccountId() > 0)
            eventAccount = App.getBoxStore().boxFor(Account.class).get(event.getAccountId());

        if (eventAccount != null)
            account.setText(eventAccount.getName() + ", " + eventAccount.getFormattedBalance());
        else
            account.setText(R.string.c_plaque_debt_account_not_known);

        setContent(container);
        expandIfCollapsed();
    }
}
