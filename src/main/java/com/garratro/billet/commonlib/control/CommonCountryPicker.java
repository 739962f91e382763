/*
 * Shows a labelled country field built from an inflated layout: a flag, a country name, a dial
 * code, a dropdown button and a divider line. Tapping the dial code or the dropdown opens a
 * searchable country picker dialog, attached to the AppCompatActivity found by unwrapping the
 * view's context. The chosen country fills the field and is passed on to an optional select
 * listener. A mandatory marker, error colouring and a colour reset for the label and divider are
 * also provided.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garratro.billet.commonlib.ColorResources;
import com.garratro.billet.commonlib.LayoutIds;
import com.garratro.billet.commonlib.StyleableAttrs;
import com.garratro.billet.commonlib.ViewIds;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;
import com.garratro.billet.countrypicker.Country;
import com.garratro.billet.countrypicker.CountryPicker;
import com.garratro.billet.countrypicker.listeners.CountrySelectListener;

public class CommonCountryPicker extends RelativeLayout {
    private boolean mandatory = false;

    protected TextView label;
    protected ImageView flagView;
    protected TextView nameView;
    protected TextView dialCodeView;
    protected ImageButton dropdownButton;

    protected View dividerView;

    /**
     * Shown or hidden only by setMandatory; outside the layout editor it takes the client accent
     * colour.
     */
    private final TextView mandatoryLabel;

    private OnSelectListener selectListener = null;

    /**
     * Read each time the dialog is opened, so a change takes effect the next time the picker is
     * shown.
     */
    private boolean showDialCode = false;

    public CommonCountryPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonCountryPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflates the field's layout straight into this view, so the findViewById calls below
        // search only this field's children.
        RelativeLayout.inflate(getContext(), LayoutIds.commonCountryPicker, this);

        this.mandatoryLabel = this.findViewById(ViewIds.mandatoryLabel);
        if (!isInEditMode()) {
            this.mandatoryLabel.setTextColor(ClientSettings.getInstance().getAccentColor());
        }

        this.label = this.findViewById(ViewIds.label);

        this.flagView = this.findViewById(ViewIds.flag);
        this.nameView = this.findViewById(ViewIds.countryName);
        this.dialCodeView = this.findViewById(ViewIds.dialCode);
        // The dial code text and the dropdown button both open the same picker dialog.
        this.dialCodeView.setOnClickListener(this.clickListener);

        this.dropdownButton = this.findViewById(ViewIds.dropdownButton);
        this.dropdownButton.setColorFilter(ClientSettings.getInstance().getAccentColor());
        this.dropdownButton.setOnClickListener(this.clickListener);

        this.dividerView = this.findViewById(ViewIds.divider);

        if (attrs != null) {
            TypedArray params = context.obtainStyledAttributes(attrs, StyleableAttrs.CommonCountryPicker);

            int labelId = params.getResourceId(StyleableAttrs.CommonCountryPicker_label, 0);
            if (labelId != 0) {
                this.label.setText(labelId);
            }

            // Since mandatory starts false, a false value here changes nothing and the marker
            // keeps the visibility set in the inflated layout.
            this.setMandatory(params.getBoolean(StyleableAttrs.CommonCountryPicker_mandatory, false));

            params.recycle();
        }

        // Requests a new layout pass after the label text and mandatory marker may have changed.
        this.requestLayout();
    }

    /**
     * One listener instance is reused by every dialog this field opens.
     */
    private final CountrySelectListener countryListener = country -> onCountrySelected(country);

    private final OnClickListener clickListener = view -> showCountryPicker(view);

    private void onCountrySelected(Country country) {
        // A null country leaves the field as it was, but the listener is still called with null.
        if (country != null) {
            this.setCountry(country);
        }

        if (this.selectListener != null) {
            this.selectListener.onSelect(country);
        }
    }

    /**
     * The builder gets the tapped view's context, while the dialog is shown on the activity from
     * getActivity; the dialog's theme colour is the client's dark primary colour.
     */
    private void showCountryPicker(View view) {
        new CountryPicker.CountryPickerBuilder()
                .withContext(view.getContext())
                .setSearchEnabled(true)
                .setSortBy(1)
                .setDialogStyle(2)
                .setListener(CommonCountryPicker.this.countryListener)
                .setThemeColor(ClientSettings.getInstance().getPrimaryDarkColor())
                .setShowDialCode(showDialCode)
                .build()
                .showDialog(CommonCountryPicker.this.getActivity());
    }

    /**
     * Walks down the chain of ContextWrapper base contexts until it meets an AppCompatActivity,
     * and returns null when the chain ends without one.
     */
    private AppCompatActivity getActivity() {
        Context context = this.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof AppCompatActivity) {
                return (AppCompatActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * The country must not be null, as its flag, name and dial code are read directly.
     */
    public void setCountry(Country country) {
        this.flagView.setImageResource(country.getFlagResId());
        this.nameView.setText(country.getName());

        this.dialCodeView.setText(country.getDialCode());
    }

    /*
     *  Разное
     */

    public void updateColors() {
        this.nameView.setTextColor(ViewUtils.getColor(getContext(), ColorResources.defaultText));
        this.label.setTextColor(ViewUtils.getColor(getContext(), ColorResources.defaultText));
        this.label.setTextColor(ViewUtils.getColor(getContext(), ColorResources.highlight));
        this.dividerView.setBackgroundColor(ViewUtils.getColor(getContext(), ColorResources.highlight));
    }

    public void setLabel(String label) {
        this.label.setText(label);
    }

    /**
     * Only a change of value updates the marker, and hiding it uses GONE so it takes up no space.
     */
    public void setMandatory(boolean mandatory) {
        if (this.mandatory != mandatory) {
            this.mandatory = mandatory;
            this.mandatoryLabel.setVisibility(mandatory ? VISIBLE : GONE);
        }
    }

    public void setOnSelectListener(OnSelectListener listener) {
        this.selectListener = listener;
    }

    public void setShowDialCode(boolean value) {
        this.showDialCode = value;
    }

    public interface OnSelectListener {
        void onSelect(Country country);
    }

    /**
     * Marks the field as not filled in: the label and the line turn red until updateColors.
     */
    public void showError() {
        int error = android.graphics.Color.rgb(0xD3, 0x2F, 0x2F);
        this.label.setTextColor(error);
        this.dividerView.setBackgroundColor(error);
    }
}
