/*
 * Drives the screen that lists the user's NFC tags and cards from the ObjectBox store, and the
 * events, QR payments, top-ups and blocking actions started from it. After the view state is
 * restored it fetches accounts and then tags from BilletApi, replaces both local boxes inside
 * transactions and rebuilds the horizontal tag pager from the store. The tag shown first in the
 * pager sets selectedTagId, which drives the events list and pull-to-refresh. Adapter, dialog and
 * payment-panel callbacks arrive through the listener interfaces; each sends a BilletApi request
 * whose reply handler writes to the store, then updates the adapter or shows a confirmation,
 * returning early once getContext() is null.
 */
package com.garratro.billet.clientv2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.adapter.EventAdapter;
import com.garratro.billet.clientv2.adapter.NfcTagAdapter;
import com.garratro.billet.clientv2.adapter.PageIndicatorDecoration;
import com.garratro.billet.clientv2.di.AccountActions;
import com.garratro.billet.clientv2.di.EventListener;
import com.garratro.billet.clientv2.di.FareSelectionListener2;
import com.garratro.billet.clientv2.di.MainActivityHolder;
import com.garratro.billet.clientv2.di.NfcTagDialogView;
import com.garratro.billet.clientv2.di.NfcTagReadListener;
import com.garratro.billet.clientv2.di.NfcTagScanListener;
import com.garratro.billet.clientv2.di.NfcTagStateHandler;
import com.garratro.billet.clientv2.di.ServiceControl;
import com.garratro.billet.clientv2.di.ServiceController;
import com.garratro.billet.clientv2.di.TagSheetView;
import com.garratro.billet.clientv2.di.TicketActionListener;
import com.garratro.billet.clientv2.di.TicketOrderListener;
import com.garratro.billet.clientv2.control.NfcView;
import com.garratro.billet.clientv2.control.PlaqueDebtDialog;
import com.garratro.billet.clientv2.control.QrCodePanel;
import com.garratro.billet.clientv2.map.ScanCode;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.AmountInputDialog;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.NfcTagInputDialog;
import com.garratro.billet.commonlib.control.SnackbarMessage;
import com.garratro.billet.commonlib.data.Check3Ds0Result;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountInfo;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.EventEntryEntityInfo;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.LinkFareTag;
import com.garratro.billet.commonlib.data.dto.LinkFareTagEntityInfo;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;
import com.garratro.billet.commonlib.data.dto.QrTokenCache;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network.StringResultListener;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.network2.ApiException;
import com.garratro.billet.commonlib.prefs.CurrencyUnit;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.tip.TipConfig;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.Pair;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import io.objectbox.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each child (adapter, dialogs, payment panels) reports back to this one instance through the
 * interfaces listed here. Whoever holds the fragment must implement TagsHost, which onAttach
 * enforces.
 */
