/*
 * Runs the card-adding flow around NFC: while resumed it routes tag intents to the host activity
 * by foreground dispatch, and it embeds a child card fragment, AddCardDialog when 3-D Secure is
 * required and AddCardFragment otherwise. It implements NfcTagDialogView, FareCallbacks and the
 * WebDialogFragment result callback. A selected bank card goes straight to the NfcTagScanListener,
 * or with 3-D Secure through start3DsVerification, a WebDialogFragment for the bank page, and
 * confirm3DsVerification, whose reply is parsed into the final tag. In parking mode that tag is
 * first sent to addTagToAclWhite. pendingOrderNumber links the verification start to its
 * confirmation and is kept across state saving.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.di.FareCallbacks;
import com.garratro.billet.clientv2.di.NfcTagDialogView;
import com.garratro.billet.clientv2.di.NfcTagScanListener;
import com.garratro.billet.clientv2.di.TagEventListener;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network.StringResultListener;
import com.garratro.billet.commonlib.network.http.request.ApiRequest;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcPaymentDialog extends DialogFragment implements NfcTagDialogView, FareCallbacks, WebDialogFragment.ResultListener {

    private static final String ARG_NAME = "argName";
    private static final String ARG_PARKING = "argParking";

    private boolean parking;
    private FrameLayout container;

    /**
     * One inner array means a tag matches only if it supports all four listed technologies; passed
     * to enableForegroundDispatch.
     */
    private final String[][] techFilters = new String[][]{
            new String[]{
                    NfcA.class.getName(),
                    IsoDep.class.getName(),
                    MifareClassic.class.getName(),
                    MifareUltralight.class.getName()}};

    /**
     * Whether foreground dispatch is on, so a card view arriving later through onFareLoaded is
     * told the current state.
     */
    private boolean nfcActive;

    private NfcTagScanListener listener = null;

    /**
     * The child card view, set in onCreateView and again in onFareLoaded, cleared in onDetach;
     * errors and payment steps update it.
     */
    private TagEventListener cardView;

    /**
     * The in-flight 3-D Secure start request: cancelled by setBusy(true) and cleared when its
     * reply arrives.
     */
    private ApiRequest pendingRequest;

    private String cardName;

    /**
     * Order number from the verification start reply, used by confirm3DsVerification in onResult;
     * saved in onSaveInstanceState and restored in onCreate so it survives recreation.
     */
    private String pendingOrderNumber;

    public static NfcPaymentDialog newInstance(String prefName, boolean parkingFlow) {
        NfcPaymentDialog dialog = new NfcPaymentDialog();

        Bundle args = new Bundle();
        args.putString(ARG_NAME, prefName);
        args.putBoolean(ARG_PARKING, parkingFlow);
        dialog.setArguments(args);

        return dialog;
    }

    private void showError(String errMsg) {
        // Every error also calls onVisibilityChanged(false) on the card view, the same call
        // handlePaymentResponse makes when its request ends.
        MessageBar.create(container, errMsg, -1).show();

        cardView.onVisibilityChanged(false);
    }

    private void enableNfcDispatch() {
        // With no activity there is nothing to dispatch to, so the card view is told NFC is off
        // and nfcActive stays false.
        if (getActivity() == null) {
            if (cardView != null) {
                cardView.onStateChanged(false);
            }
            return;
        }

        try {
            // The intent relaunches the current activity class with SINGLE_TOP, so discovered tags
            // reach the running activity as new intents instead of starting another one.
            PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0,
                    new Intent(getActivity(), getActivity().getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

            IntentFilter ndef = new IntentFilter();
            ndef.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
            ndef.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            ndef.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);

            NfcAdapter nfcadapter = NfcAdapter.getDefaultAdapter(getActivity());
            // A missing or switched-off adapter is raised as UnsupportedOperationException so it
            // takes the catch path: reported, card view told NFC is off, nfcActive left false.
            if (nfcadapter == null || !nfcadapter.isEnabled()) {
                throw new UnsupportedOperationException(getString(R.string.error_no_nfc));
            }

            nfcadapter.enableForegroundDispatch(getActivity(), pendingIntent, new IntentFilter[]{ndef}, techFilters);

            if (cardView != null) {
                cardView.onStateChanged(true);
            }

            nfcActive = true;


        } catch (UnsupportedOperationException e) {
            ViewUtils.reportException(e);

            if (cardView != null) {
                cardView.onStateChanged(false);
            }
        }
    }

    private void disableNfcDispatch() {
        // Paired with enableNfcDispatch: this runs from onPause and that from onResume, so
        // dispatch is on only while the dialog is resumed.
        NfcAdapter nfcadapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (nfcadapter != null) {
            nfcadapter.disableForegroundDispatch(getActivity());
        }

        nfcActive = false;
    }


    private void handleTagResponse(String response, ApiError err) {
        // Replies can arrive after the dialog is detached; getString needs a context, so the reply
        // is dropped.
        if (getContext() == null) {
            return;
        }

        if (err != null) {
            showError(getString(err.getMessageRes()));
            return;
        } else if (TextUtils.isEmpty(response)) {
            AuditEvent.logEvent("net", "EMPTY RESPONSE RECEIVED!");
            showError(getString(R.string.err_invalid_response));
            return;
        }

        try {
            JSONObject jsonRsp = new JSONObject(response == null ? "" : response);

            // The reply must hold an idtag object; a missing object or one NfcTag.fromJsonObject
            // cannot parse goes down the same JSONException path as malformed JSON.
            JSONObject jsonTag = jsonRsp.optJSONObject("idtag");
            if (jsonTag == null) {
                throw new JSONException("No idtag object!");
            }

            NfcTag tag = NfcTag.fromJsonObject(jsonTag);
            if (tag == null) {
                throw new JSONException("Cannot parse to NfcTag!");
            }

            // In parking mode the tag is first registered through addTagToAclWhite on the UI
            // thread and handed on only after that call succeeds.
            if (parking) {
                ViewUtils.runOnUiThread(() -> runParkingCheck(tag));
            } else {
                if (listener != null) {
                    listener.onNfcTagScanned(tag);
                }
                dismiss();
            }

        } catch (JSONException e) {
            AuditEvent.logException(e);
            ViewUtils.reportException(e);
            showError(getString(R.string.err_invalid_response));
        }
    }

    private void runParkingCheck(NfcTag tag) {
        startTagCheck(tag);
    }


    private void startTagCheck(NfcTag tag) {
        // The tag is captured in the lambda so the reply handler can pass the same tag on.
        StringResultListener responseListener = (response, err) -> onTagCheckResponse(tag, response, err);

        // The tag is identified to the server by its key hash.
        BilletApi.addTagToAclWhite(tag.getKeyHash(), responseListener);
    }

    private void onTagCheckResponse(NfcTag tag, String response, ApiError err) {
        if (getContext() == null) {
            return;
        }

        if (err != null) {
            showError(getString(err.getMessageRes()));
            return;
        } else if (TextUtils.isEmpty(response)) {
            AuditEvent.logEvent("net", "EMPTY RESPONSE RECEIVED!");
            showError(getString(R.string.err_invalid_response));
            return;
        }

        // The reply body is not inspected: any non-empty reply without an error counts as success.
        if (listener != null) {
            listener.onNfcTagScanned(tag);
        }

        dismiss();
    }


    private void startPayment(NfcTag tag) {
        StringResultListener responseListener = (response, err) -> handlePaymentResponse(tag, response, err);

        // The code is split at index 4, so "202912" gives "2029" and "12". A code shorter than 4
        // characters throws.
        String expiryYear = tag.getCode().substring(0, 4);
        String expiryMonth = tag.getCode().substring(4);

        // Shown for the duration of the request; handlePaymentResponse hides it again.
        cardView.onVisibilityChanged(true);

        // Expiry, CVC and holder come from the tag; the two URL constants passed here are the same
        // ones checked in the reply and watched by WebDialogFragment.
        pendingRequest = BilletApi.start3DsVerification(tag.getUid(), expiryYear, expiryMonth, tag.cvc,
                tag.cardHolder, "https://pay.transit.example/successUrl", "https://pay.transit.example/failUrl",
                responseListener);
    }

    private void handlePaymentResponse(NfcTag tag, String response, ApiError err) {
        if (getContext() == null) {
            return;
        }

        // Cleared before any check so setBusy never cancels a request that already finished.
        pendingRequest = null;

        cardView.onVisibilityChanged(false);

        if (err != null) {
            showError(getString(err.getMessageRes()));
            return;
        } else if (TextUtils.isEmpty(response)) {
            AuditEvent.logEvent("net", "EMPTY RESPONSE RECEIVED!");
            showError(getString(R.string.err_invalid_response));
            return;
        }

        StringBuilder postBuffer = new StringBuilder();
        try {
            JSONObject jsonRsp = new JSONObject(response);

            String url = jsonRsp.getString("url");
            // getString throws JSONException when url or ordernumber is missing, landing in the
            // catch; paymentParams is optional, so its absence is checked below.
            pendingOrderNumber = jsonRsp.getString("ordernumber");

            JSONObject paramsJson = jsonRsp.optJSONObject("paymentParams");

            if (TextUtils.isEmpty(url) || paramsJson == null || TextUtils.isEmpty(pendingOrderNumber)) {
                showError(getString(R.string.err_invalid_response));
                return;
            }

            // A reply url already containing the success or fail constant goes straight to
            // onResult without showing the bank page.
            if (url.contains("https://pay.transit.example/successUrl")){
                onResult(true, null);
                return;
            }
            else if (url.contains("https://pay.transit.example/failUrl")){
                onResult(false, null);
                return;
            }

            // Builds a form body, e.g. params {"MD":"a b","PaReq":"x"} give MD=a+b&PaReq=x; keys
            // are not encoded, values are URL-encoded as UTF-8, and pairs follow keys() order.
            for (Iterator<String> it = paramsJson.keys(); it.hasNext(); ) {
                String key = it.next();

                if (!TextUtils.isEmpty(postBuffer)) {
                    postBuffer.append("&");
                }
                postBuffer.append(key);
                postBuffer.append("=");
                postBuffer.append(URLEncoder.encode(paramsJson.getString(key), StandardCharsets.UTF_8.name()));
            }

            // Opened as a child with the same success and fail constants; onResult handles the
            // outcome, as it does for the short-circuit above.
            WebDialogFragment.newInstance(url, postBuffer.toString(), tag,
                    getString(R.string.d_webview_3ds_title),
                    "https://pay.transit.example/successUrl",
                    "https://pay.transit.example/failUrl")
                    .show(getChildFragmentManager(), WebDialogFragment.class.getSimpleName());

        } catch (JSONException | UnsupportedEncodingException e) {
            AuditEvent.logException(e);
            ViewUtils.reportException(e);
            showError(getString(R.string.err_invalid_response));
        }
    }


    //region NfcTagDialogView

    @Override
    public void showNfcTag(NfcTag nfcTag) {
        // Ignored until a card view exists; only bank cards are forwarded, any other tag is
        // dropped.
        if (cardView == null) {
            return;
        }

        if (nfcTag != null && nfcTag.isBankCard()) {
            cardView.onTagSelected(nfcTag);
        }
    }


    @Override
    public void onFareLoaded(TagEventListener cardView) {
        // A newly loaded card view is told at once whether NFC dispatch is active.
        this.cardView = cardView;
        cardView.onStateChanged(nfcActive);
    }

    @Override
    public void onTitle(String titleStr) {
        showError(titleStr);
    }

    @Override
    public void onTagSelected(NfcTag nfcTag) {
        // Without 3-D Secure the tag is handed on and the dialog closes; with it startPayment runs
        // verification first.
        if (ClientSettings.getInstance().isThreeDsRequired()) {
            startPayment(nfcTag);
        } else {
            if (listener != null) {
                listener.onNfcTagScanned(nfcTag);
            }
            dismiss();
        }
    }

    @Override
    public void setBusy(boolean on) {
        // true cancels any pending verification request and hides the card view; false closes the
        // dialog.
        if (on) {
            if (pendingRequest != null) {
                pendingRequest.cancel();
            }

            cardView.onVisibilityChanged(false);
        } else {
            dismiss();
        }
    }

    //endregion NfcTagDialogView

    //region WebViewCallback

    @Override
    public void onResult(boolean success, NfcTag tag) {
        // Success confirms the order saved in pendingOrderNumber, and handleTagResponse parses the
        // confirmed tag and finishes the flow; the tag argument is not used here.
        if (success) {
            StringResultListener responseListener = (response, err) -> handleTagResponse(response, err);

            BilletApi.confirm3DsVerification(pendingOrderNumber, responseListener);
        } else {
            showError(this.getString(R.string.err_3ds_check_fail_common));
        }
    }

    //endregion WebViewCallback


    //region Dialog lifecycle

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        final Object source;

        if (context instanceof NfcTagScanListener) {
            source = context;
        } else if (getParentFragment() instanceof NfcTagScanListener) {
            source = getParentFragment();
        } else {
            throw new RuntimeException(NfcPaymentDialog.this.getClass().getSimpleName()
                    + " can be attached only to "
                    + NfcTagScanListener.class.getSimpleName()
                    + " implementation.");
        }

        listener = (NfcTagScanListener) source;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.MainDialog);

        if (getArguments() != null) {
            // Both values are read only from the arguments set by newInstance; without arguments
            // cardName is null and parking is false.
            cardName = getArguments().getString(ARG_NAME);
            parking = getArguments().getBoolean(ARG_PARKING);
        }

        // Restores the order number so a recreated dialog can still confirm a verification started
        // before.
        if (savedInstanceState != null) {
            pendingOrderNumber = savedInstanceState.getString("statePendingOrderNumber");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("statePendingOrderNumber", pendingOrderNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_card_new, container, false);

        this.container = view.findViewById(R.id.d_addcard_container);

        // Reset with each new view; enableNfcDispatch sets it again in onResume.
        nfcActive = false;

        // The same settings check picks the fragment class here and the cast below, which gives
        // replace the Fragment type it needs.
        cardView = ClientSettings.getInstance().isThreeDsRequired()
                ? AddCardDialog.newInstance(cardName, false, null)
                : AddCardFragment.newInstance(cardName, false, null);

        getChildFragmentManager().beginTransaction().replace(R.id.d_addcard_container, ClientSettings.getInstance().isThreeDsRequired()
                ? (AddCardDialog) cardView
                : (AddCardFragment) cardView)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .commit();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops dispatch while paused; onResume turns it back on.
        disableNfcDispatch();
    }

    @Override
    public void onResume() {
        super.onResume();

        enableNfcDispatch();
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Both references are dropped so late replies and callbacks do not reach a detached host
        // or an old card view.
        listener = null;
        cardView = null;
    }

    //endregion Dialog lifecycle
}
