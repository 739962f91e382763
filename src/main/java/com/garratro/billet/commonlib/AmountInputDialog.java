/*
 * Shows a modal prompt for one decimal number and hands it to a host that implements the nested
 * Listener, found on the attaching context or else on the parent fragment. newInstance places the
 * arguments in the fragment Bundle, onCreate copies them into fields, and onCreateView builds the
 * controls from those fields. The OK handler parses the text and asks the host's validate for an
 * error message. Only when that result is empty does it dismiss the dialog and call onConfirm. The
 * host reference lives from onAttach to onDetach.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.ExpandableTextView;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class AmountInputDialog extends AppCompatDialogFragment  {
    /**
     * Set in onAttach and cleared in onDetach; the OK handler returns early while it is null.
     */
    private Listener host = null;

    /**
     * Request code passed back in validate, onConfirm and onCancel, so one host can tell several
     * prompts apart.
     */
    private int code;
    private String title;
    private String message;
    private String label;
    /**
     * A value of exactly 0 leaves the field empty instead of prefilling it; see onCreateView.
     */
    private double defaultValue;
    /**
     * When true, an empty field is refused on OK and the Cancel button is hidden.
     */
    private boolean mandatory;

    // Controls
    private CommonText input;
    private ExpandableTextView errorView;

    /**
     * Does nothing before onCreateView has looked up the error view.
     */
    private void showError(String message) {
        if (errorView != null) {
            errorView.setString(message);
        }
    }

    // Listeners
    private final View.OnClickListener okClickListener = view -> {
        // Clicks that arrive after onDetach, or before the input has been found, are ignored.
        if (host == null || input == null) {
            return;
        }
        // Empty mandatory input is only recolored through applyDefaultColors; no error text is
        // shown in this case.
        if (mandatory && TextUtils.isEmpty(input.getText())) {
            input.clearFocus();
            input.applyDefaultColors();
            return;
        }

        double value = 0;
        try {
            // A non-mandatory empty field also ends in the catch below, because parseDouble throws
            // NumberFormatException on an empty string; "12,5" fails the same way, while "12.5"
            // parses.
            value = Double.parseDouble(input.getText());
        }
        catch (NumberFormatException e) {
            input.clearFocus();
            input.applyDefaultColors();
            showError(getString(StringIds.wrongNumberFormat));
            return;
        }

        // Null or empty from validate means the value is accepted; any other text is shown as the
        // error and the dialog stays open.
        String error = host.validate(code, value);
        if (TextUtils.isEmpty(error)) {
            dismiss();
            host.onConfirm(code, value);
        }
        else {
            input.clearFocus();
            input.applyDefaultColors();
            showError(error);
        }
    };

    /**
     * Wired only when mandatory is false, so a mandatory prompt never reports onCancel.
     */
    private void onCancelClicked(View view) {
        dismiss();
        host.onCancel(code);
    }

    // Construction
    public static AmountInputDialog newInstance(int code, String title, String message,
                                                String label, double defaultValue,
                                                boolean mandatory) {
        // The values go through the arguments Bundle so the framework can restore them when it
        // recreates the fragment; onCreate reads back the same keys.
        Bundle args = new Bundle();
        args.putInt("argCode", code);
        args.putString("argTitle", title);
        args.putString("argMessage", message);
        args.putString("argLabel", label);
        args.putDouble("argDefault", defaultValue);
        args.putBoolean("argMandatory", mandatory);

        AmountInputDialog res = new AmountInputDialog();
        res.setArguments(args);
        return res;
    }

    // LIFECYCLE
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Object listener = context;

        // The context is checked first and the parent fragment only if the context is not a
        // Listener; if neither fits, attaching fails with a RuntimeException.
        if (!(context instanceof Listener)) {
            if (!(getParentFragment() instanceof Listener)) {
                throw new RuntimeException(getClass().getSimpleName() +
                        " can be attached only to " +
                        Listener.class.getSimpleName() +
                        " implementation.");
            }
            listener = getParentFragment();
        }
        host = (Listener) listener;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to take effect before the dialog is built, which is why it runs here and
        // not in onCreateView.
        setStyle(STYLE_NO_TITLE, ResourceIds.dialogTheme);
        Bundle args = getArguments();
        // Without arguments, every field keeps its Java default: code 0, null texts, value 0 and
        // not mandatory.
        if (args != null) {
            code = args.getInt("argCode");
            title = args.getString("argTitle");
            message = args.getString("argMessage");
            label = args.getString("argLabel");
            defaultValue = args.getDouble("argDefault");
            mandatory = args.getBoolean("argMandatory");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = App.getContext();
        int cornerRadius = ViewUtils.dp(context, 16);

        // Inflated with a null parent, so any layout parameters on the layout root are not
        // applied.
        View view = inflater.inflate(LayoutIds.amountDialog, null);

        // Title
        TextView titleView = view.findViewById(ViewIds.amountDialogTitle);
        titleView.setText(title);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(ClientSettings.getInstance().getPrimaryDarkColor());
        // Radii come in x/y pairs for top-left, top-right, bottom-right and bottom-left. Only the
        // top two are rounded here and only the bottom two on the container below, so the header
        // and the body together form one rounded card.
        shape.setCornerRadii(new float[] { cornerRadius, cornerRadius,
                cornerRadius, cornerRadius,
                0.0f, 0.0f,
                0.0f, 0.0f });
        titleView.setBackground(shape);

        // Error
        errorView = view.findViewById(ViewIds.amountDialogError);

        // Message
        TextView messageView = view.findViewById(ViewIds.amountDialogMessage);
        messageView.setText(message);

        // Input
        input = view.findViewById(ViewIds.amountDialogInput);
        input.setLabel(label);
        if (defaultValue != 0) {
            // Concatenating a double uses Double.toString, so 5 shows as "5.0", 12.5 as "12.5" and
            // 10000000 as "1.0E7".
            input.setText("" + defaultValue);
        }

        // Buttons
        CommonButtonLight ok = view.findViewById(ViewIds.amountDialogOk);
        ok.setOnClickListener(okClickListener);
        CommonButtonLightAccent buttonCancel = view.findViewById(ViewIds.amountDialogCancel);
        if (mandatory) {
            buttonCancel.setVisibility(View.GONE);
        }
        else {
            buttonCancel.setOnClickListener(this::onCancelClicked);
        }
        CommonButtonLightAccent decline = view.findViewById(ViewIds.amountDialogDecline);
        // Decline only dismisses and calls no Listener method; it stays visible even when
        // mandatory hides Cancel.
        decline.setOnClickListener(v -> {
            this.dismiss();
        });

        // Container
        LinearLayout contentLayout = view.findViewById(ViewIds.amountDialogContainer);
        GradientDrawable shape2 = new GradientDrawable();
        shape2.setShape(GradientDrawable.RECTANGLE);
        shape2.setColor(Color.WHITE);
        shape2.setCornerRadii(new float[] { 0.0f, 0.0f,
                0.0f, 0.0f,
                cornerRadius, cornerRadius,
                cornerRadius, cornerRadius });
        contentLayout.setBackground(shape2);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host here makes any later OK click return early.
        host = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    // Listener
    public interface Listener {
        /**
         * Returns an error text to display, or null or empty to accept the value.
         */
        String validate(int code, double value);
        void onConfirm(int code, double value);
        void onCancel(int code);
    }
}
