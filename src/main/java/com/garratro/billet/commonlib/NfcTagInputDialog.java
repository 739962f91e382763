/*
 * Prompts for a text value tied to an NFC tag and passes both back to a host implementing
 * Listener, found on the context or else on the parent fragment. newInstance packs the tag, texts
 * and mandatory flag into the arguments Bundle, and onCreate unpacks them. onCreateView builds the
 * branded dialog from those fields. The OK handler dismisses and then hands the entered text to
 * onConfirm with the same tag. There is no validation step: any text is accepted except an empty
 * one when mandatory.
 */
package com.garratro.billet.commonlib;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.TextViewPrimaryDark;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.model.settings.ClientSettings;

public class NfcTagInputDialog extends AppCompatDialogFragment  {
    private Listener host = null;

    /**
     * Read back from the arguments in onCreate and passed unchanged to both callbacks, so the host
     * knows which tag the text belongs to.
     */
    private NfcTag tag;
    private String title;
    private String message;
    private String label;
    private String defaultValue;
    /**
     * When true, an empty field is refused on OK and the Cancel button is hidden.
     */
    private boolean mandatory;

    // Controls
    private CommonText input;

    // Listeners
    private final View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Empty mandatory input is only recolored; this dialog has no error view.
            if (mandatory && TextUtils.isEmpty(input.getText())) {
                input.clearFocus();
                input.applyDefaultColors();
                return;
            }
            dismiss();
            // When not mandatory, the text may be empty and is passed as it is.
            host.onConfirm(tag, input.getText());
        }
    };

    /**
     * Wired only when mandatory is false, so a mandatory prompt never reports onCancel.
     */
    private void onCancelClicked(View view) {
        dismiss();
        host.onCancel(tag);
    }

    // Construction
    public static NfcTagInputDialog newInstance(NfcTag tag, String title, String message,
                                                String label, String defaultValue,
                                                boolean mandatory) {
        Bundle args = new Bundle();
        args.putParcelable("argTag", tag);
        args.putString("argTitle", title);
        args.putString("argMessage", message);
        args.putString("argLabel", label);
        args.putString("argDefault", defaultValue);
        args.putBoolean("argMandatory", mandatory);

        NfcTagInputDialog res = new NfcTagInputDialog();
        res.setArguments(args);
        return res;
    }

    // LIFECYCLE
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Object listener = context;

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
        Bundle args = getArguments();
        if (args != null) {
            // Reads back the Parcelable stored by newInstance; a missing key leaves tag null.
            tag = args.getParcelable("argTag");
            title = args.getString("argTitle");
            message = args.getString("argMessage");
            label = args.getString("argLabel");
            defaultValue = args.getString("argDefault");
            mandatory = args.getBoolean("argMandatory");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so any layout parameters on the layout root are not
        // applied.
        View view = inflater.inflate(LayoutIds.nfcWriteDialog, null);

        // Image
        ImageView image = view.findViewById(ViewIds.nfcWriteDialogImage);
        ClientSettings.getInstance().setBrandingImage(image, ClientSettings.getInstance().getHeaderLogo());

        // Title
        TextViewPrimaryDark textViewTitle = view.findViewById(ViewIds.nfcWriteDialogTitle);
        textViewTitle.setText(title);

        // Message
        TextView textViewMessage = view.findViewById(ViewIds.nfcWriteDialogMessage);
        textViewMessage.setText(message);

        // Input
        input = view.findViewById(ViewIds.nfcWriteDialogInput);
        input.setLabel(label);
        input.setText(defaultValue);

        // Buttons
        CommonButtonLight ok = view.findViewById(ViewIds.nfcWriteDialogOk);
        ok.setOnClickListener(okClickListener);
        CommonButtonLightAccent buttonCancel = view.findViewById(ViewIds.nfcWriteDialogCancel);
        if (mandatory) {
            buttonCancel.setVisibility(View.GONE);
        }
        else {
            buttonCancel.setOnClickListener(this::onCancelClicked);
        }
        CommonButtonLightAccent decline = view.findViewById(ViewIds.nfcWriteDialogDecline);
        // Decline closes the dialog without calling onConfirm or onCancel, and it stays visible
        // even when mandatory hides Cancel.
        decline.setOnClickListener(v -> {
            this.dismiss();
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host here means the dialog no longer references it after detach.
        host = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    // Listener
    public interface Listener {
        void onConfirm(NfcTag tag, String value);
        void onCancel(NfcTag tag);
    }
}
