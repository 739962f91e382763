/*
 * Bottom sheet that pays a fare for a scanned device id, or for a code with a location. The
 * arguments carry the fares and these values, which onCreate reads into fields. The fares are
 * sorted by price, highest first. Selecting a fare fills the tag spinner with tags payable in its
 * currency and keeps the earlier tag or a stored default. Pay checks both selections, asks for
 * confirmation and sends a device or code purchase; success dismisses the sheet and passes the
 * first returned event to the listener. Errors appear in a text that animates open and collapses
 * again three seconds later, driven by a Timer that is cancelled on dismiss.
 */
package com.garratro.billet.clientv2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.SpinnerFare;
import com.garratro.billet.clientv2.control.SpinnerNfcTag;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.SpinnerField;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dto.EventEntry;
import com.garratro.billet.commonlib.data.dto.Fare;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network.StringResultListener;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class QrPaymentDialog extends BottomSheetDialogFragment {

    /**
     * A non-null device chooses the device purchase; otherwise code, lat and lng are sent.
     */
    private String device, code;
    private double lat, lng;
    /**
     * At most one pending hide exists; each new message replaces it.
     */
    private Timer hideErrorTimer;
    private TextView errorText;
    private CommonButtonLight payButton;
    private CommonButtonLightAccent cancelButton;
    private SpinnerNfcTag tagSpinner;
    private SpinnerFare fareSpinner;
    private ArrayList<Fare> fares;

    private QrPaymentListener listener;
    private final View.OnClickListener onPayClick = view -> onPayClicked(view);
    /**
     * Also called directly in onViewCreated to fill the tag list before any user selection.
     */
    private final SpinnerField.SelectListener<Fare> fareSelectListener = fare -> onFareSelected(fare);

    interface QrPaymentListener {
        void onPaymentEvent(EventEntry eventEntry);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Stops a pending hide so the collapse animation does not run after the sheet is
        // dismissed.
        if (hideErrorTimer != null) {
            hideErrorTimer.cancel();
        }
    }

    /**
     * Sets the error text's height on each animation frame and asks for a new layout.
     */
    private void applyExpandHeight(ValueAnimator va) {
        errorText.getLayoutParams().height = (int) va.getAnimatedValue();
        errorText.requestLayout();
    }

    private void onPayResponse(String response, ApiError error) {
        int message;

        if (error == null) {
            try {
                // A null response becomes an empty string, which fails to parse and lands in the
                // catch. Only the first entry of "events" is used, and an empty array also throws.
                JSONArray array = new JSONObject(response == null ? "" : response).getJSONArray("events");
                EventEntry eventEntry = EventEntry.fromJson(array.getJSONObject(0), "");

                // The sheet is dismissed before the listener is told, and the listener is skipped
                // if it has already been cleared.
                dismiss();

                if (listener != null) {
                    listener.onPaymentEvent(eventEntry);
                }

            } catch (Exception e) {
                AuditEvent.logException(e);

                ViewUtils.reportException(e);

                e.printStackTrace();

                message = R.string.err_invalid_response;

                showErrorMessage(message);

                // Re-enabling pay and showing cancel again lets the user retry after a failure,
                // undoing what sendPayment did before the request.
                payButton.setEnabled(true);

                ViewUtils.setVisibility(cancelButton, View.VISIBLE);
            }

        } else {
            message = error.getMessageRes();

            showErrorMessage(message);

            payButton.setEnabled(true);

            ViewUtils.setVisibility(cancelButton, View.VISIBLE);
        }
    }

    /**
     * Cancel is hidden while the request runs; the tag and fare ids are read from the spinners
     * when the user confirms.
     */
    private void sendPayment(StringResultListener sl) {
        payButton.showProgress();

        ViewUtils.setVisibility(cancelButton, View.INVISIBLE);

        if (device != null) {

            BilletApi.purchaseDeviceTicket(tagSpinner.getItem().getId(), fareSpinner.getItem().getId(), device, sl);

        } else {

            BilletApi.purchaseCodeTicket(tagSpinner.getItem().getId(), fareSpinner.getItem().getId(), code, lat, lng, sl);
        }
    }

    /**
     * The tag is checked before the fare, so with neither selected only the missing-tag error
     * shows.
     */
    private void onPayClicked(View view) {
        if (tagSpinner.getItem() == null) {
            showErrorMessage(R.string.err_pay_code_no_tag);
            return;
        }

        if (fareSpinner.getItem() == null) {
            showErrorMessage(R.string.err_pay_code_no_fare);
            return;
        }

        StringResultListener sl = (r, e) -> onPayResponse(r, e);

        // The confirmation names the selected fare's price text and the tag's name.
        String message = getString(R.string.d_pay_qr_confirm_msg, fareSpinner.getItem().getPriceDisplay(), tagSpinner.getItem().getName());

        String title = getString(R.string.confirm_payment_title);
        String positive = getString(R.string.btn_pay);

        Runnable onPositive = () -> sendPayment(sl);

        ViewUtils.showConfirmDialog(getContext(), title, message, positive, R.drawable.ic_warning_yellow_48dp, onPositive, null);
    }

    /**
     * A null fare empties the tag list. Otherwise tags are fetched with 0.0 and the fare's
     * currency. The earlier tag is reselected if there was one; if not, the stored qrDefaultTagId
     * is looked up when it is positive, and a missing tag leaves nothing selected.
     */
    private void onFareSelected(Fare fare) {
        if (fare == null) {
            tagSpinner.setValues(new ArrayList<>());

        } else {
            NfcTag prevTag = tagSpinner.getItem();

            tagSpinner.setValues(TagsFragment.findPayableTags(0.0, fare.getPriceCurrency()));

            if (prevTag == null) {
                NfcTag defaultTag = null;

                long id = SecurePreferences.getLong("qrDefaultTagId");
                if (id > 0) {
                    defaultTag = App.getBoxStore().boxFor(NfcTag.class).get(id);
                }

                if (defaultTag != null) {
                    tagSpinner.selectItem(defaultTag);
                }

            } else {
                tagSpinner.selectItem(prevTag);
            }
        }
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    /**
     * Each value is stored under its own key and read back in onCreate.
     */
    public static QrPaymentDialog newInstance(ArrayList<Fare> fares, String device, String code, double lat, double lng) {
        QrPaymentDialog instance = new QrPaymentDialog();

        Bundle args = new Bundle();
        args.putParcelableArrayList("argFares", fares);
        args.putString("argDevice", device);
        args.putString("argCode", code);
        args.putDouble("argLat", lat);
        args.putDouble("argLng", lng);

        instance.setArguments(args);

        return instance;
    }

    /**
     * Returns quietly when the dialog is detached or before onViewCreated has assigned the error
     * view.
     */
    private void showErrorMessage(int message) {
        if (getContext() == null) {
            return;
        }

        if (errorText == null) {
            return;
        }

        // Cancelling the older timer keeps it from collapsing a newer message early. Example: a
        // message at 0 s and another at 2 s give one collapse, at 5 s.
        if (hideErrorTimer != null) {
            hideErrorTimer.cancel();
        }

        errorText.setText(message);

        animateErrorIn();

        hideErrorTimer = new Timer();
        hideErrorTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on a background thread, so the animation is posted to the UI
                // thread.
                ViewUtils.runOnUiThread(QrPaymentDialog.this::animateErrorOut);
            }
        }, 3000);
    }

    private void animateErrorOut() {
        // Shrinks from the current height to 0 over 300 ms, speeding up.
        ValueAnimator va = ValueAnimator.ofInt(errorText.getHeight(), 0);
        va.setDuration(300);
        va.setInterpolator(new AccelerateInterpolator());
        va.addUpdateListener(animation -> applyCollapseHeight(animation));
        va.start();
    }

    private void animateErrorIn() {
        // Measures at the current width with unbounded height to get the height of the full
        // wrapped text; the overshoot briefly goes past that height before settling.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(errorText.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        errorText.measure(widthSpec, heightSpec);

        ValueAnimator va = ValueAnimator.ofInt(0, errorText.getMeasuredHeight());
        va.setDuration(300);
        va.setInterpolator(new OvershootInterpolator(1.5f));
        va.addUpdateListener(animation -> applyExpandHeight(animation));
        va.start();
    }

    private void applyCollapseHeight(ValueAnimator va) {
        errorText.getLayoutParams().height = (int) va.getAnimatedValue();
        errorText.requestLayout();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof QrPaymentListener) {
            listener = (QrPaymentListener) context;
        } else if (getParentFragment() instanceof QrPaymentListener) {
            listener = (QrPaymentListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + QrPaymentListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sheet can be closed by back or an outside touch as well as by the cancel button.
        setCancelable(true);
        if (getArguments() != null) {
            fares = getArguments().getParcelableArrayList("argFares");
            device = getArguments().getString("argDevice");
            code = getArguments().getString("argCode");
            lat = getArguments().getDouble("argLat");
            lng = getArguments().getDouble("argLng");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_pay_qr, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fareSpinner = view.findViewById(R.id.d_pay_code_fare);
        // Sorts the argument list in place, highest price first; for example 1.0, 3.0, 2.0 becomes
        // 3.0, 2.0, 1.0. The list must be present and non-empty for the get(0) below.
        Collections.sort(fares, (lhs, rhs) -> Double.compare(rhs.getPrice(), lhs.getPrice()));
        fareSpinner.setValues(fares);

        fareSpinner.setOnSelectListener(fareSelectListener);

        tagSpinner = view.findViewById(R.id.d_pay_code_tag);

        // Fill the tag list for the most expensive fare
        fareSelectListener.onSelect(fares.get(0));

        payButton = view.findViewById(R.id.d_pay_code_pay);
        payButton.setOnClickListener(onPayClick);

        cancelButton = view.findViewById(R.id.d_pay_code_cancel);
        cancelButton.setOnClickListener(view1 -> onCancelClicked(view1));

        // Assigned last; until then showErrorMessage returns early.
        errorText = view.findViewById(R.id.d_pay_code_error);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a late payment response does not reach a detached host.
        listener = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
