/*
 * A labeled password field with a visibility toggle icon. initViews starts it hidden and registers
 * the icon with a runnable that flips the passwordHidden flag, swaps the icon and reapplies the
 * input type from getInputType. readAttributes only sets the label.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.garratro.billet.commonlib.StyleableAttrs;
import com.garratro.billet.commonlib.IconRes;
import com.garratro.billet.commonlib.utils.ViewUtils;

/**
 * A Password-related version of {@link LabeledEditText}. Provides password visibility toggle.
 */
public final class CommonPassword extends LabeledEditText {

	private ImageView toggleIcon;
	/**
	 * Read by getInputType, so it must be changed before the input type is reapplied.
	 */
	private boolean passwordHidden;

	public CommonPassword(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void togglePasswordVisibility() {
		// Changing the input type can move the cursor, so its position is saved here and restored
		// afterwards.
		int selectionStart = this.editText.getSelectionStart();

		if (this.passwordHidden) {
			this.passwordHidden = false;
			toggleIcon.setImageDrawable(ViewUtils.getDrawable(getContext(), IconRes.passwordVisibleIcon));
		} else {
			this.passwordHidden = true;
			toggleIcon.setImageDrawable(ViewUtils.getDrawable(getContext(), IconRes.passwordHiddenIcon));
		}
		this.editText.setInputType(getInputType());
		this.editText.setSelection(selectionStart);
	}

	@Override
	protected int getInputType() {
		return this.passwordHidden ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD :
				InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
	}

	@Override
	protected void initViews() {
		Runnable togglePasswordRunnable = () -> {
			togglePasswordVisibility();
		};
		// Must be set before setInputType, because getInputType derives the type from this flag.
		this.passwordHidden = true;
		this.editText.setInputType(getInputType());
		this.toggleIcon = setIcon(IconRes.passwordHiddenIcon, togglePasswordRunnable);
	}

	@Override
	protected final void readAttributes(AttributeSet attrs) {
		if (attrs == null) {
			return;
		}
		TypedArray a = this.getContext().obtainStyledAttributes(attrs, StyleableAttrs.CommonPassword);
		int textId = a.getResourceId(StyleableAttrs.CommonPassword_label, 0);
		if (textId != 0) {
			this.label.setText(textId);
		}
		a.recycle();
	}
}
