/*
 * Shows a modal dialog with a header, a message, one toggle switch and a row of buttons, and
 * reports which button was pressed together with the switch state. Callers build it through
 * newInstance, which packs every setting into the fragment arguments; onCreate unpacks them into
 * fields and onCreateView builds the views from those fields. The host is found in onAttach,
 * either the activity or the parent fragment, and is cleared again in onDetach. A button press
 * passes the dialog id, the button's position and the current switch state to that host, then
 * closes the dialog.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class CheckboxButtonsDialog extends AppCompatDialogFragment {

    private String header;
    private String message;
    private String checkboxText;
    private boolean checked;
    /**
     * Labels in display order; a label's array position is the index reported back when that
     * button is pressed.
     */
    private String[] buttons;
    /**
     * The button at this position gets the CommonButtonLight style and all others the accent
     * style; an index outside the array leaves every button accented.
     */
    private int defaultIndex;

    /**
     * Echoed back unchanged so a host that opens several of these dialogs can tell which one
     * answered.
     */
    private int dialogId;
    /**
     * Kept as a field so the click handler reads the switch's current state, not the initial value
     * in checked.
     */
    private SwitchAccent checkbox;
    private ButtonListener listener;

    /**
     * Settings travel in the arguments Bundle rather than constructor parameters, because the
     * framework recreates fragments with the no-argument constructor and restores only the
     * arguments.
     */
    public static CheckboxButtonsDialog newInstance(int dialogId, String header, String message, String checkboxText, boolean checked, String[] buttons, int defaultButtonIndex) {

        Bundle arguments = new Bundle();

        arguments.putInt("argDialogId", dialogId);
        arguments.putString("argHeader", header);
        arguments.putString("argMessage", message);
        arguments.putString("argCheckbox", checkboxText);
        arguments.putBoolean("argChecked", checked);
        arguments.putStringArray("argButtons", buttons);
        arguments.putInt("argDefaultIndex", defaultButtonIndex);

        CheckboxButtonsDialog fragment = new CheckboxButtonsDialog();
        fragment.setArguments(arguments);

        return fragment;
    }

    interface ButtonListener {
        void onButtonSelected(int dialogId, int buttonIndex, boolean checkboxState);
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        Object listenerContext = context;

        // The hosting activity is tried first, and the parent fragment only if the activity does
        // not implement the interface; if neither does, attaching fails at once instead of on the
        // first click.
        if (!(listenerContext instanceof ButtonListener)) {

            if (!(getParentFragment() instanceof ButtonListener)) {
                throw new RuntimeException(getClass().getSimpleName()
                        + " can be attached only to "
                        + ButtonListener.class.getSimpleName()
                        + " implementation.");
            }

            listenerContext = getParentFragment();

        }

        listener = (ButtonListener) listenerContext;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is created, for the style and the removed title
        // bar to take effect.
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);

        // Without arguments every field keeps its default and buttons stays null, which
        // onCreateView then dereferences, so the dialog has to be created through newInstance.
        if (getArguments() != null) {

            dialogId = getArguments().getInt("argDialogId");

            header = getArguments().getString("argHeader");
            message = getArguments().getString("argMessage");
            checkboxText = getArguments().getString("argCheckbox");
            checked = getArguments().getBoolean("argChecked");
            buttons = getArguments().getStringArray("argButtons");
            defaultIndex = getArguments().getInt("argDefaultIndex");
        }

    }

    /* ---- Layout ---- */

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Sizes are given in dp and sp and converted to pixels so they look the same at every
        // screen density.
        int dialogRadius = ViewUtils.dpToPx(App.getContext(), 16);
        int buttonMargin = ViewUtils.dpToPx(App.getContext(), 8);
        int buttonTextSize = ViewUtils.spToPx(App.getContext(), 14);

        View mainView = inflater.inflate(R.layout.dialog_checkbox, null);

        //HEADER:
        TextView dialogHeader = mainView.findViewById(R.id.d_checkbox_header);
        GradientDrawable headerDrawable = new GradientDrawable();
        headerDrawable.setShape(GradientDrawable.RECTANGLE);
        headerDrawable.setColor(ClientSettings.getInstance().getPrimaryDarkColor());
        // The radii come as four x/y pairs for top-left, top-right, bottom-right and bottom-left,
        // so only the top corners are rounded; the footer rounds only the bottom ones, so together
        // they form one rounded card.
        headerDrawable.setCornerRadii(new float[]{dialogRadius, dialogRadius, dialogRadius, dialogRadius, 0, 0, 0, 0});
        dialogHeader.setBackground(headerDrawable);

        dialogHeader.setText(header);

        //MESSAGE:
        TextView dialogMessage = mainView.findViewById(R.id.d_checkbox_message);

        dialogMessage.setText(message);

        //CHECKBOX:
        checkbox = mainView.findViewById(R.id.d_checkbox_checkbox);

        checkbox.setText(checkboxText);
        checkbox.setChecked(checked);

        //FOOTER:
        LinearLayout dialogFooter = mainView.findViewById(R.id.d_checkbox_footer);
        GradientDrawable footerDrawable = new GradientDrawable();
        footerDrawable.setShape(GradientDrawable.RECTANGLE);
        footerDrawable.setColor(Color.WHITE);
        footerDrawable.setCornerRadii(new float[]{0, 0, 0, 0, dialogRadius, dialogRadius, dialogRadius, dialogRadius});
        dialogFooter.setBackground(footerDrawable);

        // With three buttons the first gets 8dp on its right, the middle one 8dp on both sides and
        // the last 8dp on its left; a single button takes the first branch and gets only a right
        // margin.
        for (int i = 0; i < buttons.length; i++) {

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            if (i == 0) {
                layoutParams.setMargins(0, 0, buttonMargin, 0);
            } else if (i == buttons.length - 1) {
                layoutParams.setMargins(buttonMargin, 0, 0, 0);
            } else {
                layoutParams.setMargins(buttonMargin, 0, buttonMargin, 0);
            }

            FrameLayout button;

            if (i == defaultIndex) {
                button = new CommonButtonLight(getContext());
                ((CommonButtonLight) button).setLayoutParams(layoutParams);
                // The position is stored as a boxed Integer tag, which handleButtonClick reads
                // back to learn which button was pressed.
                button.setTag(i);
                ((CommonButtonLight) button).setText(buttons[i]);
                ((CommonButtonLight) button).setTextSize(buttonTextSize);
                ((CommonButtonLight) button).setOnClickListener(clickListener);
            } else {
                button = new CommonButtonLightAccent(getContext());
                ((CommonButtonLightAccent) button).setLayoutParams(layoutParams);
                button.setTag(i);
                ((CommonButtonLightAccent) button).setText(buttons[i]);
                ((CommonButtonLightAccent) button).setTextSize(buttonTextSize);
                ((CommonButtonLightAccent) button).setOnClickListener(clickListener);
            }

            dialogFooter.addView(button);

            // A zero-width view with weight 1 goes between each pair of buttons, so for three
            // buttons the row is button, spacer, button, spacer, button and the spare width is
            // split evenly between the gaps.
            if (i < buttons.length - 1) {

                LinearLayout.LayoutParams weightParams = new LinearLayout.LayoutParams(0, 1);
                weightParams.weight = 1.0f;
                View stubView = new View(getContext());
                stubView.setLayoutParams(weightParams);

                dialogFooter.addView(stubView);

            }
        }


        return mainView;
    }

    /**
     * Created once per fragment and shared by every button; the tag, not the listener, tells the
     * buttons apart.
     */
    private final View.OnClickListener clickListener = view -> handleButtonClick(view);

    /**
     * After onDetach the listener is null, so a click then does nothing and the dialog stays open;
     * otherwise the host is told first and the dialog is dismissed afterwards.
     */
    private void handleButtonClick(View view) {
        if (listener != null) {
            listener.onButtonSelected(dialogId, (int) view.getTag(), checkbox.isChecked());
            dismiss();
        }
    }

    @Override
    public void onDetach() {

        super.onDetach();
        listener = null;

    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

}
