/*
 * A labeled edit text for plain text or numbers. readAttributes sets the label, the mandatory
 * marker and the input type: attribute value 1 selects number input, and any other value selects
 * text. Accessors expose the inner EditText, its tag and a click listener.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import com.garratro.billet.commonlib.StyleableAttrs;

/**
 * A Text-related version of {@link LabeledEditText}.
 */
public final class CommonText extends LabeledEditText {

    /**
     * Stays 0 when no attributes are given, since only readAttributes assigns it.
     */
    private int inputType;

    public CommonText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // The field is made clickable only while a listener is set, so passing null also turns
        // clicking off.
        this.editText.setClickable(listener != null);
        this.editText.setOnClickListener(listener);
    }

    @Override
    protected int getInputType() {
        return this.inputType;
    }

    @Override
    protected void initViews() {
        // no-op
    }

    @Override
    protected final void readAttributes(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        TypedArray a = this.getContext().obtainStyledAttributes(attrs, StyleableAttrs.CommonText);
        int textId = a.getResourceId(StyleableAttrs.CommonText_label, 0);
        if (textId != 0) {
            this.label.setText(textId);
        }
        this.setMandatory(a.getBoolean(StyleableAttrs.CommonText_mandatory, false));
        this.inputType = InputType.TYPE_CLASS_TEXT;
        // Attribute value 1 selects number input; any other value keeps text input.
        if (a.getInt(StyleableAttrs.CommonText_inputType, 0) == 1) {
            this.inputType = InputType.TYPE_CLASS_NUMBER;
        }
        editText.setInputType(getInputType());
        a.recycle();
    }

    public EditText getEditText() {
        return editText;
    }

    public void setEditTextTag(Object tag) {
        editText.setTag(tag);
    }

    public Object getEditTextTag() {
        return editText.getTag();
    }
}
