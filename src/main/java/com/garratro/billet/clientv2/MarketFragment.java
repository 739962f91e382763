/*
 * Shows the fares that can be bought and runs the purchase of one. When the view state is
 * restored, the loading banner is shown and the fare list is requested from the server.
 * onFaresLoaded keeps the ticket-type fares, replaces the stored fares and their fare-tag links in
 * one transaction, and then refreshFares rebuilds the list from the store and picks which banner
 * to show. Choosing a fare first checks held tickets for the same fare and period. startCheckout
 * then gathers accounts and linked tags and opens CheckoutDialog. That dialog calls back onPaid or
 * onProceed to send the purchase, and onCheckoutResponse stores the returned ticket. The
 * checkoutPending flag is shared between startCheckout and onDismissed.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.adapter.FareAdapter;
import com.garratro.billet.clientv2.di.ConfirmView;
import com.garratro.billet.clientv2.di.FareSelectionListener;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.control.ExpandableContainer;
import com.garratro.billet.commonlib.control.SnackbarMessage;
import com.garratro.billet.commonlib.data.dto.AccountInfo;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.LinkFareTag;
import com.garratro.billet.commonlib.data.dto.LinkFareTagEntityInfo;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.Ticket;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network.StringResultListener;
import com.garratro.billet.commonlib.utils.ViewUtils;

import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MarketFragment extends BaseFragment
        implements FareSelectionListener,
        CheckoutDialog.CheckoutListener {

    /**
     * Blocks a second checkout dialog. It is set only once a dialog is shown and cleared by
     * onDismissed.
     */
    private boolean checkoutPending = false;

    /**
     * Set in onAttach from the host context or the parent fragment and cleared in onDetach; the
     * header's back action goes through it.
     */
    private ConfirmView listener;

    private LinearLayout storeLayout;

    private FrameLayout loadingBanner;
    private FrameLayout noFaresBanner;

    /**
     * Created in onCreateView with this fragment as its selection listener, so a fare picked in a
     * row arrives in onFareChosen; refreshFares writes into it.
     */
    private FareAdapter fareAdapter;

    /**
     * Arguments are an empty Bundle; nothing is read back from them.
     */
    public static MarketFragment newInstance() {
        MarketFragment instance = new MarketFragment();
        instance.setArguments(new Bundle());
        return instance;
    }

    private void loadFares() {
        // The two nulls are passed through as given; the answer always comes back in
        // onFaresLoaded.
        BilletApi.getFares(null, null, this::onFaresLoaded);
    }

    /**
     * Returns false when detached or when no purchasable entry results; the caller then shows the
     * no-fares banner. Each stored fare is expanded by splitByPeriod, and a null result adds
     * nothing. Example: fare A splits into 3 entries and fare B returns null, so the adapter gets
     * 3 entries and the method returns true.
     */
    private boolean refreshFares() {
        if (getContext() == null) {
            return false;
        }
        List<Fare> fares = App.getBoxStore().boxFor(Fare.class).getAll();
        List<Fare> purchasables = new ArrayList<>();

        for (Fare f : fares) {
            ArrayList<Fare> autoExtends = f.splitByPeriod(getContext());
            if (autoExtends != null) {
                purchasables.addAll(autoExtends);
            }
        }

        fareAdapter.setFares(purchasables);

        return purchasables.size() > 0;
    }

    private void startCheckout(Fare fare) {
        if (checkoutPending) {
            return;
        }

        // Copied into an ArrayList so the dialog factory below receives that type; an empty result
        // means no account has the fare's currency with enough balance.
        ArrayList<Account> candidates = new ArrayList<>(getAccountsForFare(fare));
        if (candidates.size() == 0) {
            showConfirmation(getString(R.string.err_not_enough_money), null, null);
            return;
        }

        // Collects the distinct positive tag ids linked to this fare. Example: links (fare 5, tag
        // 3), (5, 3), (5, 0) and (6, 4) give [3] for fare 5. Links exist only for tags known
        // locally, as built in onFaresLoaded.
        long[] allowedTags = App.getBoxStore()
                .boxFor(LinkFareTag.class)
                .query()
                    .greater(LinkFareTagEntityInfo.tagIdProperty, 0L)
                    .equal(LinkFareTagEntityInfo.fareIdProperty, fare.getId())
                .build()
                    .property(LinkFareTagEntityInfo.tagIdProperty)
                .distinct()
                    .findLongs();

        // Without a linked tag there is nothing to pay with, so the dialog is not opened.
        if (allowedTags.length == 0) {
            showConfirmation(getString(R.string.f_market_unexpected_error), null, null);
            return;
        }

        CheckoutDialog
                .newInstance(allowedTags, candidates, fare)
                .show(getChildFragmentManager(), CheckoutDialog.class.getSimpleName());

        // Set only after the dialog is shown, so each early return above leaves the flag false and
        // the user can choose again.
        checkoutPending = true;
    }

    /**
     * Keeps accounts whose currency matches the fare's price currency ignoring case, and whose
     * balance is at least the price. Example: a fare at 2.0 in "EUR" with accounts eur 2.0, EUR
     * 1.5 and USD 10.0 keeps only the first, because an equal balance counts.
     */
    public static List<Account> getAccountsForFare(Fare fare) {
        List<Account> tmp = App.getBoxStore()
                .boxFor(Account.class)
                    .query()
                        .equal(AccountInfo.currencyProperty, fare.getPriceCurrency(), QueryBuilder.StringOrder.CASE_INSENSITIVE)
                    .build()
                .find();

        List<Account> result = new ArrayList<>();

        for (Account q : tmp) {
            if (q.getBalance() >= fare.getPrice()) {
                result.add(q);
            }
        }

        return result;
    }

    /**
     * Runs as the positive action of the duplicate-ticket warning, so it passes through the same
     * checkoutPending guard as a direct choice.
     */
    private void proceedCheckout(Fare fare) {
        startCheckout(fare);
    }

    /**
     * The checkout banner from onProceed is hidden first, so it clears on success and on both
     * failure paths.
     */
    private void onCheckoutResponse(String response, ApiError error) {
        showStatus(false, null);

        // On a server error nothing is stored; the message is shown only while the fragment still
        // has a context.
        if (error != null) {
            AuditEvent.logException(error);

            ViewUtils.reportException(error);

            if (getContext() != null) {
                showConfirmation(getString(error.getMessageRes()), null, null);
            }
            return;
        }

        Ticket t;
        try {
            // A parse failure jumps to the catch below before anything is stored; the purchase
            // date is the device's current time at the moment the response is handled.
            t = Ticket.fromJsonString(response);
            t.setPurchaseDate(new Date());
            App.getBoxStore().boxFor(Ticket.class).put(t);

            if (getContext() != null) {
                new SnackbarMessage(storeLayout).show(getString(R.string.f_market_checkout_approve), null, null);
            }

        } catch (JSONException e) {
            AuditEvent.logException(e);

            ViewUtils.reportException(e);

            if (getContext() != null) {
                showConfirmation(getString(R.string.err_fares_checkout_error), null, null);
            }
        }
    }

    /**
     * Handles the fare list response. An error, an empty response or a JSON failure still reaches
     * the finally block, which rebuilds the list from whatever fares are already stored.
     */
    private void onFaresLoaded(String response, ApiError error) {
        // Returning here, before the try, skips the finally block, so the banners of a detached
        // fragment are left untouched.
        if (getContext() == null) {
            return;
        }

        // Parsed fares are held here and written only after the whole array has parsed, so a JSON
        // failure midway leaves the stored fares as they were.
        final ArrayList<Fare> tmpList = new ArrayList<>();
        try {
            if (error != null) {
                if (getContext() != null) {
                    error.log();
                    showConfirmation(getString(error.getMessageRes()), null, null);
                }
                // Returning inside try still runs the finally block, which rebuilds the list from
                // the fares already stored.
                return;
            }

            if (TextUtils.isEmpty(response)) {

                showConfirmation(getString(R.string.err_fares_loading_error), null, null);

                return;
            }

            JSONArray array = new JSONArray(response);

            for (int i = 0; i < array.length(); i++) {
                Fare fare = Fare.fromJson(getContext(), array.getJSONObject(i));
                // Null results and fares that are not ticket types are dropped.
                if (fare != null && fare.isTicketType()) {
                    tmpList.add(fare);
                }
            }

            // A link is written only for tag ids found in the local NfcTag box; unknown ids get no
            // link, so startCheckout cannot offer them.
            Runnable batch = () -> {
                // Replace the stored fares and rebuild the fare-tag links for known tags
                App.getBoxStore().boxFor(Fare.class).removeAll();
                App.getBoxStore().boxFor(Fare.class).put(tmpList);

                App.getBoxStore().boxFor(LinkFareTag.class).removeAll();
                for (Fare s : tmpList) {
                    for (Long tagId : s.getTagIds()) {
                        NfcTag tag = App.getBoxStore().boxFor(NfcTag.class).get(tagId);
                        if (tag != null) {
                            App.getBoxStore().boxFor(LinkFareTag.class).put(new LinkFareTag(s.getId(), tagId));
                        }
                    }
                }
            };
            // Running the removals and puts in one transaction commits the fare and link
            // replacement together.
            App.getBoxStore().runInTx(batch);

            App.getBoxStore().boxFor(LinkFareTag.class).getAll();

        } catch (JSONException e) {
            AuditEvent.logException(e);

            ViewUtils.reportException(e);

            // The string comes from the application context.
            showConfirmation(App.getContext().getString(R.string.err_fares_loading_error), null, null);

        } finally {
            // This runs after success and after every failure, so the banner state always matches
            // the stored fares.
            ViewUtils.setVisibility(loadingBanner, View.INVISIBLE);

            // The visible state is decided from the store, not from tmpList, so after a failure
            // the fares stored earlier stay listed.
            if (refreshFares()) {
                ViewUtils.setVisibility(storeLayout, View.VISIBLE);
                ViewUtils.setVisibility(noFaresBanner, View.INVISIBLE);
            } else {
                ViewUtils.setVisibility(storeLayout, View.INVISIBLE);
                ViewUtils.setVisibility(noFaresBanner, View.VISIBLE);
            }
        }
    }

    @Override
    public void onFareChosen(Fare fare) {
        // Scans every stored ticket. A duplicate means the same fare id and an expiry time equal,
        // to the millisecond, to the fare's end date.
        for (Ticket t : App.getBoxStore().boxFor(Ticket.class).getAll()) {
            if (t.getFareId() == fare.getId() && Long.compare(t.getExpiryDate().getTime(), fare.getEndDate().getTime()) == 0) {
                // a ticket of this fare for the same period is already held
                String message = getString(R.string.f_market_fare_warning_dup, fare.getName());
                String positive = getString(android.R.string.yes);

                // Only the positive button continues, through proceedCheckout; declining leaves
                // the fragment as it was.
                ViewUtils.showConfirmDialog(getHostContext(),
                        getString(android.R.string.dialog_alert_title),
                        message,
                        positive,
                        android.R.drawable.ic_dialog_alert,
                        () -> proceedCheckout(fare),
                        null);

                return;
            }
        }

        // No held ticket matched, so checkout starts without a warning.
        startCheckout(fare);
    }

    @Override
    public void onProceed(NfcTag tag, Account account, Fare fare) {
        // A missing tag, account or fare from the dialog shows an error and sends no request.
        if (tag == null || account == null || fare == null) {
            showConfirmation(getString(R.string.f_market_unexpected_error), null, null);
            return;
        }

        StringResultListener sl = this::onCheckoutResponse;

        // The checkout banner is shown before the request; onCheckoutResponse hides it first thing
        // on every outcome.
        showStatus(true, getString(R.string.f_market_banner_checkout));

        BilletApi.buyFare(tag, fare, account, sl);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context is tried first, then the parent fragment; if neither implements
        // ConfirmView, attaching fails with a RuntimeException.
        if (context instanceof ConfirmView) {
            listener = (ConfirmView) context;
        } else if (getParentFragment() instanceof ConfirmView) {
            listener = (ConfirmView) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + ConfirmView.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_market, container, false);

        new ExpandableContainer(v.findViewById(R.id.header_inner), getString(R.string.f_market_title), () -> {
            listener.onBackRequested();
        });

        loadingBanner = v.findViewById(R.id.f_market_banner_loading);
        noFaresBanner = v.findViewById(R.id.f_market_banner_no_fares);
        storeLayout   = v.findViewById(R.id.f_market_store);

        ListView lv = v.findViewById(R.id.f_tickets_list);
        fareAdapter = new FareAdapter(getContext(), this);
        lv.setAdapter(fareAdapter);

        return v;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Runs each time the view state is restored, so every recreated view shows the loading
        // banner and asks the server again.
        ViewUtils.setVisibility(loadingBanner, View.VISIBLE);

        loadFares();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    /**
     * Payment confirmed in the dialog follows the same path as onProceed, including its null
     * checks.
     */
    @Override
    public void onPaid(NfcTag tag, Account account, Fare fare) {
        onProceed(tag, account, fare);
    }

    @Override
    public void onDismissed() {
        // Clearing the flag here lets the next startCheckout open a new dialog.
        checkoutPending = false;
    }
}
