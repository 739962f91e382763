/*
 * Shows a one-line message with an optional action link by reusing a single Snackbar whose
 * built-in views are hidden and replaced with a custom inflated layout. The constructor does the
 * one-time restyling. show then sets the text and the action, and dismisses any message already on
 * screen before showing again.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garratro.billet.commonlib.LayoutIds;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.material.snackbar.Snackbar;

public class SnackbarMessage {

    private Snackbar snackbar;
    private TextView actionView;
    private TextView messageView;

    public SnackbarMessage(View rootView) {
        snackbar = Snackbar.make(rootView, "", Snackbar.LENGTH_LONG);

        // The default message and action children are hidden rather than removed, and the
        // background is made transparent, so only the custom layout shows.
        Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        //noinspection ConstantConditions
        snackbarLayout.setBackgroundColor(ViewUtils.getColor(rootView.getContext(), android.R.color.transparent));
        for (int i = 0; i < snackbarLayout.getChildCount(); i++) {
            snackbarLayout.getChildAt(i).setVisibility(View.GONE);
        }

        LayoutInflater inflater = (LayoutInflater) rootView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            // Without an inflater the custom layout cannot be built, so construction fails here.
            throw new RuntimeException("Inflater service not available.");
        }

        View messageLayoutView = inflater.inflate(LayoutIds.snackbarMessage, null);
        messageView = messageLayoutView.findViewById(ViewIds.snackbarMessageText);

        snackbarLayout.setPadding(0, 0, 0, 0);
        // Index 0 places the custom layout ahead of the hidden default children.
        snackbarLayout.addView(messageLayoutView, 0);

        actionView = messageLayoutView.findViewById(ViewIds.snackbarActionText);
    }

    private void dismissIfShown() {
        if (snackbar.isShown()) {
            snackbar.dismiss();
        }
    }

    public void show(String message, View.OnClickListener actionListener, String actionText) {
        messageView.setText(message);

        // The action shows only when the text is non-empty and a listener is given. Otherwise it
        // is made INVISIBLE and its listener cleared, so a listener from an earlier message cannot
        // fire.
        if (TextUtils.isEmpty(actionText) || actionListener == null) {
            actionView.setVisibility(View.INVISIBLE);
            actionView.setOnClickListener(null);
            actionView.setText(null);
        } else {
            actionView.setVisibility(View.VISIBLE);
            actionView.setOnClickListener(actionListener);
            actionView.setText(actionText);
        }

        snackbar.setDuration(0);
        // Dismissing first lets a message already on screen be replaced by a fresh show.
        dismissIfShown();
        snackbar.show();
    }
}
