/*
 * Screen for registering a new card: while resumed it takes foreground NFC dispatch on the host
 * activity and hosts a child AddCardFragment. The child reports back through FareCallbacks, and a
 * selected tag is sent to BilletApi.createTag. The server's reply is parsed into an NfcTag and
 * stored in the local box store. The original tag is then handed, on the main thread, to the
 * NfcTagEventListener found in onAttach. The child (cardView) and the dispatch flag are shared
 * state: onResume installs the child before enabling dispatch, so the child learns whether reading
 * is active, and onPause releases dispatch.
 */
package com.garratro.billet.clientv2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;

import androidx.fragment.app.FragmentTransaction;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.di.FareCallbacks;
import com.garratro.billet.clientv2.di.NfcTagEventListener;
import com.garratro.billet.clientv2.di.NfcTagRemovable;
import com.garratro.billet.clientv2.di.TagEventListener;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.control.ExpandableContainer;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network.StringResultListener;
import com.garratro.billet.commonlib.utils.ViewUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CardNewFragment extends BaseFragment implements FareCallbacks, NfcTagRemovable {

    /**
     * Host for the child fragment and target of the progress indicator; null before onCreateView,
     * which is why onTagSelected checks it.
     */
    private FrameLayout container;
    private ExpandableContainer headerControl;
    /**
     * Set in onResume or by onFareLoaded and cleared in onDestroyView; onResume casts it to
     * AddCardFragment, so anything onFareLoaded supplies must be one.
     */
    private TagEventListener cardView;
    /**
     * True only while foreground dispatch is held; replayed to a child that registers later
     * through onFareLoaded.
     */
    private boolean nfcDispatchEnabled;
    /**
     * One inner list: with foreground dispatch a tag matches a tech list only if it supports every
     * tech in it, so this list matches only tags offering NfcA, IsoDep, MifareClassic and
     * MifareUltralight together.
     */
    private final String[][] techLists = new String[][] {
            new String[] {
                    NfcA.class.getName(),
                    IsoDep.class.getName(),
                    MifareClassic.class.getName(),
                    MifareUltralight.class.getName()
            }
    };

    private NfcTagEventListener listener = null;
    /**
     * Stops repeated toggle taps from stacking popups; cleared on dismiss and in onResume.
     */
    private boolean menuShowing = false;

    public CardNewFragment() {
    }

    /**
     * A no-op once detached, because onDetach clears the listener.
     */
    private void startOver() {
        if(listener != null) {
            listener.onCancel();
        }
    }

    public static CardNewFragment newInstance() {
        Bundle args = new Bundle();
        CardNewFragment fragment = new CardNewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Anchored to the header's toggle button; every item leads to the start-over confirmation.
     */
    private void showPopupMenu() {
        if(menuShowing) {
            return;
        }
        menuShowing = true;

        PopupMenu popupMenu = new PopupMenu(getContext(), headerControl.getToggleButton());
        popupMenu.inflate(R.menu.menu_fragment_card_new);

        popupMenu.setOnMenuItemClickListener(this::onMenuItemSelected);
        popupMenu.setOnDismissListener(this::onMenuDismissed);

        popupMenu.show();
    }

    /**
     * Without a host activity the child is told that reading is off and nothing is registered.
     */
    private void enableNfcDispatch() {

        if(getHostActivity() == null) {
            if(cardView != null) {
                cardView.onStateChanged(false);
            }
            return;
        }

        try {
            // The SINGLE_TOP flag lets a discovered tag reach the existing host activity instead
            // of starting a new copy of it.
            PendingIntent pending = PendingIntent.getActivity(getHostActivity(),
                    0, new Intent(getHostActivity(), getHostActivity().getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            IntentFilter tag = new IntentFilter();
            tag.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
            tag.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            tag.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getHostActivity());
            if(nfcAdapter != null && nfcAdapter.isEnabled()) {
                nfcAdapter.enableForegroundDispatch(getHostActivity(), pending, new IntentFilter[]{tag}, techLists);
            } else {
                // A missing or disabled adapter is thrown so it shares the catch path: it is
                // logged, the child is told reading is off, and the flag stays false.
                throw new UnsupportedOperationException(getString(R.string.error_no_nfc));
            }

            if(cardView != null) {
                cardView.onStateChanged(true);
            }

            // Set only after registration and the child update have both succeeded.
            nfcDispatchEnabled = true;
        } catch (UnsupportedOperationException e) {
            ViewUtils.logException(e);

            if(cardView != null) {
                cardView.onStateChanged(false);
            }
        }
    }

    /**
     * startOver runs only when the user confirms the warning dialog.
     */
    private void confirmStartOver() {
        Runnable action = this::startOver;
        ViewUtils.showWarningDialog(getHostActivity(), getString(R.string.dlg_title_warning), getString(R.string.f_card_new_start_over_warning),
                getString(android.R.string.yes), R.drawable.ic_warning_red_48dp, action, null);
    }

    /**
     * Called from onPause, since foreground dispatch must be released before the activity pauses;
     * the flag is cleared even when there is no adapter.
     */
    private void disableNfcDispatch() {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getHostActivity());
        if(nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(getHostActivity());
        }

        nfcDispatchEnabled = false;
    }

    private void dispatchTag(NfcTag tag) {
        if(listener != null) {
            listener.onNfcTagSelected(tag);
        }
    }

    /**
     * Returns silently when detached. An error code of 4 or 9 gets its own message, and any other
     * code uses the error's message resource. Success needs a non-empty body that NfcTag.fromJson
     * turns into a non-null tag. A null parse is thrown as a JSONException so it ends on the same
     * invalid-response message.
     */
    private void handleSaveResponse(NfcTag tag, String response, ApiError error) {
        Context context = getContext();
        if(context == null) {
            return;
        }

        if(error != null) {

            int errorCode = error.getCode();

            String message;
            if(errorCode == 4) {
                message = getString(R.string.err_saving_card_4);
            } else if(errorCode == 9) {
                message = getString(R.string.err_saving_card_9);
            } else {
                message = getString(error.getMessageResId());
            }

            showConfirmation(message, null, null);
            return;
        }

        if(TextUtils.isEmpty(response)) {
            AuditEvent.logEvent("net", "EMPTY RESPONSE RECEIVED!");
            showConfirmation(getString(R.string.err_invalid_response), null, null);
            return;
        }

        try {
            JSONObject json = new JSONObject(response);
            NfcTag saved = NfcTag.fromJson(json);

            if(saved == null) {
                throw new JSONException("Cannot parse to NfcTag");
            }

            // The server's parsed copy is what gets stored, while the listener receives the tag
            // that was passed to onTagSelected.
            App.getBoxStore().boxFor(NfcTag.class).put(saved);

            // Posted so the listener runs on the main thread, whatever thread delivered the
            // response.
            ViewUtils.runOnMainThread(() -> dispatchTag(tag));
        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.logException(e);
            showConfirmation(getString(R.string.err_invalid_response), null, null);
        }
    }

    /**
     * Every item does the same thing, so the item is not inspected.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        confirmStartOver();
        return true;
    }

    private void onMenuDismissed(PopupMenu menu) {
        menuShowing = false;
    }

    /**
     * Adopts the supplied child and immediately tells it the current dispatch state, which covers
     * a child that appears after enableNfcDispatch has run.
     */
    @Override
    public void onFareLoaded(TagEventListener event) {
        cardView = event;
        cardView.onStateChanged(nfcDispatchEnabled);
    }

    @Override
    public void onTitle(String text) {
        showConfirmation(text, null, null);
    }

    @Override
    public void onTagSelected(NfcTag tag) {
        // Captures the tag so the response handler can forward this same object after saving.
        StringResultListener listener = (r, e) -> handleSaveResponse(tag, r, e);
        if(container != null) {
            ViewUtils.showProgress(container);
        }
        BilletApi.createTag(tag, listener);
    }

    @Override
    public void setBusy(boolean busy) {
        // Shows the no-cancel message for either value of busy.
        showConfirmation(getString(R.string.f_card_new_no_cancel), null, null);
    }

    @Override
    public void onRemoveTag(NfcTag tag) {

        // Ignored until a child exists or when the tag is null; only a valid tag is passed to the
        // child's onTagSelected.
        if(cardView == null) {
            return;
        }

        if(tag == null) {
            return;
        }

        if(tag.isValid()) {
            cardView.onTagSelected(tag);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity takes precedence over the parent fragment; if neither implements the
        // listener, attaching fails, so the fragment never runs without one.
        if(context instanceof NfcTagEventListener) {
            listener = (NfcTagEventListener) context;
        } else if(getParentFragment() instanceof NfcTagEventListener) {
            listener = (NfcTagEventListener) getParentFragment();
        } else {
            throw new RuntimeException(this.getClass().getSimpleName() +
                    " can be attached only to " + NfcTagEventListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_card_new, container, false);

        this.container = view.findViewById(R.id.f_card_new_container);

        // Tapping the header's toggle opens the popup menu.
        headerControl = new ExpandableContainer(view.findViewById(R.id.header_inner), getString(R.string.action_drawer_settings), this::showPopupMenu);

        // A recreated view starts with dispatch off until onResume enables it.
        nfcDispatchEnabled = false;

        // Posted, so showStatus(false, null) runs from the message queue after this method returns
        // the view.
        this.container.post(() -> showStatus(false, null));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped with the view, so the next onResume builds a new AddCardFragment instead of
        // reusing one tied to the old view.
        cardView = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        disableNfcDispatch();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the flag, so the menu can open again after a pause.
        menuShowing = false;

        // Default card label, built from the template with the number 1.
        String card = getString(R.string.bank_card_name_template, 1);
        String hint = getString(R.string.f_card_new_content_hint);

        if(cardView == null) {
            cardView = AddCardFragment.newInstance(card, true, hint);
        }

        // replace keeps a single child in the container, and this commit runs before dispatch is
        // enabled.
        getChildFragmentManager().beginTransaction().replace(R.id.f_card_new_container,
                (AddCardFragment) cardView).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        enableNfcDispatch();
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
