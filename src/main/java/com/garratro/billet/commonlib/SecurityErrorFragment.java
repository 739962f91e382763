/*
 * Displays one of two fixed security error messages, selected by a Mode. The mode travels as its
 * enum name through the arguments and is read in onCreate. onSaveInstanceState saves it under its
 * own key, and onViewStateRestored reads it back and then sets the message text once the view
 * exists.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Fragment that shows an error mostly caused by security
 */
public class SecurityErrorFragment extends BaseFragment {
    // Controls
    private TextView messageView;

    // Modes
    public enum Mode {
        NO_TLS,
        NO_CERTIFICATE
    }
    private Mode mode;

    // Construction
    public static SecurityErrorFragment newInstance(Mode mode) {
        SecurityErrorFragment res = new SecurityErrorFragment();

        Bundle args = new Bundle();
        // Stored by name and turned back into a constant with Mode.valueOf, which throws
        // IllegalArgumentException for a name that matches no constant.
        args.putString("argMode", mode.name());
        res.setArguments(args);

        return res;
    }

    // LIFECYCLE
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mode = Mode.valueOf(args.getString("argMode"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.securityError, container, false);

        // The text is not set here; onViewStateRestored fills it in after the view is created.
        messageView = view.findViewById(ViewIds.securityErrorMessageView);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved apart from the arguments so that the restore step below can take the mode from the
        // saved state.
        outState.putString("fEndMode", mode.name());
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // The framework calls this on every view creation, also when savedInstanceState is null,
        // so the text is set on first display as well as after recreation.
        super.onViewStateRestored(savedInstanceState);

        // Restore parameters
        if (savedInstanceState != null) {
            String temp = savedInstanceState.getString("fEndMode");
            if (!TextUtils.isEmpty(temp)) {
                mode = Mode.valueOf(temp);
            }
        }

        // populate data
        if (mode == Mode.NO_TLS) {
            messageView.setText(StringIds.securityErrorNoTls);
        }
        else {
            messageView.setText(StringIds.securityErrorNoCertificate);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
