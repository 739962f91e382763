/*
 * A labeled phone-number field that keeps its text shaped by a mask string. Each occurrence of the
 * mask character is a slot for one digit, and every other mask character is fixed text. setMask
 * stores the mask, shows it as the initial text and counts its slots. The watcher installed by
 * initViews then reruns applyMask after each edit, places the cursor, and notifies the entered
 * listener once every slot is filled. getText passes the text through ViewUtils.extractDigits,
 * while getTextRaw returns the masked form; fillMask and countFilledSlots expect a mask to have
 * been set.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.garratro.billet.commonlib.StyleableAttrs;
import com.garratro.billet.commonlib.utils.ViewUtils;

public final class CommonMaskedNumber extends LabeledEditText {

    public interface TextChangeListener {
        void onTextChanged(String text);
    }

    public interface TextEnteredListener {
        void onTextEntered(String text);
    }

    private String mask;
    /**
     * The character in mask that marks a digit slot; every other mask character is copied into the
     * text unchanged.
     */
    private char maskChar;
    /**
     * Number of slots in mask, set by setMask; the watcher compares it with countFilledSlots to
     * detect a complete entry.
     */
    private int digitCount;

    private TextEnteredListener textEnteredListener;
    private TextChangeListener textChangeListener;


    public CommonMaskedNumber(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Puts the cursor on the first unfilled slot, or at the end when no slot character remains; an
     * empty argument falls back to the current text. Example: "1 555 5## ###" with '#' places the
     * cursor at index 7.
     */
    private void setCursorLocation(String paramString) {
        if (TextUtils.isEmpty(this.mask)) {
            return;
        }
        if (TextUtils.isEmpty(paramString)) {
            paramString = this.editText.getText().toString();
        }
        int i = paramString.indexOf(this.maskChar);
        if (i > -1) {
            this.editText.setSelection(i);
        } else {
            this.editText.setSelection(paramString.length());
        }
    }

    /**
     * Walks mask and input in step: at fixed positions the mask character wins over whatever the
     * input holds, and at slot positions non-digits are deleted from the input until a digit
     * shifts into place. The bound is re-read each pass because the input shrinks. With a
     * non-empty mask the result always has the mask's length, so input beyond it is dropped.
     * Example: mask "## ##", input "1a2" gives '1', then 'a' is removed and '2' taken, then the
     * tail " ##" is appended, giving "12 ##".
     */
    private String applyMask(String paramString) {
        if (TextUtils.isEmpty(this.mask)) {
            return paramString;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < Math.min(paramString.length(), this.mask.length()); i++) {
            char c;
            if (this.mask.charAt(i) != this.maskChar) {
                c = this.mask.charAt(i);
            } else {
                while (paramString.length() > i && (paramString.charAt(i) < '0' || paramString.charAt(i) > '9')) {
                    paramString = paramString.substring(0, i) + paramString.substring(i + 1);
                }
                // The input ran out at a slot; the loop condition now fails, and the padding below
                // completes the result from this position.
                if (paramString.length() <= i) {
                    continue;
                }
                c = paramString.charAt(i);
            }
            stringBuilder.append(c);
        }
        if (stringBuilder.length() < this.mask.length()) {
            stringBuilder.append(this.mask.substring(stringBuilder.length()));
        }
        return stringBuilder.toString();
    }


    /**
     * Counts positions that are slots in the mask and hold a digit; fixed mask characters never
     * count. Example: "12 ##" against "## ##" gives 2.
     */
    private int countFilledSlots(String text) {
        int n = 0;
        for (int i = 0; i < Math.min(text.length(), this.mask.length()); i++) {
            char c = text.charAt(i);
            if (this.mask.charAt(i) == this.maskChar && c >= '0' && c <= '9') {
                n++;
            }
        }
        return n;
    }

    public void setMask(String paramString, char paramChar) {
        this.mask = paramString;
        this.maskChar = paramChar;
        // Setting the bare mask as text runs the watcher, which reapplies the mask to it.
        this.editText.setText(paramString);

        // Both branches count slot characters; the stream form needs API 24. Example: "1 555 ###
        // ###" with '#' gives 6.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.digitCount = (int) paramString.chars().filter(s -> s == paramChar).count();
        } else {
            this.digitCount = 0;
            for (int i = 0; i < paramString.length(); i++) {
                if (paramString.charAt(i) == paramChar) {
                    this.digitCount++;
                }
            }
        }
    }


    @Override
    protected int getInputType() {
        return InputType.TYPE_CLASS_PHONE;
    }

    @Override
    public String getText() {
        return ViewUtils.extractDigits(super.getText());
    }

    public String getTextRaw() {
        return super.getText();
    }

    public int getFilledSlotCount() {
        return countFilledSlots(getTextRaw());
    }

    @Override
    protected final void initViews() {
        this.editText.setInputType(getInputType());
        // The watcher does all masking, so any text change, including setText from setMask and
        // fillMask, is reshaped.
        this.editText.addTextChangedListener(new TextWatcher() {

            // Set while the watcher rewrites the text itself, so the resulting callback is skipped
            boolean skipNextChange = false;

            @Override
            public void afterTextChanged(Editable paramEditable) {
                // The change listener is called before the mask check, so it also sees the
                // watcher's own rewrite of the text.
                if (textChangeListener != null) {
                    textChangeListener.onTextChanged(paramEditable.toString());
                }
                if (TextUtils.isEmpty(mask)) {
                    return;
                }
                // The replace below re-enters this method; the flag makes that nested call return
                // after the change listener has run.
                if (skipNextChange) {
                    skipNextChange = false;
                    return;
                }
                skipNextChange = true;
                String str = paramEditable.toString();
                // Text at least as long as the mask means characters were added, so the cursor
                // goes to the first empty slot (value 0). Shorter text, as after a deletion, keeps
                // the cursor where it was.
                int moveCursorToEnd = str.length() >= mask.length() ? 0 : 1;
                int i = editText.getSelectionStart();
                String str1 = CommonMaskedNumber.this.applyMask(str);
                paramEditable.replace(0, paramEditable.length(), str1);
                if (moveCursorToEnd == 0) {
                    setCursorLocation(str1);
                } else if (i != -1) {
                    // The selection taken before the replace stays in range, because the masked
                    // text is never shorter than the mask.
                    editText.setSelection(i);
                }
                // Fires once every slot in the mask holds a digit.
                if (countFilledSlots(str1) == digitCount && textEnteredListener != null) {
                    textEnteredListener.onTextEntered(getText());
                }
            }


            @Override
            public void beforeTextChanged(CharSequence param1CharSequence, int param1Int1, int param1Int2, int param1Int3) {
            }

            @Override
            public void onTextChanged(CharSequence param1CharSequence, int param1Int1, int param1Int2, int param1Int3) {
            }
        });
    }

    @Override
    protected final void readAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = this.getContext().obtainStyledAttributes(attrs, StyleableAttrs.CommonMaskedNumber);
        int textId = a.getResourceId(StyleableAttrs.CommonMaskedNumber_label, 0);
        if (textId != 0) {
            this.label.setText(textId);
        }
        setMandatory(a.getBoolean(StyleableAttrs.CommonMaskedNumber_mandatory, false));
        setEnabledState(a.getBoolean(StyleableAttrs.CommonMaskedNumber_enabled, true), false);
        // In the layout editor a sample mask is applied so the preview shows masked text.
        if (isInEditMode()) {
            setMask("1 555 ### ###", '#');
        }
        a.recycle();
    }


    public void setOnTextChangeListener(TextChangeListener listener) {
        this.textChangeListener = listener;
    }

    public void setTextEnteredListener(TextEnteredListener paramphoneNumberTextEnteredListener) {
        this.textEnteredListener = paramphoneNumberTextEnteredListener;
    }

    /**
     * Copies digits into the slots from left to right. Surplus digits are dropped, and slots left
     * over keep the mask character. Example: mask "### ##" with "123" gives "123 ##". setText then
     * runs the watcher, which reapplies the mask.
     */
    public void fillMask(String digitsOnly) {
        final StringBuilder result = new StringBuilder();
        for (int i = 0, j = 0; i < this.mask.length(); i++) {
            if (this.mask.charAt(i) == maskChar && j < digitsOnly.length()) {
                result.append(digitsOnly.charAt(j));
                j++;
            } else {
                result.append(this.mask.charAt(i));
            }
        }
        this.editText.setText(result.toString());
    }

    /** Puts the number's digits into the mask's slots. */
    public void setNumber(String number) {
        fillMask(ViewUtils.extractDigits(number));
    }
}
