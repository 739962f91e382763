/*
 * Inflates a labelled edit-text layout into itself and wires its parts: a label, a second text
 * view that setMandatory shows or hides and that fades with the field, an underline, an optional
 * icon and the edit text. Focus changes on the edit text switch text, label and underline between
 * focused and unfocused colours, and a readonly field never takes the focused ones. Disabling is
 * carried out as readonly, which drops focus and removes input; subclasses supply the input type
 * and their own attribute and view setup. Several public methods are aliases for showError, the
 * focus calls and setEditorAction.
 */
package com.garratro.billet.commonlib.control;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.ColorResources;
import com.garratro.billet.commonlib.LayoutIds;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

/**
 * Base implementation of view with label above line of edit text.
 * Supports optional mandatory state, readonly state, an icon and
 * editor actions passthrough.
 */
public abstract class LabeledEditText extends RelativeLayout {
    private boolean enabled;
    private boolean readonly = false;
    private boolean mandatory = false;

    private final TextView labelView;

    protected View underline;
    protected TextView label;
    protected EditText editText;
    protected ImageView iconView;

    public LabeledEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabeledEditText(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        enabled = true; // must be enabled initially
        inflate(getContext(), LayoutIds.labeledEditText, this);

        labelView = (TextView) findViewById(ViewIds.labelView);
        if (!isInEditMode()) {
            // Outside the layout editor the marker view takes the accent colour from
            // ClientSettings.
            labelView.setTextColor(ClientSettings.getInstance().getAccentColor());
        }
        label = (TextView) findViewById(ViewIds.label);
        underline = findViewById(ViewIds.underline);
        iconView = (ImageView)findViewById(ViewIds.icon);
        editText = (EditText) findViewById(ViewIds.editText);	
		// Background removed so the separate underline view is the only line under the text.
		editText.setBackground(null);
        applyUnfocusedColors();
        editText.setOnFocusChangeListener((v, hasFocus) -> onFocusChanged(v, hasFocus));

        // Hooks run after every view field is set, so subclasses may use them, but they run inside
        // this constructor, before the subclass's own field initialisers.
        readAttributes(attrs);
        initViews();
        requestLayout();
    }

    protected abstract void readAttributes(AttributeSet attrs);
    protected abstract void initViews();

    private void animateEnabled() {
        final ValueAnimator alphaAnimator;
        // Fades from the already-updated enabled field: 0.35 to 1.0 when enabling, the reverse
        // when disabling, linear over 200 ms.
        if (enabled) {
            alphaAnimator = ValueAnimator.ofFloat(0.35f, 1.0f);
        } else {
            alphaAnimator = ValueAnimator.ofFloat(1.0f, 0.35f);
        }
        alphaAnimator.setDuration(200).setInterpolator(null);
        alphaAnimator.setRepeatCount(0);
        alphaAnimator.addUpdateListener(animation -> updateAlpha(alphaAnimator));
        alphaAnimator.addListener(new Animator.AnimatorListener() {
            @Override public void onAnimationStart(Animator animation) { }
            @Override public void onAnimationEnd(Animator animation) { }
            @Override public void onAnimationCancel(Animator animation) { }
            @Override public void onAnimationRepeat(Animator animation) { }
        });
        alphaAnimator.start();
    }

    private void updateAlpha(ValueAnimator alphaAnimator) {
        // Fades the edit text and the marker view; label and underline keep full opacity.
        if (editText != null) {
            editText.setAlpha((float) alphaAnimator.getAnimatedValue());
            labelView.setAlpha((float) alphaAnimator.getAnimatedValue());
        }
    }


