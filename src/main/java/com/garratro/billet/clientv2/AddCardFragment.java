/*
 * Collects a bank card number, an MMYY expiry and a label name, checks them, and hands a new
 * bank-card NfcTag to the host's FareCallbacks. onAttach takes the host from the activity first
 * and then from the parent fragment, and onDetach clears it, so every callback checks the
 * presenter for null. onCreateView wires the inputs so that finishing one field moves focus from
 * number to expiry to name. onTagSelected can prefill the same inputs from a read bank card, and
 * onStateChanged switches the NFC icon and header while reading.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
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

/**
 * Добавление банковской карты.
 */
public class AddCardFragment
        extends BaseFragment
        implements TagEventListener {

    /**
     * Argument keys that newInstance writes and onCreate reads back.
     */
    private static final String ARG_NAME = "argName";
    private static final String ARG_HIDE_CANCEL = "argHideCancel";
    private static final String ARG_CONTENT_HINT = "argContentHint";
    private String name;
    private FareCallbacks presenter = null;
    private boolean hideCancel;
    private CommonMaskedNumber panInput;
    private CommonMaskedNumber expiryInput;
    private CommonText nameInput;
    private String hint;
    private TextView header;
    private ImageView nfcIcon;
    /**
     * Checks the fields in screen order and stops at the first failure, focusing that field. Only
     * the invalid number, out-of-range expiry and duplicate name cases send an error title to the
     * presenter. Example: expiry "0527" gives month 5 and year 2027 and passes, while "1331" fails
     * on month 13.
     */
    private View.OnClickListener saveListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //
                    // Номер карты: не короче 4 символов и должен пройти проверку
                    //
                    if (panInput.getText().length() < 4) {
                        // A number shorter than four characters only refocuses the field and shows
                        // no title.
                        panInput.requestInputFocus();
                        panInput.applyDefaultColors();
                        return;
                    }

                    // A number of four or more characters that fails ViewUtils.isValidPan also
                    // reports an error title.
                    if (!ViewUtils.isValidPan(panInput.getText())) {
                        panInput.requestInputFocus();
                        panInput.applyDefaultColors();
                        if (presenter != null) {
                            presenter.onTitle(getString(R.string.err_saving_card_invalid_pan));
                        }
                        return;
                    }
                    //
                    // Срок действия вводится как MMYY
                    //
                    if (expiryInput.getText().length() < 4) {
                        expiryInput.requestInputFocus();
                        expiryInput.applyDefaultColors();
                        return;
                    }

                    // The first two characters are the month and the rest is the year plus 2000,
                    // so "0527" gives month 5 and year 2027. Years from 2020 to 2030 inclusive are
                    // accepted. Non-digit text here would make Integer.parseInt throw.
                    int month = Integer.parseInt(expiryInput.getText().substring(0, 2));
                    int year = Integer.parseInt(expiryInput.getText().substring(2)) + 2000;
                    if (month < 1 || month > 12 || year < 2020 || year > 2030) {
                        expiryInput.requestInputFocus();
                        expiryInput.applyDefaultColors();
                        if (presenter != null) {
                            presenter.onTitle(getString(R.string.err_saving_card_invalid_expiry));
                        }
                        return;
                    }
                    //
                    // Имя метки проверяется на уникальность
                    //
                    if (TextUtils.isEmpty(nameInput.getText())) {
                        nameInput.requestInputFocus();
                        nameInput.applyDefaultColors();
                        return;
                    }

                    // Case-insensitive lookup in the ObjectBox store, so "Work" blocks saving when
                    // a tag named "work" already exists.
                    if (App.getBoxStore().boxFor(NfcTag.class)
                            .query()
                            .equal(NfcTagEntityInfo.nameProperty, nameInput.getText(), QueryBuilder.StringOrder.CASE_INSENSITIVE)
                            .build()
                            .findFirst() != null) {
                        nameInput.requestInputFocus();
                        nameInput.applyDefaultColors();
                        if (presenter != null) {
                            presenter.onTitle(getString(R.string.err_saving_card_duplicate_name));
                        }
                        return;
                    }

                    // The card is built and handed over only while a presenter is attached. The
                    // uid holds the card number as typed.
                    if (presenter != null) {
                        NfcTag createdCard = new NfcTag();
                        createdCard.setType("bank_card");
                        createdCard.setName(nameInput.getText());
                        createdCard.setUid(panInput.getText());
                        // For example, mmyy "0527" becomes code "202705".
                        String mmyy = expiryInput.getText();
                        // Сохраняется в виде YYYYMM
                        createdCard.setCode("20" + mmyy.substring(2) + mmyy.substring(0, 2));
                        presenter.onTagSelected(createdCard);
                    }
                }
            };

    /**
     * Ignores the entered text and moves focus on to the name field.
     */
    private void onExpiryEntered(String entered) {
        expiryInput.clearFocus();
        nameInput.requestInputFocus();
    }

    /**
     * An empty name keeps the keyboard open and only recolours the field. Otherwise the keyboard
     * is hidden.
     */
    private void validateName() {
        if (TextUtils.isEmpty(nameInput.getText())) {
            nameInput.applyDefaultColors();
            return;
        }
        nameInput.setKeyboardVisible(false);
    }

    /**
     * Cancel does nothing more than tell the presenter it is no longer busy.
     */
    private void onCancelClicked(View view) {
        if (presenter != null) {
            presenter.setBusy(false);
        }
    }

    /**
     * Values go into the arguments bundle, so onCreate reads them again whenever the fragment is
     * recreated.
     */
    public static AddCardFragment newInstance(String name, boolean hideCancel, String hint) {
        AddCardFragment result = new AddCardFragment();
        Bundle argBundle = new Bundle();
        argBundle.putString(ARG_NAME, name);
        argBundle.putBoolean(ARG_HIDE_CANCEL, hideCancel);
        argBundle.putString(ARG_CONTENT_HINT, hint);
        result.setArguments(argBundle);
        return result;
    }

    private void onPanEntered(String pan) {
        panInput.clearFocus();
        expiryInput.requestInputFocus();
    }

    /**
     * IME action handler for expiry: it stays on the field until four characters are present, then
     * moves to the name.
     */
    private void advanceFromExpiry() {
        if (expiryInput.getText().length() < 4) {
            expiryInput.applyDefaultColors();
            return;
        }
        expiryInput.clearFocus();
        nameInput.requestInputFocus();
    }

    /**
     * Ignores null tags and tags that are not bank cards. The tag code is read as YYYYMM and
     * rearranged to MMYY for the mask: "202705" becomes "05" + "27" = "0527", the reverse of what
     * save writes. This needs a code of at least four characters.
     */
    @Override
    public void onTagSelected(NfcTag tag) {
        if (tag != null && tag.isBankCard()) {
            // карта
            if (panInput != null) {
                String pan = tag.getAlias();
                panInput.fillMask(pan);
            }
            // срок
            if (expiryInput != null) {
                String rawExpiry =
                        tag.getCode().substring(4) + tag.getCode().substring(2, 4);
                expiryInput.fillMask(rawExpiry);
            }

            // владелец
            if (nameInput != null && !TextUtils.isEmpty(tag.cardHolder)) {
                // The holder name replaces the typed name only when it is non-empty.
                nameInput.setText(tag.cardHolder);
            }
        }
    }

    @Override
    public void onVisibilityChanged(boolean isVisible) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is looked up on the activity first, then on the parent fragment. Any other host
        // fails at once with a RuntimeException.
        if (context instanceof FareCallbacks) {
            presenter = (FareCallbacks) context;
        } else if (getParentFragment() instanceof FareCallbacks) {
            presenter = (FareCallbacks) getParentFragment();
        } else {
            throw new RuntimeException(
                    getClass().getSimpleName()
                            + " can be attached only to "
                            + FareCallbacks.class.getSimpleName()
                            + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, name and hint stay null and hideCancel stays false.
        if (getArguments() != null) {
            name = getArguments().getString(ARG_NAME);
            hideCancel = getArguments().getBoolean(ARG_HIDE_CANCEL);
            hint = getArguments().getString(ARG_CONTENT_HINT);
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.content_card_new, container, false);
        // The hint view is shown only for a non-empty hint, with up to ten lines.
        if (!TextUtils.isEmpty(hint)) {
            TextView hintView = (TextView) view.findViewById(R.id.c_addcard_hint);
            hintView.setVisibility(View.VISIBLE);
            hintView.setText(hint);
            hintView.setMaxLines(10);
        }
        header = (TextView) view.findViewById(R.id.c_addcard_header);
        nfcIcon = (ImageView) view.findViewById(R.id.c_addcard_logo_nfc);

        panInput = (CommonMaskedNumber) view.findViewById(R.id.c_addcard_pan);
        panInput.setLabel(R.string.d_addcard_pan);

        // The card mask comes from ClientSettings, and the first character of its hash symbol
        // marks the digit slots.
        panInput.setMask(ClientSettings.getInstance().getCardMaskPlaceholder(), ClientSettings.getInstance().getHashSymbol().charAt(0));
        // Same step as onPanEntered, but it refuses to advance while fewer than four characters
        // are typed.
        panInput.setImeActionListener(
                5,
                () -> {
                    if (panInput.getText().length() < 4) {
                        panInput.applyDefaultColors();
                        return;
                    }
                    panInput.clearFocus();
                    expiryInput.requestInputFocus();
                });
        panInput.setTextEnteredListener((text) -> onPanEntered(text));

        expiryInput = (CommonMaskedNumber) view.findViewById(R.id.c_addcard_expiry);
        expiryInput.setLabel(R.string.d_addcard_expiry);

        // Four digit slots, which matches the four-character MMYY checks in save.
        expiryInput.setMask("## / ##", '#');
        expiryInput.setImeActionListener(
                5,
                () -> {
                    advanceFromExpiry();
                });
        expiryInput.setTextEnteredListener((text) -> onExpiryEntered(text));

        nameInput = (CommonText) view.findViewById(R.id.c_addcard_name);
        // Prefills the name from the argument.
        nameInput.setText(name);
        nameInput.setImeActionListener(
                6,
                () -> {
                    validateName();
                });

        CommonButtonLight saveButton = (CommonButtonLight) view.findViewById(R.id.c_addcard_btn_save);
        saveButton.setOnClickListener(saveListener);

        CommonButtonLightAccent cancelButton =
                (CommonButtonLightAccent) view.findViewById(R.id.c_addcard_btn_cancel);

        // When cancel is hidden, the save button's start margin is zeroed. The cast requires the
        // button's parent to be a LinearLayout.
        if (hideCancel) {
            cancelButton.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) saveButton.getLayoutParams()).setMarginStart(0);
        } else {
            cancelButton.setOnClickListener(v -> onCancelClicked(v));
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once detached, pending callbacks find no presenter and do nothing.
        presenter = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Runs after the views exist. It focuses the card number and passes this fragment to the
     * presenter through onFareLoaded.
     */
    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        panInput.requestInputFocus();
        if (presenter != null) {
            presenter.onFareLoaded(this);
        }
    }

    /**
     * True shows the NFC icon with its pulse animation and the NFC header. False stops and hides
     * the icon and shows the non-NFC header. Exceptions from loading the animation are swallowed
     * so that the header still changes.
     */
    @Override
    public void onStateChanged(boolean isReading) {
        if (isReading) {
            try {
                if (nfcIcon != null) {
                    nfcIcon.setVisibility(View.VISIBLE);
                    Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.icon_nfc_pulse);
                    nfcIcon.startAnimation(anim);
                }
            } catch (Exception ex) {
            }
            if (header == null) {
                return;
            }
            header.setText(R.string.c_addcard_header_nfc);
        } else {
            if (nfcIcon != null) {
                nfcIcon.animate().cancel();
                nfcIcon.animate().setListener(null);
                nfcIcon.clearAnimation();
                nfcIcon.setVisibility(View.GONE);
            }
            if (header == null) {
                return;
            }
            header.setText(R.string.c_addcard_header_nonnfc);
        }
    }

    @Override
    public String toString() {
        // Returns the simple class name.
        return getClass().getSimpleName();
    }
}
