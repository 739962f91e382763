/*
 * Builds its whole layout in code: a row of text cells above a four-row keypad of Buttons whose
 * clicks go to enterDigit or deleteDigit. The entered digits live in one StringBuilder, and every
 * change ends in updateCells, which redraws each cell from that buffer, the display mode and the
 * revealLast flag. In SHORT mode a delayed hideLast callback clears revealLast, so the newest
 * digit turns into a dot. setPinSize rebuilds the cells and can cut the digits already entered.
 */
package com.garratro.billet.commonlib.control;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

/**
 * PIN entry: a row of cells showing the entered digits and a keypad of 1-9, 0 and a delete key.
 * Digits are taken while input is enabled and until the PIN has its size; the digit that
 * completes it hands the PIN to the ready listener. setPin fills the PIN without that call.
 */
public class PinKeypadNew extends LinearLayout {
    /** How the entered digits show: always, each for a moment before it turns to a dot, or never. */
    public enum DisplayMode {
        ALWAYS, SHORT, HIDDEN
    }

    public interface OnPinReadyListener {
        void onPinReady(String pin);
    }

    /**
     * Label of the delete key; the constructor also compares each label with it to wire that key
     * to deleteDigit.
     */
    public static final String DELETE_KEY = "\u232B";
    private static final String DOT = "\u25CF";
    /**
     * Shown in every cell past the end of the entered digits.
     */
    private static final String EMPTY = "\u2013";
    /**
     * How long, in SHORT mode, the newest digit stays readable before hideLast turns it into a
     * dot.
     */
    private static final long SHORT_DISPLAY_MILLIS = 700;

    /**
     * Never longer than pinSize: enterDigit stops at it, and setPin and setPinSize cut the digits
     * to it.
     */
    private final StringBuilder pin = new StringBuilder();
    private final LinearLayout cells;
    private final LinearLayout keys;
    /**
     * Number of cells, and the length at which enterDigit calls the ready listener; 4 until
     * setPinSize changes it.
     */
    private int pinSize = 4;
    private DisplayMode display = DisplayMode.HIDDEN;
    private boolean inputEnabled = true;
    /**
     * True while the newest digit is shown in clear in SHORT mode; enterDigit sets it, and
     * deletion, setPin, setDisplay and hideLast clear it.
     */
    private boolean revealLast = false;
    private OnPinReadyListener readyListener;
    /**
     * Kept as one instance so that removeCallbacks can cancel a pending run when another digit
     * arrives.
     */
    private final Runnable hideLast = () -> {
        revealLast = false;
        updateCells();
    };

    public PinKeypadNew(Context context) {
        this(context, null);
    }

    public PinKeypadNew(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);

        cells = new LinearLayout(context);
        cells.setGravity(Gravity.CENTER);
        int margin = ViewUtils.dpToPx(context, 16);
        LayoutParams cellsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        cellsParams.setMargins(0, margin, 0, margin);
        addView(cells, cellsParams);

