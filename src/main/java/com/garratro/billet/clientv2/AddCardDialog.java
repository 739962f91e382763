/*
 * Collects bank-card details through a chain of masked fields (number, expiry, CVC, holder, card
 * name) and turns them into an NfcTag handed to the FareCallbacks host. Each field moves focus to
 * the next once it holds enough characters. The host is found in onAttach and given the dialog in
 * onViewStateRestored. It then pushes NFC events and saving state back through the
 * TagEventListener methods: onTagSelected pre-fills number, expiry and holder, onStateChanged
 * swaps the NFC icon and header, and onVisibilityChanged drives the save button. The saving flag
 * set there is what the cancel button reports back to the host.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.di.FareCallbacks;
import com.garratro.billet.clientv2.di.TagEventListener;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

import io.objectbox.query.QueryBuilder;

public class AddCardDialog extends BaseFragment implements TagEventListener
{
    private CommonText holderField;
    private CommonMaskedNumber panField;
    private CommonMaskedNumber expiryField;
    private CommonMaskedNumber cvcField;
    private CommonText nameField;
    private CommonButtonLight saveButton;

    private ImageView nfcIcon;
    private TextView headerView;

    /**
     * Host found in onAttach and cleared in onDetach; every use is null-checked, so after detach
     * the buttons only mark local field errors.
     */
    private FareCallbacks callback = null;
    /**
     * Mirrors the last value passed to onVisibilityChanged.
     */
    private boolean saving = false;
    private boolean hideCancel;
    private String cardName;
    private String contentHint;

    /**
     * Editor "next" action on the expiry field: it needs the four digits, month then year, before
     * moving focus to the CVC field; otherwise it only marks the field.
     */
    private void onExpiryComplete()
    {
        if (expiryField.getText().length() < 4)
            expiryField.showError();
        else
        {
            expiryField.clearFocus();
            cvcField.requestInput();
        }
    }

    /**
     * Unlike onExpiryComplete, the text-entered callback moves on without checking the length.
     */
    private void onExpiryTextEntered(String text)
    {
        expiryField.clearFocus();
        cvcField.requestInput();
    }

    /**
     * Same rule as the expiry handler with a three-character minimum, moving on to the card
     * holder.
     */
    private void onCvcComplete()
    {
        if (cvcField.getText().length() < 3)
            cvcField.showError();
        else
        {
            cvcField.clearFocus();
            holderField.requestInput();
        }
    }

    private void onCvcTextEntered(String text)
    {
        cvcField.clearFocus();
        holderField.requestInput();
    }

    /**
     * The holder needs at least three characters before focus moves to the card name.
     */
    private void onHolderComplete()
    {
        if (holderField.getText().length() < 3)
            holderField.showError();
        else
        {
            holderField.clearFocus();
            nameField.requestInput();
        }
    }

    /**
     * The name is the last field, so a non-empty value ends input instead of moving focus.
     */
    private void onNameComplete()
    {
        if (TextUtils.isEmpty(nameField.getText()))
            nameField.showError();
        else
            nameField.setInputActive(false);
    }

    /**
     * Reports the current saving flag to the host rather than closing the dialog itself.
     */
    private void onCancelClick(View v)
    {
        if (callback != null)
            callback.setBusy(saving);
    }

    /**
     * Validates fields in screen order and stops at the first failure, focusing and marking that
     * field. Only an invalid number, an out-of-range expiry and a duplicate name also post a
     * message through the host.
     */
    private final View.OnClickListener saveClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (panField.getText().length() < 4)
            {
                panField.requestInput();
                panField.showError();
                return;
            }
            if (!ViewUtils.isValidCardNumber(panField.getText()))
            {
                panField.requestInput();
                panField.showError();
                if (callback != null)
                    callback.onTitle(getString(R.string.err_saving_card_invalid_pan));
                return;
            }
            if (expiryField.getText().length() < 4)
            {
                expiryField.requestInput();
                expiryField.showError();
                return;
            }

            // The expiry text is MMYY. For "0827" the month is 8 and the year is 27 + 2000 = 2027,
            // inside the 2020 to 2030 window; "1335" fails on both month and year.
            int month = Integer.parseInt(expiryField.getText().substring(0, 2));
            int year = Integer.parseInt(expiryField.getText().substring(2)) + 2000;
            if (month < 1 || month > 12 || year < 2020 || year > 2030)
            {
                expiryField.requestInput();
                expiryField.showError();
                if (callback != null)
                    callback.onTitle(getString(R.string.err_saving_card_invalid_expiry));
                return;
            }
            if (cvcField.getText().length() < 3)
            {
                cvcField.requestInput();
                cvcField.showError();
                return;
            }
            if (holderField.getText().length() < 3)
            {
                holderField.requestInput();
                holderField.showError();
                return;
            }
            if (TextUtils.isEmpty(nameField.getText()))
            {
                nameField.requestInput();
                nameField.showError();
                return;
            }
            // A saved card with the same name must not exist yet
            NfcTag exists = App.getBoxStore().boxFor(NfcTag.class).query().equal(NfcTagEntityInfo.nameProperty, nameField.getText(), QueryBuilder.StringOrder.CASE_INSENSITIVE).build().findFirst();
            // The name match is case-insensitive, so "Work" clashes with a stored "work".
            if (exists != null)
            {
                nameField.requestInput();
                nameField.showError();
                if (callback != null)
                    callback.onTitle(getString(R.string.err_saving_card_duplicate_name));
                return;
            }
            // Without a host there is nowhere to deliver the card, so nothing is built.
            if (callback == null)
                return;
            NfcTag entity = new NfcTag();
            entity.setType("bank_card");
            entity.setName(nameField.getText());
            entity.setPan(panField.getText());
            String expiry = expiryField.getText();
            // Converts MMYY to the stored YYYYMM form: "0827" becomes "20" + "27" + "08" =
            // "202708", which onTagSelected turns back.
            entity.setExpiry("20" + expiry.substring(2) + expiry.substring(0, 2));
            entity.cvc = cvcField.getText();
            entity.cardHolder = holderField.getText();
            // The card is only handed to the host here; this dialog stores nothing itself.
            callback.onTagSelected(entity);
        }
    };

    /**
     * Editor action on the number field: four characters are the minimum before focus moves to
     * expiry; the full number check waits until save.
     */
    private void onPanComplete()
    {
        if (panField.getText().length() < 4)
            panField.showError();
        else
        {
            panField.clearFocus();
            expiryField.requestInput();
        }
    }

    private void onPanTextEntered(String text)
    {
        panField.clearFocus();
        expiryField.requestInput();
    }

    /**
     * Packs the arguments under the keys read back in onCreate, so the values survive fragment
     * re-creation.
     */
    public static AddCardDialog newInstance(String name, boolean hideCancel, String contentHint)
    {
        AddCardDialog result = new AddCardDialog();
        Bundle args = new Bundle();
        args.putString("argName", name);
        args.putBoolean("argHideCancel", hideCancel);
        args.putString("argContentHint", contentHint);
        result.setArguments(args);
        return result;
    }

    /**
     * From interface TagEventListener
     **/
    @Override
    public void onTagSelected(NfcTag tag)
    {
        // Fills the form from a bank card read by the host. Fields stay null until onCreateView
        // runs, so each one is checked separately. CVC and card name are never filled from a tag.
        if ((tag != null) && (tag.isBankCard()))
        {
            if (panField != null)
            {
                String val = tag.getPan();
                panField.setNumber(val);
            }

            if (expiryField != null)
            {
                // stored as YYYYMM, shown as MMYY
                String val = tag.getExpiry().substring(4) + tag.getExpiry().substring(2, 4);
                // For a stored "202708" this yields "08" + "27" = "0827".
                expiryField.setNumber(val);
            }
            if (holderField != null)
            {
                // An empty holder on the tag keeps whatever the user already typed.
                if (!TextUtils.isEmpty(tag.cardHolder))
                    holderField.setText(tag.cardHolder);
            }
        }
    }

    /**
     * From interface TagEventListener
     **/
    @Override
    public void onStateChanged(boolean state)
    {
        // True means NFC reading is active, so the icon pulses and the header shows the NFC text.
        // False stops every animation, hides the icon and switches to the non-NFC header.
        if (state)
        {
            // Any exception from loading or starting the animation is dropped so the header still
            // updates.
            try
            {
                if (nfcIcon != null)
                {
                    nfcIcon.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.icon_nfc_pulse);
                    nfcIcon.startAnimation(anim);
                }
            }
            catch (Exception e)
            {
            }
            // A null header means the view has not been created yet.
            if (headerView == null)
                return;
            headerView.setText(R.string.c_addcard_header_nfc);
        }
        else
        {
            if (nfcIcon != null)
            {
                nfcIcon.animate().cancel();
                nfcIcon.animate().setListener(null);
                nfcIcon.clearAnimation();
                nfcIcon.setVisibility(View.GONE);
            }
            if (headerView == null)
                return;
            headerView.setText(R.string.c_addcard_header_nonnfc);
        }
    }

    @Override
    public void onVisibilityChanged(boolean v)
    {
        // True shows progress on the save button; false only re-enables it.
        saving = v;
        if (saving)
            saveButton.showProgress();
        else
            saveButton.setEnabled(true);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The loop runs at most once and serves as a breakable block. The activity is preferred,
        // then the parent fragment; anything else throws, so the dialog never runs without a host.
        while (true)
        {
            if (context instanceof FareCallbacks)
            {
                callback = (FareCallbacks) context;
                break;
            }
            if (getParentFragment() instanceof FareCallbacks)
            {
                callback = (FareCallbacks) getParentFragment();
                break;
            }
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + FareCallbacks.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            cardName = getArguments().getString("argName");
            hideCancel = getArguments().getBoolean("argHideCancel");
            contentHint = getArguments().getString("argContentHint");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.content_card_3ds_new, container, false);

        // The hint view appears only for a non-empty hint, wrapped to at most ten lines.
        if (!TextUtils.isEmpty(contentHint))
        {
            TextView hintView = result.findViewById(R.id.c_addcard_hint);
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(contentHint);
            hintView.setMaxLines(10);
        }

        headerView = result.findViewById(R.id.c_addcard_header);
        nfcIcon = result.findViewById(R.id.c_addcard_logo_nfc);

        panField = result.findViewById(R.id.c_addcard_pan);
        panField.setLabel(R.string.d_addcard_pan);
        // The number mask and its placeholder come from client settings; only the first character
        // of the hash symbol is used.
        panField.setMask(ClientSettings.getInstance().getCardMaskPlaceholder(), ClientSettings.getInstance().getHashSymbol().charAt(0));
        // Each field's "next" action validates and advances, while its text-entered listener
        // advances unconditionally. Together they give the order number, expiry, CVC, holder,
        // name.
        panField.setEditorAction(EditorInfo.IME_ACTION_NEXT, this::onPanComplete);
        panField.setTextEnteredListener(this::onPanTextEntered);

        expiryField = result.findViewById(R.id.c_addcard_expiry);
        expiryField.setLabel(R.string.d_addcard_expiry);
        expiryField.setMask("## / ##", '#');
        expiryField.setEditorAction(EditorInfo.IME_ACTION_NEXT, this::onExpiryComplete);
        expiryField.setTextEnteredListener(this::onExpiryTextEntered);

        cvcField = result.findViewById(R.id.c_addcard_cvc);
        cvcField.setMask("###", '#');
        cvcField.setEditorAction(EditorInfo.IME_ACTION_NEXT, this::onCvcComplete);
        cvcField.setTextEnteredListener(this::onCvcTextEntered);

        holderField = result.findViewById(R.id.c_addcard_holder);
        holderField.setEditorAction(EditorInfo.IME_ACTION_NEXT, this::onHolderComplete);

        nameField = result.findViewById(R.id.c_addcard_name);
        // Pre-filled with the name passed to newInstance, which may be null.
        nameField.setText(cardName);
        nameField.setEditorAction(EditorInfo.IME_ACTION_DONE, this::onNameComplete);

        saveButton = result.findViewById(R.id.c_addcard_btn_save);
        saveButton.setOnClickListener(saveClickListener);

        CommonButtonLightAccent cancelButton = result.findViewById(R.id.c_addcard_btn_cancel);
        // When hidden, the cancel button gets no listener at all.
        if (hideCancel)
            cancelButton.setVisibility(View.GONE);
        else
            cancelButton.setOnClickListener(this::onCancelClick);
        return result;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState)
    {
        super.onViewStateRestored(savedInstanceState);
        // Runs after onCreateView, so the fields exist. Focus starts on the card number, and the
        // host is told the dialog is ready.
        panField.requestInput();
        if (callback != null)
            callback.onFareLoaded(this);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName();
    }
}
