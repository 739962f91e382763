/*
 * Handles paying for a transport code in a bottom sheet: the user enters a code (or receives one),
 * loads the QR-type fares for it, picks a fare and a payable tag, confirms, and the purchase is
 * submitted. A pay click with no fares yet goes through requestFares, onFaresResponse and
 * onFaresLoaded, which fill the fare spinner and animate the details open. A later pay click asks
 * for confirmation and then runs submitPayment, whose onPaymentResponse either dismisses the
 * dialog and reports the event or shows an error. Choosing a fare fills the tag spinner through
 * onFareSelected. Errors slide open and a Timer hides them after 3 seconds.
 */
package com.garratro.billet.clientv2;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Consumer;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.SpinnerFare;
import com.garratro.billet.clientv2.control.SpinnerNfcTag;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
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
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayCodeDialog extends BottomSheetDialogFragment {
	private CommonText codeInput;
	private LinearLayout detailsContainer;
	private SpinnerNfcTag tagSpinner;
	private SpinnerFare	fareSpinner;
	private CommonButtonLight	payButton;
	private CommonButtonLightAccent	cancelButton;
	private TextView errorView;

	private PaymentResultListener resultListener;
	/**
	 * Null until fares are loaded or passed in. When it holds more than one fare, index 0 is a
	 * placeholder carrying the prompt text.
	 */
	private ArrayList<Fare>	fares;
	private String code;
	/**
	 * Short name of the placeholder fare. Any selected fare with this name counts as no fare
	 * chosen.
	 */
	private String	selectFarePrompt;
	/**
	 * Only one hide timer exists at a time. A new error cancels the pending one, and so does
	 * dismissing the dialog.
	 */
	private Timer	hideErrorTimer;
	/**
	 * Taken from the arguments and sent unchanged with the purchase request.
	 */
	private double latitude, longitude;

	interface PaymentResultListener {
		void onPaymentSucceeded(EventEntry event);
	}

	private final SpinnerField.SelectListener<Fare> fareSelectListener = fare -> onFareSelected(fare);

	private final View.OnClickListener payClickListener = view -> onPayClicked(view);

	/**
	 * Called on every animation frame: it copies the animated value into the layout height and
	 * requests a relayout.
	 */
	private void updateErrorHeight(ValueAnimator animation) {
		ViewGroup.LayoutParams	lp = errorView.getLayoutParams();
		lp.height = (Integer) animation.getAnimatedValue();
		errorView.requestLayout();
	}

	private void updateDetailsHeight(ValueAnimator animation) {
		ViewGroup.LayoutParams	lp = detailsContainer.getLayoutParams();
		lp.height = (Integer) animation.getAnimatedValue();
		detailsContainer.requestLayout();
	}

	private void updateErrorHeightOnExpand(ValueAnimator animation) {
		ViewGroup.LayoutParams	lp = errorView.getLayoutParams();
		lp.height = (Integer) animation.getAnimatedValue();
		errorView.requestLayout();
	}

	/**
	 * A transport error re-enables the pay button and shows a message. API error code 4 gets the
	 * code-not-found text with the entered code filled in; any other code uses the error's own
	 * message resource.
	 */
	private void onFaresResponse(String code, Consumer<List<Fare>> listener, String response, ApiError error) {
		if (getContext() == null) { return; }
		if (payButton != null) {
			payButton.setEnabled(true);
		}
		if (error != null) {
			if (error.getCode() == 4) {
				showErrorMessage(getString(R.string.err_transport_code_not_found, code + " "));
			} else {
				showErrorRes(error.getMessageResId());
			}
			return;
		}
		List<Fare>	loaded = new ArrayList<>();
		try {
			int	i;
			// A null response is parsed as an empty string, which throws and lands in the catch.
			// The listener is still called afterwards with whatever was parsed so far.
			JSONArray	arr = new JSONArray(response != null ? response : "");
			JSONObject obj;
			for (i = 0; i < arr.length(); ++i) {
				obj = arr.getJSONObject(i);
				if (obj != null) {
					AuditEvent.logEvent("log", "Parsing fare " + i);
					Fare f = Fare.fromJson(getContext(), obj);
					// Only non-null fares of QR type are kept. A response holding only other fare
					// types therefore yields an empty list.
					if (f != null && f.isQrType()) {
						loaded.add(f);
					}
				}
			}
		} catch (JSONException e) {
			ViewUtils.reportError(e);
			AuditEvent.logException(e);
			if (getContext() != null) {
				showErrorRes(R.string.f_tags_error_load_fares);
			}
		}
		listener.accept(loaded);
	}

	private void onFareSelected(Fare fare) {
		// A null fare or the prompt placeholder empties the tag spinner, so no tag can be paid
		// with until a real fare is chosen.
		if (fare != null && !fare.getShortName().equals(selectFarePrompt)) {
			NfcTag currentTag = tagSpinner.getItem();
			if (currentTag == null) {
				// With no tag chosen yet, the offered tags are those TagsFragment.findPayableTags
				// returns for the fare's currency.
				List<NfcTag> payableTags = TagsFragment.findPayableTags(0.0, fare.getPriceCurrency());
				tagSpinner.setValues(payableTags);
				NfcTag	qrDefaultTag = null;
				// A stored default tag id greater than 0 is looked up in the box store. The tag is
				// preselected only if it still exists there.
				long	id = SecurePreferences.getLong2("qrDefaultTagId");
				if (id > 0) {
					qrDefaultTag = App.getBoxStore().boxFor(NfcTag.class).get(id);
				}
				if (qrDefaultTag != null) {
					tagSpinner.selectItem(qrDefaultTag);
				}
			} else {
				tagSpinner.selectItem(currentTag);
			}
		} else {
			tagSpinner.setValues(new ArrayList<>());
		}
	}

	private void onFaresLoaded(List<Fare> loaded) {
		if (fareSpinner == null) { return; }
		// On an empty list, fares stays null, so the next pay click requests fares again.
		if (loaded.size() == 0) {
			showErrorRes(R.string.error_no_qr_fare);
		} else {
			fares = new ArrayList<>(loaded);
			// The placeholder is added only when there is a choice to make. With exactly one fare
			// it is selected directly; three fares become four entries with the prompt first.
			if (fares.size() > 1) {
				Fare	not = new Fare();
				not.setShortName(selectFarePrompt);
				not.setPriceCurrency("USD");
				not.setPrice(-1);
				fares.add(0, not);
			}
			fareSpinner.setValues(fares);
			// The code is locked once fares are loaded, because those fares were fetched for this
			// code.
			codeInput.setReadonly(true);
			// Runs the selection handler by hand for the spinner's current item, so the tag
			// spinner is filled without waiting for user input.
			fareSelectListener.onSelect(fareSpinner.getItem());
			expandDetails();
		}
	}

	private void onPaymentResponse(String response, ApiError error) {
		if (getContext() == null) { return; }
		// This default message is used when the reply cannot be parsed as expected.
		int resId = R.string.err_invalid_response;
		if (error == null) {
			try {
				JSONObject	obj = new JSONObject(response != null ? response : "");
				JSONArray	events = obj.getJSONArray("events");
				// Only the first entry of "events" is used. A missing or empty array throws and
				// falls through to the error path.
				obj = events.getJSONObject(0);
				EventEntry event = EventEntry.fromJson(obj, "");
				dismiss();
				if (resultListener != null) {
					resultListener.onPaymentSucceeded(event);
				}
				return;
			} catch (Exception e) {
				AuditEvent.logException(e);
				ViewUtils.reportError(e);
				e.printStackTrace();
			}
		} else {
			resId = error.getMessageResId();
		}
		showErrorRes(resId);
		// Undoes what submitPayment did on failure: the pay button is enabled again and cancel is
		// shown again.
		payButton.setEnabled(true);
		ViewUtils.setVisibility(cancelButton, View.VISIBLE);
	}

	private void submitPayment(StringResultListener listener) {
		// Reached only from the confirm dialog, after onPayClicked has checked that a real fare
		// and a tag are selected.
		payButton.showProgress();
		ViewUtils.setVisibility(cancelButton, View.INVISIBLE);
		BilletApi.purchaseCodeTicket(tagSpinner.getItem().getId(), fareSpinner.getItem().getId(),
				codeInput.getText(), latitude, longitude, listener);
	}

	private void onPayClicked(View view) {
		// A click works in three stages: an empty code shows an error, no fares triggers loading,
		// and otherwise the fare and tag are checked before confirming.
		if (TextUtils.isEmpty(codeInput.getText())) {
			showErrorRes(R.string.err_pay_code_no_code);
			codeInput.requestInputFocus();
			return;
		}
		if (fares == null) {
			//get fares
			Consumer<List<Fare>> listener = list -> onFaresLoaded(list);
			payButton.showProgress();
			requestFares(listener, codeInput.getText());
		} else {
			if (fareSpinner.getItem() != null && !fareSpinner.getItem().getShortName().equals(selectFarePrompt)) {
				if (tagSpinner.getItem() == null) {
					showErrorRes(R.string.err_pay_code_no_tag);
				} else {
					StringResultListener	listener = (response, error) -> onPaymentResponse(response, error);
					ViewUtils.showConfirmDialog(
							getContext(),
							getString(R.string.confirm_payment_title),
							getString(R.string.d_pay_code_confirm_msg,
									fareSpinner.getItem().getPriceDisplay(),
									tagSpinner.getItem().getName(),
									codeInput.getText()),
							getString(R.string.btn_pay),
							R.drawable.ic_warning_yellow_48dp,
							() -> submitPayment(listener),
							null
					);
				}
			} else {
				showErrorRes(R.string.err_pay_code_no_fare);
			}
		}
	}

	/**
	 * The keyboard action on the code field acts like a pay click, which starts loading fares, and
	 * then hides the keyboard.
	 */
	private void onCodeEntryRequested() {
		payButton.performClick();
		codeInput.setKeyboardVisible(false);
	}

	private void onCancelClicked(View view) {
		dismiss();
	}

	private void requestFares(Consumer<List<Fare>> listener, String code) {
		BilletApi.getFares(null, code, (response, error) -> onFaresResponse(code, listener, response, error));
	}

	/**
	 * Bundles the fares and code for newInstance. Passing null leaves both out of the arguments,
	 * so the user types the code and fares are fetched.
	 */
	static class PayCodeArgs {
		private final ArrayList<Fare> fares;
		private final String code;

		public PayCodeArgs(ArrayList<Fare> fares, String code) {
			this.fares = fares;
			this.code = code;
		}
	}

	public static PayCodeDialog newInstance(PayCodeArgs argsObj, double lat, double lng) {
		PayCodeDialog	f = new PayCodeDialog();
		Bundle	args = new Bundle();
		if (argsObj != null) {
			args.putParcelableArrayList("argFares", argsObj.fares);
			args.putString("argCode", argsObj.code);
		}
		args.putDouble("argLat", lat);
		args.putDouble("argLng", lng);
		f.setArguments(args);
		return f;
	}

	private void showErrorRes(int resId) {
		if (getContext() != null) {
			showErrorMessage(getString(resId));
		}
	}

	/**
	 * A new error cancels any pending hide, sets the text and reopens the view, so each message
	 * stays up a full 3 seconds. The TimerTask runs off the main thread, so the hide is posted to
	 * the UI thread.
	 */
	private void showErrorMessage(String message) {
		if (getContext() == null || errorView == null) { return; }
		if (hideErrorTimer != null) {
			hideErrorTimer.cancel();
		}
		errorView.setText(message);
		expandErrorView();
		hideErrorTimer = new Timer();
		hideErrorTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				ViewUtils.runOnUiThread(() -> hideError());
			}
		}, 3000);
	}

	/**
	 * Shrinks the error view from its current height to 0 over 300 ms.
	 */
	private void hideError() {
		int toHeight = 0;
		ValueAnimator valueAnimator = ValueAnimator.ofInt(errorView.getHeight(), toHeight);
		valueAnimator.setDuration(300L);
		valueAnimator.setInterpolator(new AccelerateInterpolator());
		valueAnimator.addUpdateListener(animation -> updateErrorHeight(animation));
		valueAnimator.start();
	}

	/**
	 * The container is measured at its exact current width with unspecified height to get its
	 * natural height, then animated from 0 to that height with overshoot.
	 */
	private void expandDetails() {
		if (getContext() == null || detailsContainer == null) { return; }
		// Load tags temporarily so the measured height includes the tag spinner
		boolean tagsLoaded = false;
		// If no tag is selected, all stored tags are loaded just for the measurement and cleared
		// again afterwards, so the tag spinner still counts toward the height.
		if (tagSpinner.getItem() == null) {
			tagSpinner.setValues(App.getBoxStore().boxFor(NfcTag.class).getAll());
			tagsLoaded = true;
		}
		int	widthSpec = View.MeasureSpec.makeMeasureSpec(detailsContainer.getWidth(), View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		detailsContainer.measure(widthSpec, heightSpec);
		final int fullHeight = detailsContainer.getMeasuredHeight();
		if (tagsLoaded) {
			tagSpinner.setValues(new ArrayList<>());
		}
		ValueAnimator valueAnimator = ValueAnimator.ofInt(0, fullHeight);
		valueAnimator.setDuration(300L);
		valueAnimator.setInterpolator(new OvershootInterpolator(1.5f));
		valueAnimator.addUpdateListener(animation -> updateDetailsHeight(animation));
		valueAnimator.start();
	}

	/**
	 * The animation always starts from 0, so a repeated error opens again from closed even if the
	 * view was already showing.
	 */
	private void expandErrorView() {
		int	widthSpec = View.MeasureSpec.makeMeasureSpec(errorView.getWidth(), View.MeasureSpec.EXACTLY);
		int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		errorView.measure(widthSpec, heightSpec);
		final int fullHeight = errorView.getMeasuredHeight();
		ValueAnimator valueAnimator = ValueAnimator.ofInt(0, fullHeight);
		valueAnimator.setDuration(300L);
		valueAnimator.setInterpolator(new OvershootInterpolator(1.5f));
		valueAnimator.addUpdateListener(animation -> updateErrorHeightOnExpand(animation));
		valueAnimator.start();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity is checked before the parent fragment; if neither implements the
		// listener, attaching throws.
		if (context instanceof PaymentResultListener) {
			resultListener = (PaymentResultListener) context;
		}
		else if (getParentFragment() instanceof PaymentResultListener) {
			resultListener = (PaymentResultListener) getParentFragment();
		}
		else {
			throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " +
					PaymentResultListener.class.getSimpleName() + " implementation.");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		if (getArguments() != null) {
			ArrayList<Fare>	argFares = getArguments().getParcelableArrayList("argFares");
			// A copy is made so that inserting the placeholder later does not change the argument
			// list object.
			fares = argFares != null ? new ArrayList<>(argFares) : null;
			code = getArguments().getString("argCode");
			latitude = getArguments().getDouble("argLat");
			longitude = getArguments().getDouble("argLng");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_pay_code, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		resultListener = null;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Cancelling here keeps the hide task from running after the dialog is gone.
		if (hideErrorTimer != null) { hideErrorTimer.cancel(); }
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Read first because the placeholder fare built below uses this text.
		selectFarePrompt = getString(R.string.msg_spinner_fare_select);
		codeInput = view.findViewById(R.id.d_pay_code_code);
		// A code that was passed in is locked, and the details open after 400 ms. Without a code,
		// the keyboard is shown and its action is wired to the pay flow.
		if (code != null) {
			codeInput.setText(code);
			codeInput.setReadonly(true);
			PayCodeDialog	context = this;
			ViewUtils.runOnUiThreadDelayed(() -> context.expandDetails(), 400);
		} else {
			codeInput.setKeyboardVisible(true);
			codeInput.setOnEditorAction(2, () -> onCodeEntryRequested());
		}
		detailsContainer = view.findViewById(R.id.d_pay_code_container_details);
		tagSpinner = view.findViewById(R.id.d_pay_code_tag);
		fareSpinner = view.findViewById(R.id.d_pay_code_fare);
		fareSpinner.setOnSelectListener(fareSelectListener);
		if (fares != null) {
			// Fares passed in are sorted by ascending price before the placeholder is inserted, so
			// the prompt stays at index 0.
			Collections.sort(fares, (o1, o2) -> Double.compare(o1.getPrice(), o2.getPrice()));
			if (fares.size() > 1) {
				Fare	not = new Fare();
				not.setShortName(selectFarePrompt);
				not.setPriceCurrency("USD");
				not.setPrice(-1);
				fares.add(0, not);
			}
			fareSpinner.setValues(fares);
			// Index 0 is the placeholder when there are several fares, which leaves the tags
			// empty. With a single fare, its tags are loaded straight away.
			fareSelectListener.onSelect(fares.get(0));
		}
		payButton = view.findViewById(R.id.d_pay_code_pay);
		payButton.setOnClickListener(payClickListener);
		cancelButton = view.findViewById(R.id.d_pay_code_cancel);
		cancelButton.setOnClickListener(view1 -> onCancelClicked(view1));
		// The error view is bound last; showErrorMessage checks for null in case it is called
		// before this point.
		errorView = view.findViewById(R.id.d_pay_code_error);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
