package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.garratro.billet.commonlib.LayoutIds;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * Snackbar that shows a custom layout in place of the default content.
 */
public class MessageBar {
    private TextView messageView;
    private TextView actionView;
    private Snackbar snackbar;
    private Runnable dismissAction;
    private BaseTransientBottomBar.BaseCallback<Snackbar> dismissCallback;

    private MessageBar(@NonNull View parentView, String text, int duration) {
        // Empty text: the default children are hidden below, and the custom layout carries the
        // message.
        snackbar = Snackbar.make(parentView, "", duration);
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        // Transparent, so only the custom layout's background shows.
        layout.setBackgroundColor(ViewUtils.getColor(parentView.getContext(), android.R.color.transparent));

        for (int i = 0; i < layout.getChildCount(); i++ ) {
            layout.getChildAt(i).setVisibility(View.GONE);
        }

        LayoutInflater inflater = (LayoutInflater) parentView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            throw new RuntimeException("Inflater service not available.");
        }

        View snackbarLayout = inflater.inflate(LayoutIds.messageBar, null);
        layout.setPadding(0, 0, 0, 0);
        // Index 0 places it before the hidden default children.
        layout.addView(snackbarLayout, 0);
        messageView = (TextView) snackbarLayout.findViewById(ViewIds.message);
        messageView.setText(text);
        actionView = (TextView) snackbarLayout.findViewById(ViewIds.action);
    }

    /**
     * Created with the instance and shared by every showWithAction call.
     */
    private View.OnClickListener actionListener = view -> onActionClick(view);

    private void onActionClick(View view) {
        if (dismissAction != null) {
            dismissAction.run();
        }

        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    public static MessageBar create(@NonNull View parentView, String text, int duration) {
        return new MessageBar(parentView, text, duration);
    }

    /**
     * Shows bar and button.
     * @param callback Callback to execute on button hit.
     * @param buttonTitle Button title.
     * @param dismissText Callback to execute on bar dismissal.
     */
    public void showWithAction(Runnable callback, String buttonTitle, Runnable dismissText) {
        // Stored even when no button is shown; it only runs from a button click.
        dismissAction = callback;
        // The button needs both a title and a callback. Otherwise it is hidden and the title
        // cleared.
        if (buttonTitle != null && callback != null) {
            actionView.setVisibility(View.VISIBLE);
            actionView.setOnClickListener(actionListener);
        } else {
            actionView.setVisibility(View.GONE);
            actionView.setOnClickListener(null);
            buttonTitle = null;
        }
        actionView.setText(buttonTitle);
        if (dismissCallback != null) {
            snackbar.removeCallback(dismissCallback);
            dismissCallback = null;
        }
        if (dismissText !=  null) {
            // Runs on every dismissal regardless of the event code, and replaces any callback
            // registered by an earlier call.
            dismissCallback = new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                @Override
                public void onDismissed(Snackbar transientBottomBar, int event) {
                    super.onDismissed(transientBottomBar, event);
                    dismissText.run();
                }
            };
            snackbar.addCallback(dismissCallback);
        }
        snackbar.show();
    }

    /**
     * Shows bar with message only.
     */
    public void show() {
        // No button and no dismissal callback.
        showWithCallback(null);
    }

    /**
     * Shows bar and button.
     * @param callback Callback to execute on button hit.
     * @param buttonTitle Button title.
     */
    public void showWithButton(Runnable callback, String buttonTitle) {
        showWithAction(callback, buttonTitle, null);
    }

    /**
     * Shows bar with message and callback to execute on dismiss.
     * @param callback Callback to execute on bar dismissal.
     */
    public void showWithCallback(Runnable callback) {
        showWithAction(null, null, callback);
    }

    /**
     * Shows bar and button, as showWithButton.
     * @param callback Callback to execute on button hit.
     * @param buttonTitle Button title.
     */
    public void showWithCallback(Runnable callback, String buttonTitle) {
        showWithButton(callback, buttonTitle);
    }

    public static MessageBar make(@NonNull View parentView, String text, int duration) {
        return create(parentView, text, duration);
    }
}