public class TagsFragment extends BaseFragment implements
        NfcTagAdapter.NfcTagListener,
        NfcTagStateHandler,
        TicketActionListener,
        TicketOrderListener,
        NfcTagReadListener,
        NfcTagScanListener,
        FareSelectionListener2,
        EventListener,
        MainActivityHolder,
        NfcTagInputDialog.Listener,
        ScanQrFareDialog.ScanResultListener,
        PayCodeDialog.PaymentResultListener,
        QrPaymentDialog.QrPaymentListener,
        CheckboxButtonsDialog.ButtonListener,
        AmountInputDialog.Listener,
        PaymentWebDialog.PaymentListener {

    /**
     * Set by the add menu before startPaymentFlow. showPaymentDialog reads it to open
     * PayCodeDialog for TYPE_CODE or ScanQrFareDialog otherwise; it defaults to TYPE_CODE.
     */
    private enum AddMode { TYPE_CODE, TYPE_SCAN };

    /**
     * Calls the fragment makes to whatever holds it: openDrawer from the header button, reloadData
     * after an auth error in the sync, and deleteEvent from the events list.
     */
    public interface TagsHost extends BaseFragmentListener {
        void openDrawer();
        void reloadData();
        void deleteEvent(long eventId);
    }

    /**
     * Set in onAttach and cleared in onDetach. Calls made through it from late callbacks must
     * check for null, as onEventDelete does.
     */
    private TagsHost host4;
    /**
     * Replaced by every loadTagsList, so network handlers that may run before the first load check
     * it for null.
     */
    private NfcTagAdapter tagsAdapter;
    private ListView eventsList;
    private RecyclerView tagsView;
    private SwipeRefreshLayout swipeRefresh;
    private PlaqueDebtDialog header;
    private View rootView;
    /**
     * qrPayment and nfcPayment are created together by initPaymentContainer and stay null until
     * then. onPause, onDetach and isLocked check them before use.
     */
    private ServiceControl qrPayment = null;
    private ServiceController nfcPayment = null;
    /**
     * cardDialog and tagDialog are kept so that handleTag can pass a freshly read tag to whichever
     * one is visible, instead of requesting a QR token.
     */
    private NfcTagDialogView cardDialog;
    private TagSheetView tagDialog;
    /**
     * Id of the tag first in the pager, or 0 when there is none. Only onFirstTagChanged writes it,
     * so refreshSelectedTag and the event and account reply handlers always act on the current
     * selection.
     */
    private long selectedTagId = 0;
    /**
     * Last token taken from a tap reply in onTagTapResult. It is also cached per tag through
     * QrTokenCache for the network-error fallback.
     */
    private volatile String qrPayload;
    /**
     * Stops a second popup from stacking on repeated taps of the add button. The menu's dismiss
     * listener clears it.
     */
    private boolean addMenuOpen = false;
    private AddMode addMode = AddMode.TYPE_CODE;
    /**
     * Set by onTagLongPressed and read by onConfirm. It stays 0 if no top-up was requested.
     */
    private long topUpTagId = 0;
    /**
     * Taken from the Check3Ds0Result just before PaymentWebDialog opens for a top-up.
     */
    private String orderNumber = "";
    /**
     * The reply handlers are held as fields, so every account and event request shares one handler
     * instance. refreshListener starts refreshSelectedTag when the user pulls down.
     */
    private final StringResultListener accountsCallback = (response, error) -> onAccountLoaded(response, error);
    private final StringResultListener eventsCallback = (response, error) -> onEventsLoaded(response, error);
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = () -> refreshSelectedTag();

    /**
     * Queues four tips: the drawer toggle, the add button, the first fully visible tag card and
     * that card's action icon, then asks the screen to show the next one. The add-button target
     * stays null when both add options are hidden, and both item targets stay null when no card is
     * completely visible. Each tip has its own key, such as hsTagAdd.
     */
    private void showOnboardingHints() {
        if (getContext() == null) {
            return;
        }

        View addButton = null;

        if (rootView != null && (!ClientSettings.getInstance().isAddBankHidden() || !ClientSettings.getInstance().isAddTransportHidden())) {
            addButton = rootView.findViewById(R.id.f_tags_fab);
        }

        View firstTagItem = null;
        View firstActionButton = null;

        // Only a completely visible card is used, so a tip never targets a card half scrolled off
        // the snapping pager.
        if (tagsView != null) {
            LinearLayoutManager manager = (LinearLayoutManager) tagsView.getLayoutManager();
            if (manager != null && manager.findFirstCompletelyVisibleItemPosition() != RecyclerView.NO_POSITION) {
                firstTagItem = manager.findViewByPosition(manager.findFirstCompletelyVisibleItemPosition());
                firstActionButton = (firstTagItem == null) ? null : firstTagItem.findViewById(R.id.item_tag_action_icon);
            }
        }

        getScreen().enqueue(TipConfig.builder()
                        .setTarget(header != null ? header.getToggleButton() : null)
                        .setCircular(true)
                        .setOffset(0)
                        .setTextRes(R.string.hint_drawer_text)
                        .setAlternateLayout(false)
                        .setKey("hsDrawer")
                        .build())
                .enqueue(TipConfig.builder()
                        .setTarget(addButton)
                        .setCircular(true)
                        .setOffset(8)
                        .setTextRes(R.string.hint_tag_add_text)
                        .setAlternateLayout(true)
                        .setKey("hsTagAdd")
                        .build())
                .enqueue(TipConfig.builder()
                        .setTarget(firstTagItem)
                        .setCircular(false)
                        .setOffset(8)
                        .setTextRes(R.string.hint_tag_item_text)
                        .setAlternateLayout(false)
                        .setKey("hsTagItem")
                        .build())
                .enqueue(TipConfig.builder()
                        .setTarget(firstActionButton)
                        .setCircular(true)
                        .setOffset(8)
                        .setTextRes(R.string.hint_tag_action_text)
                        .setAlternateLayout(false)
                        .setKey("hsTagAction")
                        .build()).showNext();
    }

    /**
     * Counts stored tags whose nfcType equals bank_card, ignoring case. showNewBankCardDialog uses
     * it to number the default name: with 2 bank cards stored, the next card is offered as number
     * 3.
     */
    public static long countBankCards() {
        return App.getBoxStore()
                .boxFor(NfcTag.class)
                .query()
                .equal(NfcTagEntityInfo.nfcType, "bank_card", QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build()
                .count();
    }

    /**
     * Same count for transport_card. The pairing and order callbacks branch on whether it is 0,
     * exactly 1 or more.
     */
    public static long countTransportCards() {
        return App.getBoxStore()
                .boxFor(NfcTag.class)
                .query()
                .equal(NfcTagEntityInfo.nfcType, "transport_card", QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build()
                .count();
    }

    /**
     * Same case-insensitive count for virtual_card tags.
     */
    public static long countVirtualCards() {
        return App.getBoxStore()
                .boxFor(NfcTag.class)
                .query()
                .equal(NfcTagEntityInfo.nfcType, "virtual_card", QueryBuilder.StringOrder.CASE_INSENSITIVE)
                .build()
                .count();
    }

    /**
     * Counts every stored account without a query. Several flows branch on whether the count is
     * below 1, exactly 1 or more.
     */
    private long countAccounts() {
        return App.getBoxStore().boxFor(Account.class).count();
    }

    /**
     * Ids of 0 or less skip the query and return null, so a tag with no account resolves to null.
     * Otherwise it returns the first account with that id, or null if none is stored.
     */
    private Account findAccountById(long accountId) {
        Account ac = null;

        if (accountId > 0) {
            ac = App.getBoxStore()
                    .boxFor(Account.class)
                    .query()
                    .equal(AccountInfo.idProperty, accountId)
                    .build()
                    .findFirst();
        }

        return ac;
    }

    /**
     * Null or empty names skip the query. Otherwise it matches the name ignoring case and takes
     * the first hit, so two accounts whose names differ only in case resolve to just one of them.
     */
    private Account findAccountByName(String accountName) {
        Account ac = null;

        if (!TextUtils.isEmpty(accountName)) {
            ac = App.getBoxStore()
                    .boxFor(Account.class)
                    .query()
                    .equal(AccountInfo.nameProperty, accountName, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                    .build()
                    .findFirst();
        }

        return ac;
    }

    /**
     * Attaches an empty argument bundle. The fragment reads all its data from the store and from
     * ClientSettings, not from arguments.
     */
    public static TagsFragment newInstance() {
        Bundle args = new Bundle();
        TagsFragment instance = new TagsFragment();
        instance.setArguments(args);
        return instance;
    }

    // True when at least one fare can be paid by some usable tag.
    public static boolean hasPayableTag(List<Fare> fares) {
        // Stops at the first fare that has a payable tag. Each fare checked costs a full scan of
        // accounts and tags, and an empty list gives false.
        for (Fare fare : fares) {
            if (findPayableTags(fare.getPrice(), fare.getCurrency()).size() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * First collects the ids of accounts whose canPay accepts this price and currency. It then
     * walks all tags ordered by name and keeps those that are neither isBlocked nor
     * isSystemBlocked and are either virtual or on a collected account. Example: accounts 7 and 9,
     * where only 7 can pay; a tag on 7 and a virtual tag on 9 are kept, but a plain tag on 9 is
     * not.
     */
    public static List<NfcTag> findPayableTags(double price, String currency) {
        List<NfcTag> tags = new LinkedList<>();
        List<Long> accountIds = new LinkedList<>();

        for (Account account : App.getBoxStore().boxFor(Account.class).getAll()) {
            if (account.canPay(price, currency)) {
                accountIds.add(account.getId());
            }
        }

        for (NfcTag tag : App.getBoxStore().boxFor(NfcTag.class).query().order(NfcTagEntityInfo.nfcName).build().find()) {
            if (!tag.isBlocked() && !tag.isSystemBlocked() && (tag.isVirtual() || accountIds.contains(tag.getAccountId()))) {
                tags.add(tag);
            }
        }

        return tags;
    }

    /**
     * Handles the reply to createVirtualCard. It parses the created tag, stores it, then on the UI
     * thread adds it to the adapter and hides the empty labels, and finally shows the network info
     * dialog. A null response is parsed as an empty string, so it fails in JSONObject and ends in
     * the same save error as malformed JSON.
     */
    private void onTagSaveFromServer(String response, ApiError error) {
        if (getContext() == null) {
            return;
        }

        if (error != null) {
            if (getContext() != null) {
                showConfirmation(getString(error.getMessageRes()), null, null);
            }

            return;
        }

        try {
            NfcTag tag = NfcTag.fromJsonObject(new JSONObject(response == null ? "" : response));

            if (tag == null) {
                if (getContext() != null) {
                    showConfirmation(getString(R.string.err_saving_tag), null, null);
                }
            } else {
                // The tag is stored before the UI updates, so any later loadTagsList, which reads
                // from the store, already includes it.
                App.getBoxStore().boxFor(NfcTag.class).put(tag);

                ViewUtils.runOnUiThread(() -> {
                    updateTagInAdapter(tag);
                });

                ViewUtils.runOnUiThread(() -> {
                    refreshAdapterIfNeeded();
                });

                showNetworkHint();
            }
        } catch (JSONException e) {
            AuditEvent.logException(e);

            if (getContext() != null) {
                showConfirmation(getString(R.string.err_saving_tag), null, null);
            }
        }
    }

    /**
     * Uses INVISIBLE rather than GONE, so both labels keep their space in the layout. It does
     * nothing before the view exists or if either label is missing.
     */
    private void setEmptyLabelsVisible(boolean visible) {
        if (rootView == null) {
            return;
        }

        TextView labelUpper = rootView.findViewById(R.id.f_tags_label_no_tags_upper);
        TextView labelLower = rootView.findViewById(R.id.f_tags_label_no_tags_lower);

        if (labelUpper != null && labelLower != null) {
            int visFlag = (visible) ? View.VISIBLE : View.INVISIBLE;

            ViewUtils.setVisibility(labelUpper, visFlag);
            ViewUtils.setVisibility(labelLower, visFlag);
        }
    }

    /**
     * Only hides the empty labels. The adapter itself is updated by addTagAsync.
     */
    private void refreshAdapterIfNeeded() {
        if (tagsAdapter != null && getContext() != null) {
            setEmptyLabelsVisible(false);
        }
    }

    private void updateTagInAdapter(NfcTag tag) {
        if (tagsAdapter != null) {
            tagsAdapter.addTagAsync(tag);
        }
    }

    /**
     * Pull-to-refresh is enabled only while at least one tag exists.
     */
    private void setRefreshEnabled(ArrayList tagList) {
        swipeRefresh.setEnabled(tagList.size() > 0);
    }

    /**
     * Goes through onFirstTagChanged with null. That shows an empty events list, disables refresh
     * and resets selectedTagId to 0, unless nothing was selected already.
     */
    private void clearSelectedTag() {
        onFirstTagChanged((NfcTag) null);
    }

    /**
     * Returns without wiring anything when every add option is off: both add kinds hidden, virtual
     * cards and QR scan not allowed, and QR prefixes null. Otherwise it sets only the button's
     * click listener; the button's visibility is left unchanged.
     */
    private void updateTagsFabVisibility() {
        if (ClientSettings.getInstance().isAddBankHidden()
                && ClientSettings.getInstance().isAddTransportHidden()
                && !ClientSettings.getInstance().isVirtualCardAllowed()
                && !ClientSettings.getInstance().isQrScanAllowed()
                && ClientSettings.getInstance().getQrPrefixes() == null) {
            return;
        }

        FloatingActionButton fabTags = rootView.findViewById(R.id.f_tags_fab);

        if (fabTags != null) {
            fabTags.setOnClickListener(fabClickListener);
        }
    }

    private void hideProgress() {
        showStatus(false, null);
    }

    /**
     * Posts loadTagsList to the UI thread, because it sets a new adapter on the RecyclerView and
     * is called from network reply handlers.
     */
    private void reloadTags() {
        ViewUtils.runOnUiThread(() -> {
            loadTagsList();
        });
    }

    /**
     * Rebuilds the adapter from every stored tag ordered by name, so it reflects whatever the sync
     * or the handlers stored before this call. Edit mode is switched on only when NFC payment or
     * virtual cards are allowed and the saved nfcSupported flag is true. The onboarding tips are
     * scheduled 500 ms later, after the new adapter's items have a chance to lay out, and the last
     * event is loaded into the header.
     */
    private void loadTagsList() {
        final ArrayList<NfcTag> tagList = new ArrayList<>(App.getBoxStore()
                .boxFor(NfcTag.class)
                .query()
                .order(NfcTagEntityInfo.nfcName)
                .build()
                .find());

        tagsAdapter = new NfcTagAdapter(this, tagList);
        // Stable ids must be set before setAdapter, because RecyclerView rejects the change once
        // the adapter has registered observers.
        tagsAdapter.setHasStableIds(true);
        tagsView.setAdapter(tagsAdapter);

        boolean paymentAvailable = ClientSettings.getInstance().isNfcPayAllowed()
                || ClientSettings.getInstance().isVirtualCardAllowed();

        if (paymentAvailable && SecurePreferences.getBoolean2("nfcSupported") && tagsAdapter != null && tagsView != null) {
            tagsAdapter.setEditMode(true, tagsView);
        }

        // With at least one tag, the progress status is hidden and the blocked-card notification
        // template is saved in the current locale's text for later use.
        if (tagList.size() > 0) {
            ViewUtils.runOnUiThread(this::hideProgress);
            SecurePreferences.putString2("tagBlockNotifyText", getString(R.string.notification_card_blocked_template));
        }

        ViewUtils.runOnUiThread(() -> setRefreshEnabled(tagList));

        // An empty store shows the no-tags labels. Any other count hides them.
        setEmptyLabelsVisible(tagList.size() == 0);

        eventsList.postDelayed(this::showOnboardingHints, 500);

        if (header != null) {
            TripsFragment.loadLastEventInto(header);
        }
    }

    /**
     * A block counts as done only with no error and a non-null response. The user-blocked flag is
     * then set and saved locally, because the response body is not read. The status banner is
     * cleared in both branches.
     */
    private void onTagBlockResult(NfcTag tag, String response, ApiError error) {
        if (getContext() == null) {
            return;
        }

        if (error == null && response != null) {
            tag.setUserBlocked(true);

            App.getBoxStore().boxFor(NfcTag.class).put(tag);

            tagsAdapter.updateTagAsync(tag);

            showStatus(false, null);
        } else {
            showStatus(false, null);
            showConfirmation(getString(R.string.f_tags_error_blocking), null, null);
        }
    }

    /**
     * Mirror of onTagBlockResult that clears the user-blocked flag. A failure shows the same
     * blocking error text as a failed block.
     */
    private void onTagUnblockResult(NfcTag tag, String response, ApiError error) {
        if (getContext() == null) {
            return;
        }

        if (error == null && response != null) {
            tag.setUserBlocked(false);
            App.getBoxStore().boxFor(NfcTag.class).put(tag);
            tagsAdapter.updateTagAsync(tag);
            showStatus(false, null);
        } else {
            showStatus(false, null);
            showConfirmation(getString(R.string.f_tags_error_blocking), null, null);
        }
    }

    /**
     * Handles the reply to the editTag sent by onNfcTagRead. On success the tag is stored before
     * the context check, so the store is updated even after detach. Error code 4 maps to
     * err_saving_card_4 and 9 to err_saving_card_9; any other code uses the error's own message.
     */
    private void onTagSaveResult(NfcTag tag, String response, ApiError error) {
        if (error == null) {
            App.getBoxStore().boxFor(NfcTag.class).put(tag);

            if (getContext() != null && tagsAdapter != null) {
                tagsAdapter.updateTagAsync(tag);
                setEmptyLabelsVisible(false);
            }
        } else {
            AuditEvent.logException(error);
            ViewUtils.logError(error);

            if (getContext() != null) {
                int code = error.getCode();
                int messageRes;

                switch (code) {
                    case 4:
                        messageRes = R.string.err_saving_card_4;
                        break;
                    case 9:
                        messageRes = R.string.err_saving_card_9;
                        break;
                    default:
                        messageRes = error.getMessageRes();
                }

                showConfirmation(getString(messageRes), null, null);
            }
        }
    }

    /**
     * Handles the reply to the token request made when a tag is tapped. On a request error it
     * shows a still-valid token cached for this tag through QrTokenCache, and only without one
     * does it show the network error. On success the token is cached before it is shown; a token
     * the cache rejects with IllegalArgumentException is reported as an invalid response.
     */
    private void onTagTapResult(NfcTag tag, String response, ApiError error) {
        if (getContext() == null) {
            return;
        }

        if (error != null) {
            showStatus(false, null);

            String savedToken = QrTokenCache.getValidToken(tag.getId());
            if (!TextUtils.isEmpty(savedToken)) {
                showQrPayment(savedToken);
            } else {
                showConfirmation(getString(R.string.err_network), null, null);
            }

            return;
        }

        try {
            JSONObject obj = new JSONObject(response == null ? "" : response);
            qrPayload = obj.optString("qr");

            if (TextUtils.isEmpty(qrPayload)) {
                // A missing or empty qr field becomes a JSONException, so it shares the
                // invalid-response path below.
                throw new JSONException("No data from server received");
            }

            try {
                QrTokenCache.cacheToken(tag.getId(), qrPayload);
            } catch (IllegalArgumentException ex) {
                AuditEvent.logException(ex);
                ViewUtils.logError(ex);
                throw new JSONException("Cannot parse token!");
            }

            showQrPayment(qrPayload);
        } catch (JSONException e) {
            ViewUtils.logError(e);
            AuditEvent.logException(e);

            // The dialog appears only for an exception with a non-empty message. Both exceptions
            // thrown above carry one.
            if (!TextUtils.isEmpty(e.getMessage())) {
                showConfirmation(getString(R.string.err_invalid_response), null, null);
            }
        }

        // Reached after both success and a parse failure, so the banner is cleared in either case.
        // The request-error branch cleared it earlier and returned.
        showStatus(false, null);
    }

    /**
     * Handles the reply to requestQrToken from onTagEdited. Unlike onTagTapResult there is no
     * cached-token fallback. A null nfcPayment stands for both panels missing, since
     * initPaymentContainer creates them together. The container is requested before the token is
     * sent, because sendQrCode needs qrPayment.
     */
    private void onQrTokenLoaded(String response, ApiError error) {
        if (getContext() == null) {
            return;
        }

        if (error != null) {
            showStatus(false, null);
            showConfirmation(getString(R.string.err_network), null, null);
            return;
        }

        try {
            String token = new JSONObject(response == null ? "" : response).optString("qr");

            if (TextUtils.isEmpty(token)) {
                throw new JSONException("No data from server received");
            }

            LinearLayout banner = rootView.findViewById(R.id.ac_main_tags_list_banner);

            ViewUtils.setVisibility(banner, View.VISIBLE);

            if (nfcPayment == null) {
                ViewUtils.runOnUiThread(this::initPaymentContainer);
            }

            ViewUtils.runOnUiThread(() -> {
                sendQrCode(token);
            });
        } catch (JSONException e) {
            ViewUtils.logError(e);
            AuditEvent.logException(e);

            if (!TextUtils.isEmpty(e.getMessage())) {
                showConfirmation(getString(R.string.err_invalid_response), null, null);
            }
        }

        showStatus(false, null);
    }

    /**
     * Requires qrPayment from initPaymentContainer. It is only called after that has been
     * requested.
     */
    private void sendQrCode(String token) {
        qrPayment.startService(token);
    }

    /**
     * Same steps as the success path of onQrTokenLoaded, but the token goes to the NFC panel
     * instead of the QR panel.
     */
    private void showQrBanner(String token) {
        LinearLayout banner = rootView.findViewById(R.id.ac_main_tags_list_banner);

        ViewUtils.setVisibility(banner, View.VISIBLE);

        if (nfcPayment == null) {
            ViewUtils.runOnUiThread(this::initPaymentContainer);
        }

        ViewUtils.runOnUiThread(() -> {
            sendNfcQrCode(token);
        });
    }

    /**
     * Inflates the payment ViewStub into a FrameLayout holding the NFC and QR containers. Once
     * inflated, the stub is replaced in the hierarchy, so later lookups no longer return a
     * ViewStub and repeat calls do nothing. The QR panel starts with its service disabled. It
     * needs a live view, since getView() is dereferenced directly.
     */
    private void initPaymentContainer() {
        View container = getView().findViewById(R.id.f_tags_payment_container);

        if (container instanceof ViewStub) {
            ViewStub stub = (ViewStub) container;
            FrameLayout root = (FrameLayout) stub.inflate();

            View nfc = root.findViewById(R.id.f_tags_nfc_container);

            nfcPayment = new NfcView(nfc, this);

            View qr = root.findViewById(R.id.f_tags_qr_container);

            qrPayment = new QrCodePanel(qr, this);
            qrPayment.setServiceEnabled(false);
        }
    }

    /**
     * Requires nfcPayment from initPaymentContainer. showQrBanner requests that first.
     */
    private void sendNfcQrCode(String token) {
        nfcPayment.startService(token);
    }

    /**
     * Posts showQrBanner to the UI thread, because it is called from network reply handlers.
     */
    private void showQrPayment(String qrToken) {
        ViewUtils.runOnUiThread(() -> showQrBanner(qrToken));
    }

    /**
     * Handles the reply to deleteTag. On success one store transaction removes the tag's fare
     * links, its events and the tag itself, so no stored row is left pointing at a missing tag. If
     * this was the adapter's last item, the empty labels show and the selection is cleared before
     * the removal is queued. A failure reuses the blocking error text.
     */
    private void onTagDeleted(NfcTag tag, String response, ApiError error) {
        if (getContext() == null) {
            return;
        }

        if (error == null) {

            Runnable r = () -> {
                //Удаляем тег из базы.
                App.getBoxStore().boxFor(LinkFareTag.class)
                        .query()
                        .equal(LinkFareTagEntityInfo.tagIdProperty, tag.getId())
                        .build()
                        .remove();

                App.getBoxStore().boxFor(EventEntry.class)
                        .query()
                        .equal(EventEntryEntityInfo.idTagIdProperty, tag.getId())
                        .build()
                        .remove();

                App.getBoxStore().boxFor(NfcTag.class).remove(tag.getId());
            };

            App.getBoxStore().runInTx(r);

            if (tagsAdapter != null) {
                // getItemCount is read before removeTagAsync, so a count of 1 means this tag is
                // the last one.
                if (tagsAdapter.getItemCount() == 1) {
                    setEmptyLabelsVisible(true);
                    ViewUtils.runOnUiThread(this::clearSelectedTag);
                }

                tagsAdapter.removeTagAsync(tag);
            }
        } else {
            showStatus(false, null);
            showConfirmation(getString(R.string.f_tags_error_blocking), null, null);
        }
    }

    /**
     * Handles the server's events for a tag. The content array is parsed with the localized
     * route_name_not_set text passed to EventEntry.fromJson; entries it rejects are dropped and
     * the rest are stored. An empty response returns with nothing saved, and a parse error is only
     * logged. The displayed list is then reloaded from the store, not from the response.
     */
    private void onEventsLoaded(String response, ApiError error) {
        if (getContext() == null) {
            return;
        }

        // The spinner is stopped before the error check, so it stops on failure too.
        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            ViewUtils.runOnUiThread(this::hideEventsRefreshIndicator);
        }

        if (error != null) {
            if (getContext() != null) {
                showConfirmation(getString(error.getMessageRes()), null, null);
            }

            return;
        }

        ArrayList<EventEntry> eventList = new ArrayList<>();
        NfcTag selectedTag;

        try {
            if (TextUtils.isEmpty(response)) {
                return;
            }

            JSONObject obj = new JSONObject(response);
            JSONArray arr = obj.optJSONArray("content");

            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    EventEntry event = EventEntry.fromJson(arr.getJSONObject(i), getString(R.string.route_name_not_set));

                    if (event != null) {
                        eventList.add(event);
                    }
                }
            }

            if (eventList.size() > 0) {
                App.getBoxStore().boxFor(EventEntry.class).put(eventList);
            }
        } catch (JSONException e) {
            ViewUtils.logError(e);
            return;
        }

        App.getBoxStore().boxFor(EventEntry.class).put(eventList);
        // selectedTagId is read now, not when the request was sent. If the user swiped to another
        // tag meanwhile, that tag's stored events are shown instead.
        selectedTag = (selectedTagId > 0) ? App.getBoxStore().boxFor(NfcTag.class).get(selectedTagId) : null;

        if (selectedTag != null && tagsAdapter != null) {
            loadTagEvents(selectedTag.getId());
        }
    }

    private void hideEventsRefreshIndicator() {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Pull-to-refresh handler. With no selection, or a selected tag no longer in the store, it
     * only stops the spinner. Otherwise it requests the latest 50 events and, when the tag has an
     * account, that account too; onEventsLoaded and onAccountLoaded each stop the spinner.
     */
    private void refreshSelectedTag() {
        if (swipeRefresh == null) {
            return;
        }
        
        if (selectedTagId == 0) {
            swipeRefresh.setRefreshing(false);
            return;
        }

        NfcTag selectedTag = App.getBoxStore().boxFor(NfcTag.class).get(selectedTagId);

        if (selectedTag != null) {
            BilletApi.loadTagEvents(selectedTag.getId(), 50, eventsCallback);

            if (selectedTag.getAccountId() > 0) {
                BilletApi.getAccount(selectedTag.getAccountId(), accountsCallback);
            }
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Reads at most 15 stored events for the tag, from offset 0, ordered by sortDateProperty. Tag
     * id 0 yields an empty list, which clears the events view. The adapter is swapped on the UI
     * thread.
     */
    private void loadTagEvents(long tagId) {
        List<EventEntry> eventList;

        if (tagId == 0) {
            eventList = new ArrayList<>();
        } else {
            eventList = App.getBoxStore().boxFor(EventEntry.class)
                    .query()
                    .equal(EventEntryEntityInfo.idTagIdProperty, tagId)
                    .order(EventEntryEntityInfo.sortDateProperty, 9)
                    .build()
                    .find(0, 15);
        }

        ViewUtils.log("tag id:" + tagId + " events found: " + eventList.size());
        ViewUtils.runOnUiThread(() -> showTagEvents(eventList));
    }

    /**
     * Reads the saved location choice. 0 means none saved yet, so a type-1 dialog asks with
     * Cancel, No and Yes buttons and a remember checkbox, and onButtonSelected handles the answer.
     * 1 (No) opens the payment dialog at 0,0. Any other saved value uses the last known location,
     * but only once location services are on and permission is granted.
     */
    private void startPaymentFlow() {
        int locationIndex = SecurePreferences.getInt2("qrPaymentLocationIndex");

        if (locationIndex == 0) {
            CheckboxButtonsDialog.newInstance(
                    1,
                    getString(R.string.f_tags_qr_location_header),
                    getString(R.string.f_tags_qr_location_message),
                    getString(R.string.f_tags_qr_location_checkbox),
                    false,
                    new String[]{getString(R.string.btn_cancel), getString(R.string.btn_no), getString(R.string.btn_yes)},
                    2
            ).show(getChildFragmentManager(), CheckboxButtonsDialog.class.getSimpleName());
        } else if (locationIndex == 1) {
            showPaymentDialog(0, 0);
        } else if (checkLocationEnabled() && checkLocationPermission()) {
            Pair<Double, Double> location = getLastKnownLocation();
            showPaymentDialog(location.first, location.second);
        }
    }

    /**
     * Tries the GPS last-known fix, then the network one, and falls back to 0,0 when both are
     * null. The caller therefore always gets a pair, with the same coordinates as the no-location
     * choice. Needs location permission and an attached context.
     */
    @SuppressLint("MissingPermission")
    private Pair<Double, Double> getLastKnownLocation() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (location == null) {
            location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        double lat = (location == null) ? 0 : location.getLatitude();
        double lon = (location == null) ? 0 : location.getLongitude();

        return Pair.create(lat, lon);
    }

    /**
     * TYPE_CODE opens PayCodeDialog with no preset arguments; anything else opens the QR scanner.
     * Both receive the coordinates.
     */
    @SuppressLint("MissingPermission")
    private void showPaymentDialog(double lat, double lon) {
        DialogFragment dialog;

        if (addMode == AddMode.TYPE_CODE) {
            dialog = PayCodeDialog.newInstance(null, lat, lon);
            dialog.show(getChildFragmentManager(), PayCodeDialog.class.getSimpleName());
        } else {
            dialog = ScanQrFareDialog.newInstance(lat, lon);
            dialog.show(getChildFragmentManager(), ScanQrFareDialog.class.getSimpleName());
        }
    }

    /**
     * Before Android 6.0 runtime permissions do not exist, so it returns true. Otherwise, without
     * fine location it requests that permission with request code 1, which
     * onRequestPermissionsResult filters on, and returns false so the caller stops.
     */
    private boolean checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                return false;
            }
        }

        return true;
    }

    /**
     * Builds a new EventAdapter on every call from a copy of the list, with this fragment as the
     * event callback. Does nothing before the view exists.
     */
    private void showTagEvents(List<EventEntry> eventList) {
        if (eventsList != null) {
            eventsList.setAdapter(new EventAdapter(eventsList.getContext(), this, new ArrayList<>(eventList)));
        }
    }

    /**
     * Starts the two-step sync. The accounts reply goes to onAccountsLoaded, which then requests
     * tags using the prepared tagsCallback, so tags are only fetched after the accounts reply.
     */
    private void loadAccounts() {
        final StringResultListener tagsCallback = (response, error) -> onTagsLoaded(response, error);

        BilletApi.loadAccounts((response, error) -> onAccountsLoaded(tagsCallback, response, error));
    }

    /**
     * Handles the top-up check started in onConfirm(int, double). A null result is reported like a
     * network error. Otherwise the order number is kept and PaymentWebDialog opens as type 1 with
     * the result.
     */
    private void onCheck3DsResult(final Check3Ds0Result data, ApiException error) {
        if (getContext() == null) {
            return;
        }

        if (error != null || data == null) {
            showConfirmation(getString(R.string.err_network), null, null);
            return;
        }

        orderNumber = data.ordernumber;

        PaymentWebDialog.newInstance(1, data).show(getChildFragmentManager(), PaymentWebDialog.class.getSimpleName());
    }

    /**
     * HTTP status 400 is shown as no receipt being available; any other error uses its own
     * message. On success the response body is handed to HtmlDialog.
     */
    private void onReceiptLoaded(String response, ApiError error) {
        if (getContext() == null) {
            return;
        }

        if (error != null) {
            AuditEvent.logException(error);
            int errorMsg = (error.getHttpStatus() == 400) ? R.string.f_trips_no_receipt : error.getMessageRes();
            showConfirmation(getString(errorMsg), null, null);
        } else {
            HtmlDialog.newInstance(response, "").show(getChildFragmentManager(), HtmlDialog.class.getSimpleName());
        }
    }

    /**
     * Prefers the activity as host, then the parent fragment, and otherwise fails at once with a
     * RuntimeException. This keeps host4 non-null from here until onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof TagsHost) {
            host4 = (TagsHost) context;
        } else if (getParentFragment() instanceof TagsHost) {
            host4 = (TagsHost) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + TagsHost.class.getSimpleName() + " implementation.");
        }

        ViewUtils.log("ON ATTACH");
    }

    /**
     * Drops any header left from a previous view; onCreateView builds a new one.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        header = null;
    }

    /**
     * Sets up a horizontal RecyclerView that PagerSnapHelper snaps one card at a time, with
     * PageIndicatorDecoration, and up to 20 off-screen item views cached. The spinner starts on.
     * It is stopped by an event or account reply, by onFirstTagChanged or by onDetach. No data is
     * loaded here; loading starts in onViewStateRestored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_tags, container, false);
        header = new PlaqueDebtDialog(
                rootView.findViewById(R.id.header_inner),
                getString(R.string.drawer_menu_mytags_title),
                () -> host4.openDrawer());
        tagsView = rootView.findViewById(R.id.ac_main_tags_list);
        tagsView.setItemViewCacheSize(20);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        tagsView.setLayoutManager(layoutManager);
        tagsView.addItemDecoration(new PageIndicatorDecoration(getContext()));
        new androidx.recyclerview.widget.PagerSnapHelper().attachToRecyclerView(tagsView);
        eventsList = rootView.findViewById(R.id.ac_main_tag_events);
        swipeRefresh = rootView.findViewById(R.id.f_tags_swipe_holder);
        swipeRefresh.setColorSchemeColors(ClientSettings.getInstance().getAccentColor());
        swipeRefresh.setOnRefreshListener(refreshListener);
        swipeRefresh.setRefreshing(true);
        return rootView;
    }

    /**
     * When location services are off, it shows a dialog whose button opens the system location
     * settings, and returns false so the payment dialog does not open.
     */
    private boolean checkLocationEnabled() {
        LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        if (androidx.core.location.LocationManagerCompat.isLocationEnabled(lm)) {
            return true;
        } else {
            String title = getString(R.string.dlg_enable_location_title);
            String message = getString(R.string.dlg_enable_location_message);
            String btnText = getString(R.string.dlg_enable_location_btn);

            Runnable callback = () -> openLocationSettings();

            ViewUtils.showConfirmDialog(getContext(), title, message, btnText, android.R.drawable.ic_dialog_alert, callback, null);

            return false;
        }
    }

    private void openLocationSettings() {
        getContext().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    /**
     * Drops the host, stops the spinner and stops the NFC service. Replies that arrive later
     * return early through their getContext() checks.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        host4 = null;

        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            swipeRefresh.setRefreshing(false);
        }

        if (nfcPayment != null) {
            nfcPayment.stopService();
        }
    }

    /**
     * Calls setServiceEnabled(true) on the NFC panel and stops the QR panel if it is running. Both
     * checks allow for panels that were never inflated.
     */
    @Override
    public void onPause() {
        ViewUtils.log("ON PAUSE");
        super.onPause();

        if (nfcPayment != null) {
            nfcPayment.setServiceEnabled(true);
        }

        if (qrPayment != null && qrPayment.isRunning()) {
            qrPayment.stop();
        }
    }

    /**
     * Only request code 1 from checkLocationPermission is handled. An empty result array, which
     * Android sends when the request is interrupted, is ignored. On grant the payment dialog opens
     * with the last known location, which is still 0,0 when there is no fix.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != 1) {
            return;
        }

        if ((grantResults.length == 0)) {
            return;
        }

        if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showConfirmation(getString(R.string.err_location_not_granted_qr), null, null);
        } else {
            Pair<Double, Double> location = getLastKnownLocation();
            showPaymentDialog(location.first, location.second);
        }
    }

    @Override
    public void onResume() {
        ViewUtils.log("ON RESUME");
        super.onResume();
    }

    /**
     * Starts loading each time a view is created: onViewStateRestored runs after onCreateView even
     * with no saved state. It hides the loading view, then starts the account and tag sync after
     * 350 ms and wires the add button after 400 ms.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        ViewUtils.runOnUiThread(this::hideLoadingView);
        ViewUtils.runOnUiThreadDelayed(this::loadAccounts, 350);
        ViewUtils.runOnUiThreadDelayed(this::updateTagsFabVisibility, 400);
    }

    private void hideLoadingView() {
        ViewUtils.hideLoading(rootView);
    }

    private final View.OnClickListener fabClickListener = view -> showAddMenu(view);

    /**
     * Rebuilds the popup from settings on every tap. Entries are ordered by the third argument:
     * pay by code (only with a non-empty QR prefix array), scan QR, add virtual card (which also
     * needs nfcSupported), add transport card, add bank card. The item ids are matched in
     * onAddMenuItemSelected.
     */
    private void showAddMenu(View anchor) {
        if (addMenuOpen) {
            return;
        }

        addMenuOpen = true;

        PopupMenu pm = new PopupMenu(getContext(), anchor);

        if (ClientSettings.getInstance().getQrPrefixes() != null && ClientSettings.getInstance().getQrPrefixes().length > 0) {
            pm.getMenu().add(0, 6, 10, R.string.menu_item_pay_code);
        }

        if (ClientSettings.getInstance().isQrScanAllowed()) {
            pm.getMenu().add(0, 4, 20, R.string.menu_item_add_scan_qr);
        }

        if (ClientSettings.getInstance().isVirtualCardAllowed() && SecurePreferences.getBoolean2("nfcSupported")) {
            pm.getMenu().add(0, 1, 30, getString(R.string.menu_item_add_vurtual));
        }

        if (!ClientSettings.getInstance().isAddTransportHidden()) {
            pm.getMenu().add(0, 2, 40, getString(R.string.menu_item_add_transport));
        }

        if (!ClientSettings.getInstance().isAddBankHidden()) {
            pm.getMenu().add(0, 3, 50, getString(R.string.menu_item_add_bank));
        }

        pm.setOnMenuItemClickListener(this::onAddMenuItemSelected);
        pm.setOnDismissListener(this::onAddMenuDismissed);
        pm.show();
    }

    /**
     * Both QR entries set addMode before startPaymentFlow, because showPaymentDialog reads it,
     * possibly later, after the location dialog. Returning false for an unknown id leaves the
     * click unhandled.
     */
    private boolean onAddMenuItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 1:
                loadVirtualCardFares();
                break;
            case 2:
                showNewTransportCardDialog();
                break;
            case 3:
                showNewBankCardDialog(false);
                break;
            case 4:
                addMode = AddMode.TYPE_SCAN;
                startPaymentFlow();
                break;
            case 5:
                showNewBankCardDialog(true);
                break;
            case 6:
                addMode = AddMode.TYPE_CODE;
                startPaymentFlow();
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Requests all fares with no service code or number, keeps only virtual-card fares and hands
     * them to showVirtualFareDialog. The loading banner stays on while the request runs.
     */
    private void loadVirtualCardFares() {
        androidx.core.util.Consumer<List<Fare>> callback = (list -> showVirtualFareDialog(list));
        loadFares(Fare::isVirtualCardType, callback, null, null, true);
    }

    private void onAddMenuDismissed(PopupMenu menu) {
        addMenuOpen = false;
    }

    /**
     * Requires at least one stored account. The default name is numbered after the stored
     * transport cards, so 3 cards give number 4. The sheet is kept in tagDialog so handleTag can
     * fill it from a scan.
     */
    private void showNewTransportCardDialog() {
        long count = countAccounts();
        Context ctx = getContext();

        if (count < 1) {
            if (ctx != null) {
                showConfirmation(getString(R.string.f_tags_error_no_accounts), null, null);
            }

            return;
        }

        if (ctx != null) {
            String cardName = getString(R.string.transport_card_name_template, countTransportCards() + 1);

            tagDialog = AddTagDialog.newInstance(cardName);
            tagDialog.show(getChildFragmentManager(), "dlgTagNew");
        }
    }

    /**
     * The default name is numbered after the stored bank cards. The dialog is kept in cardDialog
     * so handleTag can route scanned tags to it; multi is passed through unchanged.
     */
    private void showNewBankCardDialog(boolean multi) {
        if (getContext() == null) {
            return;
        }

        String cardName = getString(R.string.bank_card_name_template, countBankCards() + 1);

        cardDialog = NfcPaymentDialog.newInstance(cardName, multi);
        cardDialog.show(getChildFragmentManager(), "dlgCardNew");
    }

    /**
     * Carries the filter and consumer through to onFaresLoaded. The banner is shown only on
     * request, and the QR scan flow passes false.
     */
    private void loadFares(androidx.core.util.Predicate<Fare> filter, androidx.core.util.Consumer<List<Fare>> callback, String serviceCode, String number, boolean showProgress) {
        final StringResultListener resultListener = (response, error) -> onFaresLoaded(filter, callback, response, error);

        if (showProgress) {
            showStatus(true, getString(R.string.f_tags_banner_load_fares));
        }

        BilletApi.getFares(serviceCode, number, resultListener);
    }

    /**
     * Error code 4 shows err_transport_code_not_found with an empty argument; other errors use
     * their own text, and the consumer is not called. The response must be a JSON array. Each
     * object is parsed with the context and kept when Fare.fromJson returns a fare and the filter,
     * if present, accepts it. After a parse error the consumer still receives the fares parsed so
     * far, possibly none.
     */
    private void onFaresLoaded(androidx.core.util.Predicate<Fare> filter, final androidx.core.util.Consumer<List<Fare>> resultCallback, String response, ApiError error) {
        if (getContext() == null) {
            return;
        }

        showStatus(false, null);

        if (error != null) {
            String errText = (error.getCode() == 4) ? getString(R.string.err_transport_code_not_found, "") : getString(error.getMessageRes());
            showConfirmation(errText, null, null);
            return;
        }

        ArrayList<Fare> fares = new ArrayList<>();

        try {
            JSONArray array = new JSONArray((response == null) ? "" : response);

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);

                if (obj != null) {
                    AuditEvent.logEvent("log", "Parsing fare " + i);

                    Fare fare = Fare.fromJson(getContext(), obj);

                    if (fare != null && (filter == null || filter.test(fare))) {
                        fares.add(fare);
                    }
                }
            }
        } catch (JSONException e) {
            ViewUtils.logError(e);
            AuditEvent.logException(e);

            if (getContext() != null) {
                showConfirmation(getString(R.string.f_tags_error_load_fares), null, null);
            }
        }

        resultCallback.accept(fares);
    }

    /**
     * Used for a QR that carries a fare number. No matching fare gives the no-fare message. Fares
     * with at least one payable tag open QrPaymentDialog with the QR's label and code. Fares that
     * no tag can pay give the insufficient-funds message.
     */
    private void onQrFaresLoaded(ScanCode qrData, double lat, double lon, List<Fare> fares) {
        int resourceId;

        if (fares.size() == 0) {
            resourceId = R.string.error_no_qr_fare;
        } else if (hasPayableTag(fares)) {
            QrPaymentDialog.newInstance(new ArrayList<>(fares), qrData.label, qrData.code, lat, lon)
                    .show(getChildFragmentManager(), QrPaymentDialog.class.getSimpleName());
            return;
        } else {
            resourceId = R.string.err_insufficient_funds;
        }

        showConfirmation(getString(resourceId), null, null);
    }

    /**
     * Same three outcomes as onQrFaresLoaded, for a QR without a fare number. The payable case
     * opens PayCodeDialog with the fares and the QR code.
     */
    private void onCommonFaresLoaded(ScanCode qrData, double lat, double lon, List<Fare> fares) {
        int resourceId;

        if (fares.size() == 0) {
            resourceId = R.string.error_no_qr_fare;
        } else if (hasPayableTag(fares)) {
            PayCodeDialog.PayCodeArgs args = new PayCodeDialog.PayCodeArgs(new ArrayList<>(fares), qrData.code);
            PayCodeDialog.newInstance(args, lat, lon).show(getChildFragmentManager(), PayCodeDialog.class.getSimpleName());
            return;
        } else {
            resourceId = R.string.err_insufficient_funds;
        }

        showConfirmation(getString(resourceId), null, null);
    }

    /**
     * An empty list shows the no-virtual-fare message instead of opening an empty picker.
     */
    private void showVirtualFareDialog(List<Fare> fares) {
        if (fares.size() == 0) {
            showConfirmation(getString(R.string.error_no_vcard_fare), null, null);
        } else {
            AddVirtualCardDialog dlg = AddVirtualCardDialog.newInstance(fares);
            dlg.show(getChildFragmentManager(), AddVirtualCardDialog.class.getSimpleName());
        }
    }

    /**
     * On an auth error the host reloads all data. On other errors the message shows and, 100 ms
     * later, the list is rebuilt from the store without requesting tags. On success the stored
     * accounts are replaced in one transaction, so any account missing from the reply is deleted
     * locally. A parse failure skips the transaction and keeps the old accounts, and tags are
     * requested either way.
     */
    private void onAccountsLoaded(StringResultListener tagsCallback, String response, ApiError error) {
        if (getContext() == null) {
            return;
        }

        if (error != null) {
            if (error.isAuthError()) {
                ViewUtils.runOnUiThread(host4::reloadData);
            } else {
                showConfirmation(getString(error.getMessageRes()), null, null);

                ViewUtils.runOnUiThreadDelayed(() -> {
                    reloadTags();
                }, 100);
            }

            return;
        }

        try {
            ArrayList<Account> accList = new ArrayList<>();
            JSONArray array = new JSONArray((response == null) ? "" : response);

            for (int i = 0; i < array.length(); i++) {
                Account account = Account.fromJsonObject(array.getJSONObject(i));
                accList.add(account);
            }

            // Sorted with Account's natural ordering before storing.
            Collections.sort(accList);

            App.getBoxStore().runInTx(() -> {
                App.getBoxStore().boxFor(Account.class).removeAll();
                App.getBoxStore().boxFor(Account.class).put(accList);
            });
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
        }

        BilletApi.getTags(tagsCallback);
    }

    /**
     * Handles the getAccount reply from refreshSelectedTag. The parsed account is put into the
     * store, overwriting the local copy with the same id, and the selected tag's card is redrawn
     * to reflect it. A parse failure shows an invalid-response message; a request error shows its
     * own text.
     */
    private void onAccountLoaded(String response, ApiError error) {
        if (getContext() == null) {
            return;
        }

        if (swipeRefresh != null && swipeRefresh.isRefreshing()) {
            ViewUtils.runOnUiThread(this::hideRefreshIndicator);
        }

        int errText;

        if (error != null) {
            errText = error.getMessageRes();
        } else {
            Account account = null;

            try {
                account = Account.fromJsonObject(new JSONObject(response == null ? "" : response));
            } catch (JSONException e) {
                AuditEvent.logException(e);
                ViewUtils.logError(e);
                showConfirmation(getString(R.string.err_invalid_response), null, null);
                return;
            }

            App.getBoxStore().boxFor(Account.class).put(account);
            NfcTag selectedTag = App.getBoxStore().boxFor(NfcTag.class).get(selectedTagId);

            if (selectedTag != null && tagsAdapter != null) {
                tagsAdapter.updateTagAsync(selectedTag);
            }

            return;
        }

        showConfirmation(getString(errText), null, null);
    }

    private void hideRefreshIndicator() {
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Second step of the sync; errors behave as in onAccountsLoaded. Tags that fromJsonObject
     * rejects are skipped, and the rest are sorted and swapped in within one transaction,
     * replacing every local tag, including ones onNfcTagScanned stored only locally. The rebuild
     * is posted after 100 ms and the progress is hidden after 50 ms, even after a parse failure,
     * so the list shows whatever the store holds.
     */
    private void onTagsLoaded(String response, ApiError error) {
        if (getContext() == null) {
            return;
        }

        if (error != null) {
            if (error.isAuthError()) {
                ViewUtils.runOnUiThread(host4::reloadData);
            } else {
                showConfirmation(getString(error.getMessageRes()), null, null);

                ViewUtils.runOnUiThreadDelayed(() -> {
                    reloadTags();
                }, 100);
            }

            return;
        }

        ArrayList<NfcTag> tagList = new ArrayList<>();

        try {
            JSONArray array = new JSONArray((response == null) ? "" : response);

            for (int i = 0; i < array.length(); i++) {
                NfcTag tag = NfcTag.fromJsonObject(array.getJSONObject(i));

                if (tag != null) {
                    tagList.add(tag);
                }
            }

            Collections.sort(tagList);

            App.getBoxStore().runInTx(() -> {
                App.getBoxStore().boxFor(NfcTag.class).removeAll();
                App.getBoxStore().boxFor(NfcTag.class).put(tagList);
            });
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logError(e);
        }

        ViewUtils.runOnUiThreadDelayed(() -> {
            reloadTags();
        }, 100);

        ViewUtils.runOnUiThreadDelayed(() -> {
            hideProgress();
        }, 50);
    }

    /**
     * Info dialog with no action, shown after a virtual card is created. It needs the activity
     * through getActivityMain.
     */
    private void showIpSettingsDialog() {
        if (getContext() == null) {
            return;
        }

        String title = getString(R.string.f_tags_ip_start_title);
        String message = getString(R.string.f_tags_ip_settings_msg);

        ViewUtils.showInfoDialog(getActivityMain(), title, message, android.R.drawable.ic_dialog_info, null);
    }

    /**
     * Posts the dialog to the UI thread, because it is reached from the createVirtualCard reply.
     */
    private void showNetworkHint() {
        if (getContext() == null) {
            return;
        }

        ViewUtils.runOnUiThread(this::showIpSettingsDialog);
    }

    /**
     * Handles the reply to createTag from onNfcTagScanned. An empty body without an error, or a
     * body that does not parse to a tag, is treated as an invalid response. On success the
     * server's version of the tag is stored, added to the adapter and confirmed with a snackbar.
     * Error codes 4 and 9 map to the card-specific texts, as in onTagSaveResult.
     */
    private void onTagCreateResult(String response, ApiError error) {
        if (getContext() == null) {
            return;
        }

        int errorResId;

        if (error == null) {
            if (TextUtils.isEmpty(response)) {
                AuditEvent.logEvent("net", "EMPTY RESPONSE RECEIVED!");
                errorResId = R.string.err_invalid_response;
            } else {
                try {
                    NfcTag newTag = NfcTag.fromJsonObject(new JSONObject(response));

                    if (newTag == null) {
                        throw new JSONException("Cannot parse to NfcTag");
                    }

                    App.getBoxStore().boxFor(NfcTag.class).put(newTag);

                    if (tagsAdapter != null) {
                        tagsAdapter.addTagAsync(newTag);
                        setEmptyLabelsVisible(false);
                    }

                    if (swipeRefresh != null && getContext() != null) {
                        new SnackbarMessage(swipeRefresh).show(getString(R.string.f_tags_save_success_card), null, null);
                    }

                    return;
                } catch (JSONException e) {
                    AuditEvent.logException(e);
                    ViewUtils.logError(e);
                    errorResId = R.string.err_invalid_response;
                }
            }
        } else {
            int code = error.getCode();

            switch (code) {
                case 4:
                    errorResId = R.string.err_saving_card_4;
                    break;
                case 9:
                    errorResId = R.string.err_saving_card_9;
                    break;
                default:
                    errorResId = error.getMessageRes();
            }
        }

        showConfirmation(getString(errorResId), null, null);
    }

    /**
     * Sends an edit for the read tag. It is stored locally only after the server accepts it, in
     * onTagSaveResult.
     */
    @Override
    public void onNfcTagRead(NfcTag tag) {
        StringResultListener callback = (response, error) -> onTagSaveResult(tag, response, error);

        BilletApi.editTag(tag, callback);
    }

    /**
     * Same handling as onTagSaveResult, for edits from the pairing flow, except that codes 4 and 9
     * use the tag-specific texts instead of the card ones.
     */
    private void onTagEditSaved(NfcTag tag, String response, ApiError error) {
        if (error == null) {
            App.getBoxStore().boxFor(NfcTag.class).put(tag);

            if (getContext() != null && tagsAdapter != null) {
                tagsAdapter.updateTagAsync(tag);
                setEmptyLabelsVisible(false);
            }
        } else {
            AuditEvent.logException(error);
            ViewUtils.logError(error);

            if (getContext() != null) {
                int code = error.getCode();
                int messageRes;

                switch (code) {
                    case 4:
                        messageRes = R.string.err_saving_tag_4;
                        break;
                    case 9:
                        messageRes = R.string.err_saving_tag_9;
                        break;
                    default:
                        messageRes = error.getMessageRes();
                }

                showConfirmation(getString(messageRes), null, null);
            }
        }
    }

    /**
     * Opens the entry's QR dialog with the last argument false. onPaymentSucceeded opens the same
     * dialog with true.
     */
    @Override
    public void onEventUpdate(long tagId, EventEntry tagEvent) {
        EventQrDialog.showQrForEntry(tagId, tagEvent, getChildFragmentManager(), this, getContext(), false);
    }

    /**
     * Deletion is delegated to the host. After detach host4 is null and the call is skipped.
     */
    @Override
    public void onEventDelete(long tagId) {
        if (host4 != null) {
            host4.deleteEvent(tagId);
        }
    }

    /**
     * Fetches the receipt for the given id. onReceiptLoaded shows it or the error.
     */
    @Override
    public void onEventOpen(long tagId) {
        StringResultListener callback = (response, error) -> onReceiptLoaded(response, error);
        BilletApi.getReceipt(tagId, callback);
    }

    @Override
    public void onEventFilter(String filterDesc) {
        showConfirmation(filterDesc, null, null);
    }

    /**
     * Shows the loading banner and requests a QR token for the tag. onQrTokenLoaded hands the
     * token to the QR panel.
     */
    @Override
    public void onTagEdited(NfcTag tag) {
        if (getContext() == null) {
            return;
        }

        StringResultListener callback = (response, error) -> onQrTokenLoaded(response, error);

        showStatus(true, getString(R.string.banner_load_qr));
        BilletApi.requestQrToken(tag, callback);
    }

    /**
     * A tag that is not virtual needs at least one stored account before it can be edited. Virtual
     * tags open EditCardDialog and the rest open TagEditDialog, both under the tag dlgTagEdit.
     */
    @Override
    public void onTagOpened(NfcTag tag) {
        if (countAccounts() < 1 && !tag.isVirtual()) {
            if (getContext() != null) {
                showConfirmation(getString(R.string.f_tags_error_no_accounts), null, null);
            }

            return;
        }

        (tag.isVirtual() ? EditCardDialog.newInstance(tag) : TagEditDialog.newInstance(tag))
                .show(getChildFragmentManager(), "dlgTagEdit");
    }

    /**
     * Asks for confirmation first. deleteTag is sent only from the dialog's confirm action, and
     * the reply reaches onTagDeleted with the same tag.
     */
    @Override
    public void onTagRemoved(NfcTag tag) {
        StringResultListener callback = (response, error) -> onTagDeleted(tag, response, error);

        if (getContext() != null) {
            String message = getString(R.string.warning_delete_tag, tag.getName());
            ViewUtils.showConfirmDialog(requireActivity(), getString(R.string.dlg_title_warning), message, getString(R.string.btn_delete), android.R.drawable.ic_dialog_alert, () -> BilletApi.deleteTag(tag, callback), null);
        }
    }

    /**
     * Starts a top-up by remembering the tag and opening an amount dialog with 0.0 as the initial
     * value. The message names the configured currency, which onConfirm(int, double) also uses to
     * convert the amount.
     */
    @Override
    public void onTagLongPressed(NfcTag tag) {
        topUpTagId = tag.getId();

        // Dialog type 0. validate ignores the type and rejects amounts of 0 or less.
        AmountInputDialog.newInstance(
                0,
                getString(R.string.top_up0_header),
                getString(R.string.top_up0_message, ClientSettings.getInstance().getCurrency()),
                getString(R.string.top_up0_label),
                0.0,
                true).show(getChildFragmentManager(), AmountInputDialog.class.getSimpleName());
    }

    /**
     * Asks for confirmation, then unblocks the tag through startUnblockTag. The reply reaches
     * onTagUnblockResult.
     */
    @Override
    public void onTagChosen(NfcTag tag) {
        StringResultListener callback = (response, error) -> onTagUnblockResult(tag, response, error);

        if (getContext() != null) {
            String message = getString(R.string.warning_unblock_tag, tag.getName());
            ViewUtils.showConfirmDialog(getContext(), getString(R.string.dlg_title_warning), message, getString(R.string.btn_unblock), R.drawable.ic_warning_red_48dp, () -> startUnblockTag(tag, callback), null);
        }
    }

    /**
     * Sends blocking false with no comment. The unblock banner stays until the reply clears it.
     */
    private void startUnblockTag(NfcTag tag, StringResultListener callback) {
        showStatus(true, getString(R.string.f_tags_banner_unblock));
        BilletApi.setTagBlocking(tag, null, false, callback);
    }

    /**
     * Blocks without a comment; onConfirm blocks with one.
     */
    @Override
    public void onTagDetached(NfcTag tag) {
        StringResultListener cb = (resp, err) -> onTagBlockResult(tag, resp, err);

        // The block banner stays until onTagBlockResult clears it, on success or failure.
        showStatus(true, getString(R.string.f_tags_banner_block));
        BilletApi.setTagBlocking(tag, null, true, cb);
    }

    /**
     * Rejects argument sets that disagree with the store by throwing RuntimeException. With no
     * account name, more than one transport card requires paid to be set. With a name, exactly one
     * stored account is rejected, and so is paid being non-null when exactly one transport card
     * exists. Example: no name, 2 transport cards and paid null throws.
     */
    @Override
    public void onTagPaired(NfcTag tag, String parameter, Boolean paid) {
        if (tag == null) {
            return;
        }

        if (TextUtils.isEmpty(parameter)) {
            if (countTransportCards() > 1 && paid == null) {
                throw new RuntimeException("Common balance parameter is null and account name is empty");
            }
        } else {
            if (countAccounts() == 1) {
                throw new RuntimeException("Selected account name, but one account exists");
            } else if (countTransportCards() == 1 && paid != null) {
                throw new RuntimeException("Common balance parameter is not null while several accounts exists");
            }
        }

        // The first stored account is read here. With no name and paid false it is turned into a
        // new unsaved account with id 0 named after the tag. With no name and paid null or true it
        // is used as is. With a name it is replaced by a case-insensitive lookup by that name.
        Account account = App.getBoxStore().boxFor(Account.class).query().build().findFirst();

        if (TextUtils.isEmpty(parameter)) {
            if (paid != null && !paid) {
                account.setId(0);
                account.setBalance(0);
                account.setName(getString(R.string.account_name_template, tag.getName()));
                account.setValid(true);
                account.setCurrent(true);
                account.setCurrency("");
            }
        } else {
            account = App.getBoxStore()
                    .boxFor(Account.class)
                    .query()
                    .equal(AccountInfo.nameProperty, parameter, QueryBuilder.StringOrder.CASE_INSENSITIVE)
                    .build()
                    .findFirst();
        }

        final StringResultListener tagSaveCallback = (resp, err) -> onTagEditSaved(tag, resp, err);
        final StringResultListener callback = (resp, err) -> onAccountCreated(tag, tagSaveCallback, resp, err);

        // A new account (id 0) is created first; the tag is saved once the account exists.
        if (account.getId() == 0) {
            BilletApi.saveAccount(account, callback);
        } else {
            // An existing account is linked by id and the tag is edited. onTagEditSaved stores the
            // tag once the server accepts it.
            tag.setAccountId(account.getId());
            BilletApi.editTag(tag, tagSaveCallback);
        }
    }

    /**
     * Sends the card name, both accounts and the fare id. onTagSaveFromServer stores the tag the
     * server creates.
     */
    @Override
    public void onFareSelected(String cardName, Account newAcc, Account selected, Fare fare) {
        BilletApi.createVirtualCard((response, error) -> onTagSaveFromServer(response, error), cardName, newAcc, selected, fare.getId());
    }

    /**
     * Second step of onTagWritten when a new account is needed. The server's account, carrying its
     * assigned id, is stored, linked to the tag, and the tag is then created. A parse or server
     * error ends the chain and leaves the tag unsaved.
     */
    private void onAccountSaved(NfcTag tag, StringResultListener tagSaveCallback, String response, ApiError error) {
        if (error == null) {
            try {
                Account account = Account.fromJson(response);
                App.getBoxStore().boxFor(Account.class).put(account);

                tag.setAccountId(account.getId());
                BilletApi.createTag(tag, tagSaveCallback);
            } catch (JSONException e) {
                AuditEvent.logException(e);
                ViewUtils.logError(e);

                if (getContext() == null) {
                    return;
                }

                showConfirmation(getString(R.string.err_invalid_response), null, null);
            }
        } else {
            AuditEvent.logException(error);
            ViewUtils.logError(error);

            if (getContext() == null) {
                return;
            }

            showConfirmation(getString(error.getMessageRes()), null, null);
        }
    }

    /**
     * Same as onAccountSaved, but the tag is edited rather than created, which is the step
     * onTagPaired needs.
     */
    private void onAccountCreated(NfcTag tag, StringResultListener tagSaveCallback, String response, ApiError error) {
        if (error == null) {
            try {
                Account account = Account.fromJson(response);
                App.getBoxStore().boxFor(Account.class).put(account);

                tag.setAccountId(account.getId());
                BilletApi.editTag(tag, tagSaveCallback);
            } catch (JSONException e) {
                AuditEvent.logException(e);
                ViewUtils.logError(e);

                if (getContext() == null) {
                    return;
                }

                showConfirmation(getString(R.string.err_invalid_response), null, null);
            }
        } else {
            AuditEvent.logException(error);
            ViewUtils.logError(error);

            if (getContext() == null) {
                return;
            }

            showConfirmation(getString(error.getMessageRes()), null, null);
        }
    }

    /**
     * With no transport cards the sheet is unchecked and not blocked. Otherwise it is enabled,
     * blocked, and checked only when more than one account exists. Example: 2 cards and 1 account
     * give enabled, blocked and unchecked.
     */
    @Override
    public void onOrderSeated(TagSheetView sheet) {
        if (countTransportCards() == 0) {
            sheet.setChecked(false);
            sheet.setBlocked(false);
        } else {
            sheet.setEnabled(true);
            sheet.setBlocked(true);
            sheet.setChecked(countAccounts() > 1);
        }
    }

    /**
     * A check is kept only when more than one account exists. With a single account it falls back
     * to unchecked.
     */
    @Override
    public void onOrderFlagged(TagSheetView sheet, boolean checked) {
        sheet.setChecked(checked && countAccounts() > 1);
    }

    /**
     * Sets the account controls for a tag. With exactly one account nothing is selected, and the
     * controls hide only when exactly one transport card exists. With several accounts and one
     * card the controls hide but stay selected. With several cards they show, and are selected
     * only when paid is true. The tag's own account is shown when found. Example: 3 accounts, 2
     * cards, paid true, account found gives visible, selected, account shown.
     */
    @Override
    public void onOrderTagged(AccountActions actions, NfcTag tag, boolean paid) {
        long cnt = countAccounts();

        if (cnt == 1) {
            actions.setSelectedState(false);
            actions.setVisibleState(countTransportCards() != 1);
            return;
        }

        Account selected = findAccountById(tag.getAccountId());

        if (countTransportCards() == 1) {
            actions.setVisibleState(false);
            actions.setSelectedState(true);

            if (selected == null) {
                return;
            }
        } else {
            actions.setVisibleState(true);

            if (!paid) {
                actions.setSelectedState(false);
                return;
            }

            actions.setSelectedState(true);

            if (selected == null) {
                return;
            }
        }

        actions.showAccount(selected);
    }

    /**
     * With one account nothing is selected, and the controls hide only for a single transport
     * card. With several accounts and one card they hide, are selected, and show the tag's account
     * if the tag has an id. With several cards they show, and are enabled and selected only when
     * more than one stored tag shares the tag's account; a tag without an account counts as 1.
     * Example: account 5 used by tags A and B gives a count of 2, so selected and enabled.
     */
    @Override
    public void onOrderUntagged(AccountActions actions, NfcTag tag) {
        long cnt = countAccounts();
        long cards = countTransportCards();

        if (cnt == 1) {
            actions.setSelectedState(false);

            if (cards == 1) {
                actions.setVisibleState(false);
                return;
            } else {
                actions.setVisibleState(true);
            }
        } else {
            if (cards == 1) {
                actions.setVisibleState(false);
                actions.setSelectedState(true);

                if (tag.getId() > 0) {
                    Account selected = findAccountById(tag.getAccountId());

                    if (selected == null) {
                        return;
                    }

                    actions.showAccount(selected);
                }

                return;
            } else {
                actions.setVisibleState(true);

                long count = 1L;

                if (tag.getAccountId() > 0) {
                    count = App.getBoxStore().boxFor(NfcTag.class)
                            .query()
                            .equal(NfcTagEntityInfo.accountId, tag.getAccountId())
                            .build()
                            .count();
                }

                Account selected = findAccountById(tag.getAccountId());

                if (selected != null) {
                    actions.showAccount(selected);
                }

                if (count <= 1) {
                    actions.setSelectedState(false);
                    actions.setEnabledState(false);
                    return;
                } else {
                    actions.setSelectedState(true);
                }
            }
        }

        actions.setEnabledState(true);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * A tag read while the add-tag sheet or the card dialog is on view goes to it. Otherwise it
     * returns silently when NFC is not ready; NfcView.isNfcReady is given the activity.
     */
    @Override
    public void handleTag(NfcTag tag) {
        if (getContext() == null) {
            return;
        }

        if ((tagDialog != null && tagDialog.isVisible()) || (cardDialog != null && cardDialog.isVisible())) {
            onNfcTagSelected(tag);
            return;
        }

        final StringResultListener callback = (response, error) -> onTagTapResult(tag, response, error);

        if (!NfcView.isNfcReady(getContext(), getActivityMain())) {
            return;
        }

        // When no add dialog is open and NFC is ready, a tap requests a QR token. onTagTapResult
        // shows it or falls back to a cached token.
        showStatus(true, getString(R.string.banner_load_bfc_payment));
        BilletApi.requestQrToken(tag, callback);
    }

    @Override
    public void onPaymentResult(boolean success, int dialogType, Check3Ds0Result.PaymentParams params) {
    }

    /**
     * Picks the account for a newly written tag. paid false builds a new unsaved account with id
     * 0, zero balance and empty currency, named after the tag. paid true looks up the given name.
     * paid null, or a name that finds nothing, falls back to the first stored account. Id 0 means
     * the account is saved first and onAccountSaved creates the tag; otherwise the tag is created
     * at once.
     */
    @Override
    public void onTagWritten(NfcTag tag, String accountName, Boolean paid) {
        Account account = null;

        if (paid != null) {
            if (!paid) {
                account = new Account();
                account.setId(0);
                account.setBalance(0);
                account.setName(getString(R.string.account_name_template, tag.getName()));
                account.setValid(true);
                account.setCurrent(true);
                account.setCurrency("");
            } else {
                account = findAccountByName(accountName);
            }
        }

        if (account == null) {
            account = App.getBoxStore().boxFor(Account.class).query().build().findFirst();
        }

        final StringResultListener tagSaveCallback = (resp, err) -> onNewTagSaved(resp, err);
        final StringResultListener callback = (resp, err) -> onAccountSaved(tag, tagSaveCallback, resp, err);

        if (account.getId() == 0) {
            BilletApi.saveAccount(account, callback);
        } else {
            tag.setAccountId(account.getId());
            BilletApi.createTag(tag, tagSaveCallback);
        }
    }

    /**
     * Handles createTag from the written-tag flow. The parsed tag is stored even after detach,
     * while the adapter update and the snackbar need the context. Error codes 4 and 9 map to the
     * tag-specific texts; others use the error's own message.
     */
    private void onNewTagSaved(String response, ApiError error) {
        if (error == null) {
            try {
                NfcTag newTag = NfcTag.fromJsonString(response);

                App.getBoxStore().boxFor(NfcTag.class).put(newTag);

                if (getContext() != null) {
                    if (tagsAdapter != null) {
                        tagsAdapter.addTagAsync(newTag);
                        setEmptyLabelsVisible(false);
                    }

                    if (swipeRefresh != null) {
                        new SnackbarMessage(swipeRefresh).show(getString(R.string.f_tags_save_success), null, null);
                    }
                }

                return;
            } catch (JSONException e) {
                AuditEvent.logException(e);
                ViewUtils.logError(e);

                if (getContext() == null) {
                    return;
                }

                showConfirmation(getString(R.string.err_invalid_response), null, null);
            }
        } else {
            AuditEvent.logException(error);
            ViewUtils.logError(error);

            if (getContext() == null) {
                return;
            }

            int code = error.getCode();
            int messageRes;

            switch (code) {
                case 4:
                    messageRes = R.string.err_saving_tag_4;
                    break;
                case 9:
                    messageRes = R.string.err_saving_tag_9;
                    break;
                default:
                    messageRes = error.getMessageRes();
            }

            showConfirmation(getString(messageRes), null, null);
        }
    }

    @Override
    public void onPaymentEvent(EventEntry event) {
        onPaymentSucceeded(event);
    }

    /**
     * Formats the amount with the event currency's fraction digits and display name and shows it
     * in a snackbar anchored on the tag list. The event is then stored and its QR dialog opened
     * with the last flag true.
     */
    @Override
    public void onPaymentSucceeded(EventEntry event) {
        CurrencyUnit currency = CurrencyUnit.forCode(event.getAmountCurrency());
        String amount = DateFormatUtils.formatAmount(event.getAmount(), currency.getFractionDigits(), currency.getDisplayName());
        SnackbarMessage msg = new SnackbarMessage(tagsView);

        msg.show(getString(R.string.msg_payment_qr_success, amount), null, null);

        App.getBoxStore().boxFor(EventEntry.class).put(event);

        EventQrDialog.showQrForEntry(event.getId(), event, getChildFragmentManager(), this, getContext(), true);
    }

    /**
     * When isThreeDsRequired is set, the tag is only stored locally and added to the adapter, with
     * no server call. Otherwise it is created on the server first, and onTagCreateResult stores
     * the server's version.
     */
    @Override
    public void onNfcTagScanned(NfcTag tag) {
        final StringResultListener callback = (response, error) -> onTagCreateResult(response, error);

        if (ClientSettings.getInstance().isThreeDsRequired()) {
            App.getBoxStore().boxFor(NfcTag.class).put(tag);

            if (tagsAdapter != null) {
                tagsAdapter.addTagAsync(tag);
                setEmptyLabelsVisible(false);
            }
        } else {
            BilletApi.createTag(tag, callback);
        }
    }

    /**
     * Parses the scanned text into a ScanCode; null shows an unexpected-response error. A code
     * with a number sends its label as the service code and keeps only the QR fare whose id equals
     * that number, going to onQrFaresLoaded. A code without one keeps every QR fare and goes to
     * onCommonFaresLoaded. The code field is sent as the number, and no banner shows.
     */
    @Override
    public void onFareScanned(String qrData, double lat, double lon) {
        ScanCode code = ScanCode.parse(qrData);

        if (code == null) {
            showConfirmation(getString(R.string.error_unexpected_server_response, "invalid QR"), null, null);
            return;
        }

        androidx.core.util.Predicate<Fare> filter;
        androidx.core.util.Consumer<List<Fare>> callback;
        String serviceCode = null;

        if (code.number != null) {
            filter = fare -> fare.isQrType() && fare.getId() == code.number;
            callback = (list) -> onQrFaresLoaded(code, lat, lon, list);
            serviceCode = code.label;
        } else {
            filter = Fare::isQrType;
            callback = (list) -> onCommonFaresLoaded(code, lat, lon, list);
        }

        loadFares(filter, callback, serviceCode, code.code, false);
    }

    /**
     * Only type 1, the location question from startPaymentFlow, is handled. With the box ticked
     * the button index is saved, so 1 (No) later skips straight to no location and 2 (Yes)
     * straight to the location check. Unticked saves 0, so the dialog asks again next time.
     * Cancel, index 0, opens nothing.
     */
    @Override
    public void onButtonSelected(int type, int buttonIndex, boolean checked) {
        if (type == 1) {
            if (checked) {
                SecurePreferences.putInt2("qrPaymentLocationIndex", buttonIndex);
            } else {
                SecurePreferences.putInt2("qrPaymentLocationIndex", 0);
            }

            if (buttonIndex == 1) {
                showPaymentDialog(0, 0);
            } else if (buttonIndex == 2 && checkLocationEnabled() && checkLocationPermission()) {
                Pair<Double, Double> location = getLastKnownLocation();
                showPaymentDialog(location.first, location.second);
            }
        }
    }

    /**
     * Returns true after stopping a running panel, checking the NFC panel first, so one call stops
     * at most one panel. Returns false when neither panel is running or neither exists.
     */
    @Override
    public boolean isLocked() {
        if (nfcPayment != null && nfcPayment.isRunning()) {
            nfcPayment.setServiceEnabled(false);
            return true;
        }

        if (qrPayment != null && qrPayment.isRunning()) {
            qrPayment.stop();
            return true;
        }

        return false;
    }

    /**
     * Fails through requireActivity when detached, and with a ClassCastException when the activity
     * is not ActivityMain.
     */
    @Override
    public ActivityMain getActivityMain() {
        return (ActivityMain) requireActivity();
    }

    /**
     * Opens an input dialog prefilled with the tag's data. Confirming reaches onConfirm(NfcTag,
     * String), which sends the block with that comment; cancelling does nothing.
     */
    public void onBlockCommentRequested(final NfcTag tag) {
        NfcTagInputDialog.newInstance(
                tag,
                getString(R.string.f_tags_block_dlg_title),
                getString(R.string.f_tags_block_dlg_msg),
                getString(R.string.f_tags_block_dlg_label),
                tag.getData(),
                false).show(getChildFragmentManager(), "dlgBlockComment");
    }

    /**
     * Hides the payment banner with INVISIBLE, keeping its space. With immediately set the
     * visibility is changed directly; otherwise ViewUtils.setVisibility changes it. Does nothing
     * before the view exists.
     */
    @Override
    public void setDrawerEnabled(boolean immediately) {
        if (rootView == null) {
            return;
        }

        LinearLayout banner = rootView.findViewById(R.id.ac_main_tags_list_banner);

        if (banner == null) {
            return;
        }

        if (immediately) {
            banner.setVisibility(View.INVISIBLE);
        } else {
            ViewUtils.setVisibility(banner, View.INVISIBLE);
        }
    }

    /**
     * Same handling as onTagBlockResult, for blocks sent with a comment from the input dialog.
     */
    private void onTagBlockConfirmed(NfcTag tag, String response, ApiError error) {
        if (getContext() == null) {
            return;
        }

        if (error == null && response != null) {
            tag.setUserBlocked(true);

            App.getBoxStore().boxFor(NfcTag.class).put(tag);
            tagsAdapter.updateTagAsync(tag);

            showStatus(false, null);
        } else {
            showStatus(false, null);
            showConfirmation(getString(R.string.f_tags_error_blocking), null, null);
        }
    }

    @Override
    public void onConfirm(NfcTag tag, String comment) {
        // The reply reaches onTagBlockConfirmed; the typed comment travels with the block request.
        StringResultListener cb = (response, error) -> onTagBlockConfirmed(tag, response, error);

        showStatus(true, getString(R.string.f_tags_banner_block));
        BilletApi.setTagBlocking(tag, comment, true, cb);
    }

    /**
     * The add-tag sheet takes precedence when both dialogs are visible. With neither visible the
     * tag is dropped.
     */
    public void onNfcTagSelected(NfcTag tag) {
        if (tagDialog != null && tagDialog.isVisible()) {
            tagDialog.showTag(tag);
        } else if (cardDialog != null && cardDialog.isVisible()) {
            cardDialog.showNfcTag(tag);
        }
    }

    /**
     * Runs when a different tag becomes first in the pager, or with null to clear the selection.
     * An unchanged id returns early, so repeated scroll callbacks do no work. It shows the stored
     * events first, stops any refresh, enables refresh only for a real tag, requests the latest 50
     * events and records the id last. Example: swiping from tag 12 to 15 shows 15's stored events
     * at once, and onEventsLoaded replaces them when the reply arrives.
     */
    @Override
    public void onFirstTagChanged(NfcTag tag) {
        if (getContext() == null) {
            return;
        }

        long newTagId = (tag == null) ? 0 : tag.getId();

        if (newTagId == selectedTagId) {
            return;
        }

        loadTagEvents(newTagId);

        if (swipeRefresh != null) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            swipeRefresh.setEnabled(newTagId > 0);
        }

        if (newTagId != 0) {
            BilletApi.loadTagEvents(newTagId, 50, eventsCallback);
        }

        // Written synchronously after the request is sent, so onEventsLoaded, which runs later,
        // already sees the new id.
        selectedTagId = newTagId;
    }

    @Override
    public String validate(int dialogType, double amount) {
        if (amount <= 0) {
            return getString(R.string.ac_addcard_err_sum);
        }

        return null;
    }

    @Override
    public void onCancel(int dialogType) {
    }

    @Override
    public void onCancel(NfcTag tag) {
    }

    /**
     * Second step of a top-up. The amount is converted with toMinorUnits for the configured
     * currency and sent with the stored login and token for topUpTagId. That id stays 0 when no
     * tag was long-pressed. onCheck3DsResult opens the payment page from the reply.
     */
    @Override
    public void onConfirm(int dialogType, double amount) {
        ApiClient.ResultListener<Check3Ds0Result> cb = (result, error) -> onCheck3DsResult(result, error);

        CurrencyUnit cu = CurrencyUnit.forCode(ClientSettings.getInstance().getCurrency());
        ApiClient.getInstance().checkThreeDs(ViewUtils.getUserLogin(), ViewUtils.getUserToken(), topUpTagId, cu.toMinorUnits(amount), cb);
    }
}