    private void onFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            applyFocusedColors();

        } else {
            applyUnfocusedColors();
        }
    }

    /**
     * Resets text, label and underline colours, which also removes any red from showError.
     */
    private void applyUnfocusedColors() {
        editText.setTextColor(ViewUtils.getColor(getContext(), ColorResources.unfocusedTextColor));
        label.setTextColor(ViewUtils.getColor(getContext(), ColorResources.unfocusedLabelColor));
        underline.setBackgroundColor(ViewUtils.getColor(getContext(), ColorResources.unfocusedLabelColor));
    }

    protected abstract int getInputType();

    /**
     * Shows the icon and runs the callback on each click; the callback is run without a null
     * check, so it must be non-null. The view is returned for further setup.
     */
    public ImageView setIcon(int res, Runnable afterClickCallback) {
        iconView.setVisibility(VISIBLE);
        iconView.setImageDrawable(ViewUtils.getDrawable(getContext(), res));
        iconView.setOnClickListener(click -> {
            afterClickCallback.run();
        });
        return iconView;
    }


    @Override
    public void clearFocus() {
        // Drops focus only if the edit text holds it, but resets colours in every case.
        if (editText.isFocused()) {
            editText.clearFocus();
        }
        applyUnfocusedColors();
    }

    public String getText() {
        return editText.getText().toString();
    }

    /**
     * Enabled is expressed through readonly: disabling clears focus and sets TYPE_NULL, enabling
     * restores getInputType(). A repeated value changes nothing.
     */
    protected void setEnabledState(boolean enabled, boolean animate) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            setReadonly(!enabled);
            if (animate) {
                animateEnabled();
            } else {
                editText.setAlpha(enabled ? 1.0f : 0.35f);
                labelView.setAlpha(enabled ? 1.0f : 0.35f);
            }
        }

    }

    public boolean isEnabled() {
        return enabled;
    }

    public void requestInputFocus() {
        editText.requestFocus();
    }

    public void setEditorAction(int action, Runnable passthroughRunnable) {
        // IME_NULL removes the listener but leaves the IME options set by an earlier call.
        if (action == EditorInfo.IME_NULL) {
            editText.setOnEditorActionListener(null);
        } else {
            editText.setImeOptions(action);
            editText.setOnEditorActionListener((v, actionId, event) -> {
                // Only the registered action runs the runnable and consumes the event; other
                // action ids return false so default handling goes on.
                if (actionId == action) {
                    passthroughRunnable.run();
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        setEnabledState(enabled, true);
    }

    protected void applyFocusedColors() {
        // A readonly field keeps unfocused colours even if it gains focus.
        if (readonly) {
            return;
        }
        editText.setTextColor(ViewUtils.getColor(getContext(), ColorResources.focusedColor));
        label.setTextColor(ClientSettings.getInstance().getPrimaryDarkColor());
        underline.setBackgroundColor(ClientSettings.getInstance().getPrimaryDarkColor());
    }

    public void applyDefaultColors() {
        editText.setTextColor(ViewUtils.getColor(getContext(), ColorResources.focusedColor));
        label.setTextColor(ViewUtils.getColor(getContext(), ColorResources.defaultColor));
        underline.setBackgroundColor(ViewUtils.getColor(getContext(), ColorResources.defaultColor));
    }

        /**
         * Sets soft keyboard visibility.
         *
         * @param visible Visibility to set.
         */
    public void setKeyboardVisible(boolean visible) {
        InputMethodManager imm = (InputMethodManager)
                getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm == null) {
            return;
        }

        if (visible) {
           // Focus is requested first because the keyboard is shown for the edit text as the
           // focused view.
           requestInputFocus();
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        } else {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Updates text on the label.
     *
     * @param label New label text to set.
     */
    public void setLabel(String label) {
        this.label.setText(label);
    }

    /**
     * Updates text on the label.
     *
     * @param resId Resource id of label.
     */
    public void setLabel(int resId) {
        this.label.setText(resId);
    }

    /**
     * Updates mandatory state.
     *
     * @param mandatory Whether control is mandatory.
     */
    public void setMandatory(boolean mandatory) {
        if (this.mandatory != mandatory) {
            this.mandatory = mandatory;
            this.labelView.setVisibility(this.mandatory ? VISIBLE : GONE);
        }
    }

    /**
     * Updates readonly state.
     *
     * @param readonly Whether to make control readonly.
     */
    public void setReadonly(boolean readonly) {
        // Focus is cleared before the field becomes unfocusable, which also restores unfocused
        // colours.
        if (readonly) {
            clearFocus();
            this.editText.setInputType(InputType.TYPE_NULL);
        } else {
            // Restoring input uses the subclass's getInputType, replacing whatever type the layout
            // set.
            this.editText.setInputType(getInputType());
        }
        this.editText.setFocusable(!readonly);
        this.editText.setFocusableInTouchMode(!readonly);
        this.readonly = readonly;
    }

    /**
     * Sets text to edit text.
     * @param text Text to set.
     */
    public void setText(String text) {
        editText.setText(text);
    }

    // The error state and input focus, under the names the screens use.

    private static final int ERROR_COLOR = Color.rgb(0xD3, 0x2F, 0x2F);

    /**
     * Marks the field as wrong: the label and the underline turn red until the colours are
     * applied again (focus change, applyDefaultColors or clearErrorState).
     */
    public void showError() {
        label.setTextColor(ERROR_COLOR);
        underline.setBackgroundColor(ERROR_COLOR);
    }

    /**
     * showInvalid, markInvalid and showErrorState each only call showError.
     */
    public void showInvalid() {
        showError();
    }

    public void markInvalid() {
        showError();
    }

    public void showErrorState() {
        showError();
    }

    /** Ends the error state, in the focused colours when focused is set, else the default ones. */
    public void clearErrorState(boolean focused) {
        if (focused) {
            applyFocusedColors();
        } else {
            applyDefaultColors();
        }
    }

    /** Focuses the field and opens the keyboard for it. */
    public void requestInput() {
        setKeyboardVisible(true);
    }

    public void focusField() {
        // Focuses without opening the keyboard, unlike requestInput.
        requestInputFocus();
    }

    /** Focuses the field with the keyboard, or ends its input: focus dropped, keyboard closed. */
    public void setInputActive(boolean active) {
        if (active) {
            setKeyboardVisible(true);
        } else {
            // The keyboard is hidden first, then clearFocus drops focus and resets the colours.
            setKeyboardVisible(false);
            clearFocus();
        }
    }

    /**
     * This and the three setters below forward to setEditorAction unchanged.
     */
    public void setImeActionListener(int action, Runnable listener) {
        setEditorAction(action, listener);
    }

    public void setActionListener(int action, Runnable listener) {
        setEditorAction(action, listener);
    }

    public void setOnImeAction(int action, Runnable listener) {
        setEditorAction(action, listener);
    }

    public void setOnEditorAction(int action, Runnable listener) {
        setEditorAction(action, listener);
    }
}