        keys = new LinearLayout(context);
        keys.setOrientation(VERTICAL);
        // Keys take all the height left under the cells, split evenly over the four rows by
        // weight.
        addView(keys, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        // The blank label fills the bottom-left slot so that 0 sits under 8; that key is made
        // invisible, which keeps its space.
        String[][] rows = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", DELETE_KEY}};
        for (String[] labels : rows) {
            LinearLayout row = new LinearLayout(context);
            keys.addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
            for (String label : labels) {
                Button key = new Button(context);
                key.setText(label);
                key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                key.setBackgroundColor(Color.TRANSPARENT);
                key.setTextColor(isInEditMode() ? Color.DKGRAY : ClientSettings.getInstance().getPrimaryDarkColor());
                if (label.isEmpty()) {
                    key.setVisibility(INVISIBLE);
                } else if (label.equals(DELETE_KEY)) {
                    key.setContentDescription("Delete");
                    key.setOnClickListener(v -> deleteDigit());
                } else {
                    // Each digit label is one character, so its first char is the digit entered.
                    key.setOnClickListener(v -> enterDigit(label.charAt(0)));
                }
                row.addView(key, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
        }
        buildCells();
    }

    private void buildCells() {
        // Old cells are removed first, so setPinSize can call this again without stacking a second
        // set.
        cells.removeAllViews();
        for (int i = 0; i < pinSize; i++) {
            TextView cell = new TextView(getContext());
            cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
            cell.setGravity(Gravity.CENTER);
            cell.setTextColor(Color.BLACK);
            cells.addView(cell, new LayoutParams(ViewUtils.dpToPx(getContext(), 40), LayoutParams.WRAP_CONTENT));
        }
        updateCells();
    }

    private void updateCells() {
        // Walks the cells, not the digits, so every cell gets a digit, a dot or a dash. Example:
        // pinSize 4, SHORT mode, digits 1 and 2 just entered gives cell 0 a dot, cell 1 "2", and
        // cells 2 and 3 the dash.
        for (int i = 0; i < cells.getChildCount(); i++) {
            String text;
            if (i >= pin.length()) {
                text = EMPTY;
            } else if (display == DisplayMode.ALWAYS || (revealLast && i == pin.length() - 1)) {
                text = String.valueOf(pin.charAt(i));
            } else {
                text = DOT;
            }
            ((TextView) cells.getChildAt(i)).setText(text);
        }
    }

    private void enterDigit(char digit) {
        // A full PIN takes no more digits until one is deleted or setPin or setPinSize shortens
        // it, so the listener fires once per completion.
        if (!inputEnabled || pin.length() >= pinSize) {
            return;
        }
        pin.append(digit);
        // A pending hide is cancelled before a new one is posted, so the new digit gets the full
        // delay rather than what is left of the old one's.
        removeCallbacks(hideLast);
        revealLast = display == DisplayMode.SHORT;
        if (revealLast) {
            postDelayed(hideLast, SHORT_DISPLAY_MILLIS);
        }
        updateCells();
        // Runs after the cells are redrawn, so the completed row is already shown when the
        // listener gets the digits as a String.
        if (pin.length() == pinSize && readyListener != null) {
            readyListener.onPinReady(pin.toString());
        }
    }

    private void deleteDigit() {
        if (inputEnabled && pin.length() > 0) {
            pin.setLength(pin.length() - 1);
            // After a deletion the new last digit is not shown in clear, even in SHORT mode.
            revealLast = false;
            updateCells();
        }
    }

    public String getPin() {
        return pin.toString();
    }

    /** Shows the PIN (its digits, up to the size) without calling the ready listener. */
    public void setPin(String value) {
        pin.setLength(0);
        String digits = ViewUtils.extractDigits(value);
        // Keeps at most pinSize characters of the extracted string; with 6 of them and pinSize 4,
        // only the first 4 stay.
        pin.append(digits, 0, Math.min(digits.length(), pinSize));
        revealLast = false;
        updateCells();
    }

    public void setPinSize(int size) {
        // A smaller size cuts the entered digits before the cells are rebuilt; the listener is not
        // called, even when the cut digits fill the new size.
        pinSize = size;
        if (pin.length() > size) {
            pin.setLength(size);
        }
        buildCells();
    }

    public void setDisplay(DisplayMode mode) {
        display = mode;
        // Clearing revealLast means a switch to SHORT does not reveal a digit typed before the
        // switch.
        revealLast = false;
        updateCells();
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
        // Only the keypad dims; the cells keep full opacity. The keys still take clicks, and
        // enterDigit and deleteDigit drop them while input is off.
        keys.setAlpha(enabled ? 1f : 0.5f);
    }

    public void setOnReadyListener(OnPinReadyListener listener) {
        readyListener = listener;
    }

    /** Shakes the PIN cells sideways, the sign of a rejected PIN. */
    public void shake() {
        // Offsets are in pixels and shrink with each swing, back to rest at 0, over 500 ms.
        ObjectAnimator.ofFloat(cells, View.TRANSLATION_X, 0, 25, -25, 15, -15, 6, -6, 0)
                .setDuration(500).start();
    }
}
