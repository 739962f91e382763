/*
 * Edits whether a server connection is enabled and, if it is, its URL, client id and secret, then
 * reports them to a host implementing Listener. The enable switch turns the mandatory flag on all
 * three inputs on or off. The save handler checks the fields only while the switch is on, then
 * calls onSave and closes. Initial values flow from newInstance through the argument Bundle into
 * fields in onCreate, and from there into the inputs in onCreateView. The host is held between
 * onAttach and onDetach.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;

import com.garratro.billet.commonlib.callback.BaseFragmentListener;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.utils.SignatureReader;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.List;

public class ConnectionSettingsDialog extends DialogFragment {
    private Listener host = null;

    // Parameters
    private boolean enabled;
    /**
     * Holds the argument value until a save with the switch on replaces it with the field text,
     * minus one trailing slash.
     */
    private String url;
    private String clientId;
    private String secret;

    // Controls
    private SwitchAccent enableSwitch;
    private CommonText urlInput;
    private CommonText clientIdInput;
    private CommonText secretInput;
    private CommonButtonLight saveButton;

    // Listener
    private void onSwitchChanged(CompoundButton button, boolean checked) {
        urlInput.setMandatory(checked);
        clientIdInput.setMandatory(checked);
        secretInput.setMandatory(checked);
    }
    private final CompoundButton.OnCheckedChangeListener switchListener =
            (CompoundButton button, boolean checked) -> {
                onSwitchChanged(button, checked);
            };

    private void onCancelClicked(View view) {
        dismiss();
    }
    private final View.OnClickListener saveClickListener = view -> {
        // Every check below runs only while enabled; with the switch off, any field contents are
        // accepted.
        if (enableSwitch.isChecked()) {
            url = urlInput.getText();
            // At least five characters are required: "a.io" is rejected, while "a.io/" passes and
            // then becomes "a.io".
            if (TextUtils.isEmpty(url) || url.length() < 5) {
                urlInput.applyDefaultColors();
                return;
            }
            if (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            if (TextUtils.isEmpty(clientIdInput.getText())) {
                clientIdInput.applyDefaultColors();
                return;
            }
            if (TextUtils.isEmpty(secretInput.getText())) {
                secretInput.applyDefaultColors();
                return;
            }
        }

        // With the switch off, the url field is not read again, so onSave receives the value from
        // the arguments, while client id and secret always come straight from their inputs. The
        // dialog closes whether or not a host is attached.
        if (host != null) {
            host.onSave(enableSwitch.isChecked(), url, clientIdInput.getText(), secretInput.getText());
        }
        dismiss();
    };

    // Construction
    public static ConnectionSettingsDialog newInstance(boolean enabled, String url, String clientId, String secret) {
        // Debug
        List<String> signatures = new SignatureReader(App.getContext()).read();
        // Each signature returned by SignatureReader is written to both the debug and the info log
        // with a fixed prefix before the dialog is built; a null list logs nothing.
        if (signatures != null) {
            String message;
            for (String s : signatures) {
                message = "----- SIGNATURE: " + s;
                ViewUtils.logDebug(message);
                ViewUtils.logInfo(message);
            }
        }

        ConnectionSettingsDialog res = new ConnectionSettingsDialog();

        Bundle args = new Bundle();
        args.putBoolean("argEnable", enabled);
        args.putString("argUrl", url);
        args.putString("argClient", clientId);
        args.putString("argSecret", secret);
        res.setArguments(args);
        return res;
    }

    // LIFECYCLE
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Object listener = context;

        if (!(context instanceof Listener)) {
            if (!(getParentFragment() instanceof Listener)) {
                throw new RuntimeException(getClass().getSimpleName() +
                        " can be attached only to " +
                        Listener.class.getSimpleName() +
                        " implementation.");
            }
            listener = getParentFragment();
        }
        host = ((Listener) listener);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, ResourceIds.dialogTheme);
        Bundle args = getArguments();
        if (args != null) {
            enabled = args.getBoolean("argEnable");
            // The two-argument getString returns "" both when the key is missing and when it holds
            // null, so these three fields are not null after arguments are read.
            url = args.getString("argUrl", "");
            clientId = args.getString("argClient", "");
            secret = args.getString("argSecret", "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.connectionSettings, container, false);

        urlInput = view.findViewById(ViewIds.connectionServerInput);
        urlInput.setText(url);

        clientIdInput = view.findViewById(ViewIds.connectionClientInput);
        clientIdInput.setText(clientId);

        secretInput = view.findViewById(ViewIds.connectionSecretInput);
        secretInput.setText(secret);

        CommonButtonLightAccent cancelButton = view.findViewById(ViewIds.connectionCancel);
        // Cancel dismisses without notifying the host.
        cancelButton.setOnClickListener(view1 -> onCancelClicked(view1));

        saveButton = view.findViewById(ViewIds.connectionSave);
        saveButton.setOnClickListener(saveClickListener);

        enableSwitch = view.findViewById(ViewIds.connectionEnable);
        // The checked state is set before the listener is attached, so setChecked triggers no
        // callback; the direct call on the next line applies the matching mandatory flags once for
        // the initial state.
        enableSwitch.setChecked(enabled);
        switchListener.onCheckedChanged(null, enableSwitch.isChecked());
        enableSwitch.setOnCheckedChangeListener(switchListener);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    // Listener
    public interface Listener extends BaseFragmentListener {
        /**
         * Because Listener extends BaseFragmentListener, the host must also implement those base
         * callbacks.
         */
        void onSave(boolean enable, String url, String clientId, String secret);
    }
}
