/*
 * Shows a dialog whose body text includes the app name and offers two buttons. The close button
 * dismisses the dialog, and the settings button opens the system screen for battery optimization
 * exemptions.
 */
package com.garratro.billet.clientv2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.control.CommonButtonLightAccent;

public class NfcPowerDialog extends AppCompatDialogFragment {

    public NfcPowerDialog() {
    }

    /**
     * Attaches an empty Bundle, so getArguments() returns a non-null value after creation.
     */
    public static NfcPowerDialog newInstance() {
        Bundle args = new Bundle();
        NfcPowerDialog fragment = new NfcPowerDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the dialog is built, which is why it is called in onCreate. It drops the
        // title area and applies the app's dialog theme.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.MainDialogWide);
    }

    private void dismissDialog(View view) {
        dismiss();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflating with a null parent means the container's layout params are not applied to the
        // root view.
        final View contentView = inflater.inflate(R.layout.dialog_nfc_power, null);

        CommonButtonLightAccent commonButtonLight = contentView.findViewById(R.id.btn_close);

        commonButtonLight.setOnClickListener(v -> {
            dismissDialog(v);
        });

        // Reuses the same variable for the second button.
        commonButtonLight = contentView.findViewById(R.id.btn_settings);
        commonButtonLight.setOnClickListener(v -> {
            openBatterySettings();
        });
        TextView nfcPowerText = contentView.findViewById(R.id.d_nfc_power_text3);

        // The string resource takes the app name as its format argument.
        nfcPowerText.setText(getString(R.string.d_nfc_power_text3, getString(R.string.app_name)));

        return contentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void openBatterySettings() {
        // Starts the settings screen in a new task and keeps it out of the recent-apps list.
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }
}
