/*
 * Asks for the password of a given number, in login or PIN-reset mode, requests a token through
 * BilletApi and reports the outcome to a PinLoginListener. The login button and the keyboard's
 * next action both end in onLoginClick, which validates the field and calls submitLogin.
 * onLoginResult then routes API errors to a PIN request, a credentials message or a generic
 * message, and routes success to onLoginSucceeded with the number and password. The header menu
 * asks the listener for help, and each resume schedules a tip that points at the header button.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import com.garratro.billet.commonlib.control.CommonButton;
import com.garratro.billet.commonlib.control.CommonPassword;
import com.garratro.billet.commonlib.control.HeaderActionButton;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.interfaces.PinScreen;
import com.garratro.billet.commonlib.network.ApiError;
import com.garratro.billet.commonlib.network.BilletApi;
import com.garratro.billet.commonlib.network.StringResultListener;
import com.garratro.billet.commonlib.prefs.SecurePreferences;
import com.garratro.billet.commonlib.tip.TipConfig;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class PinLoginFragment extends BaseFragment implements PinScreen {

	/**
	 * Implemented by the hosting activity or parent fragment; onAttach checks the activity first.
	 */
	interface PinLoginListener extends BaseFragmentListener {

		void onPinRequired(String number);

		void onHelperRequested(String number);

		void onLoginSucceeded(String number, String password);

	}

	/**
	 * Here the mode only changes the login button text; getMode exposes it to others.
	 */
	public enum LoginMode {
		LOGIN,
		RESET_PIN
	}

	private LoginMode mode;
	private String number;
	/**
	 * Formatted copy used for the header title; the raw number is what goes to the API and the
	 * listener.
	 */
	private String displayNumber;
	private boolean helper;

	private PinLoginListener listener;

	/**
	 * Last entered password, kept so a successful result can pass it on to onLoginSucceeded.
	 */
	private String password;

	private CommonPassword passwordView;
	private CommonButton loginButton;
	private HeaderActionButton headerButton;

	private final View.OnClickListener clickListener = this::onLoginClick;

	public PinLoginFragment() {
		// Required empty public constructor
	}

	/**
	 * @return A new instance of fragment PinLoginFragment.
	 */
	public static PinLoginFragment newInstance(LoginMode mode, String number, boolean helper) {
		PinLoginFragment fragment = new PinLoginFragment();
		Bundle args = new Bundle();
		args.putString("argMode", mode.name());
		args.putString("argNumber", number);
		args.putBoolean("argHelper", helper);
		fragment.setArguments(args);
		return fragment;
	}

	private void showHelper() {
		if (getContext() == null) {
			return;
		}
		// The tip targets the header's button, or nothing when there is no header, and is keyed
		// 'hsPinHelper'. It is queued on the screen, and then the next queued tip is requested.
		getScreen().enqueue(
				TipConfig.builder()
						.setTarget(headerButton == null ? null : headerButton.getButton())
						.setCircular(true)
						.setOffset(0)
						.setTextRes(StringIds.pin_helper_tip)
						.setAlternateLayout(false)
						.setKey("hsPinHelper")
						.build())
				.showNext();
	}

	/**
	 * Focus is cleared before the text is read; an empty field shows the field error and sends no
	 * request.
	 */
	private void onLoginClick(View view) {
		passwordView.clearFocus();
		password = passwordView.getText();
		if (TextUtils.isEmpty(password)) {
			passwordView.showError();
		} else {
			submitLogin();
		}
	}

	private void submitLogin() {
		StringResultListener listener = this::onLoginResult;
		// The button shows loading until a result arrives; error branches other than the PIN case
		// re-enable it.
		loginButton.showLoading();
		BilletApi.requestToken(number, password, listener);
	}

	private void onLoginResult(String result, ApiError error) {
		// A result that arrives after the fragment has lost its context is ignored entirely.
		if (getContext() == null) {
			return;
		}

		if (error != null) {
			AuditEvent.logException(error);
			ViewUtils.handleApiError(error);

			// After the common logging and error handling, exactly one branch runs: a PIN request
			// hands over to the listener without a message, while invalid credentials and any
			// other error each show their own message.
			if (error.isPinRequired()) {
				if (listener != null) {
					listener.onPinRequired(number);
				}
			} else if (error.isInvalidCredentials()) {
				showConfirmation(getContext().getString(StringIds.invalid_credentials_error), null, null);
				if (loginButton != null) {
					loginButton.setEnabled(true);
				}
			} else {
				showConfirmation(getContext().getString(StringIds.login_error), null, null);
				if (loginButton != null) {
					loginButton.setEnabled(true);
				}
			}
		} else {
			if (passwordView != null) {
				ViewUtils.hideKeyboard(passwordView);
			}
			if (listener != null) {
				listener.onLoginSucceeded(number, password);
			}
		}
	}

	/**
	 * Handles the header's help menu item, and the action id is ignored. The flag is stored only
	 * when a listener is attached, and true is returned in every case so the item counts as
	 * handled.
	 */
	private boolean onImeAction(int actionId) {
		if (listener != null) {
			listener.onHelperRequested(number);
			SecurePreferences.putBoolean("hsPassword", true);
		}
		return true;
	}

	private void submitFromPassword() {
		// Bound to the keyboard's next action. A non-empty field hides the keyboard and goes
		// through the normal button click, so the same validation and request run.
		if (TextUtils.isEmpty(passwordView.getText())) {
			passwordView.requestInputFocus();
			passwordView.showError();
		} else {
			passwordView.clearFocus();
			passwordView.setKeyboardVisible(false);
			loginButton.requestFocus();
			loginButton.performClick();
		}
	}

	@Override
	public LoginMode getMode() {
		return mode;
	}

	@Override
	public String getPhone() {
		return number;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Object parent;
		if (context instanceof PinLoginListener) {
			parent = context;
		} else if (getParentFragment() instanceof PinLoginListener) {
			parent = getParentFragment();
		} else {
			throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
					+ PinLoginListener.class.getSimpleName() + " implementation.");
		}
		this.listener = (PinLoginListener) parent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// The mode is stored by name in newInstance and parsed back here, so the stored string
			// must match a LoginMode constant.
			mode = LoginMode.valueOf(getArguments().getString("argMode"));
			number = getArguments().getString("argNumber");
			// Formatting uses the context, which is available here because onCreate runs after
			// onAttach.
			displayNumber = ViewUtils.formatNumber(getContext(), number);
			helper = getArguments().getBoolean("argHelper");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(LayoutIds.fragment_pin_login, container, false);
		headerButton = new HeaderActionButton(result.findViewById(ViewIds.header), getString(StringIds.pin_login_title, displayNumber));
		headerButton.setMenu(MenuIds.pin_help, this::onImeAction);
		// The helper view is shown only when requested; otherwise it keeps the visibility set in
		// the layout.
		if (helper) {
			View helpButton = result.findViewById(ViewIds.pin_helper);
			helpButton.setVisibility(View.VISIBLE);
		}
		passwordView = result.findViewById(ViewIds.pin_password);
		passwordView.setEditorAction(EditorInfo.IME_ACTION_NEXT, this::submitFromPassword);
		loginButton = result.findViewById(ViewIds.pin_login_button);
		loginButton.setText(getString(LoginMode.LOGIN == mode ? StringIds.login : StringIds.reset_pin));
		loginButton.setOnClickListener(clickListener);
		return result;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
		// While the fragment is started, the window fills the screen and resizes for the keyboard;
		// onStop switches it back to panning.
		Window window = requireDialogInstance().getWindow();
		if (window != null) {
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
			window.setAttributes(params);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Window window = requireDialogInstance().getWindow();
		if (window != null) {
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.MATCH_PARENT;
			params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
			window.setAttributes(params);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs 500 ms after every resume; showHelper returns early if the fragment has no context
		// by then.
		passwordView.postDelayed(() -> showHelper(), 500);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
