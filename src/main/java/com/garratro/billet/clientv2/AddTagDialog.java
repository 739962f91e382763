/*
 * Dialog for registering a transport card tag: the user enters a card number and code and a name,
 * and may pick an account and whether the balance is shared, then the result goes to the host as
 * an NfcTag. The number can also be filled in from an NFC read through showTag, while foreground
 * dispatch runs between onResume and onPause, or from a camera scan through onText. The transport
 * card mask from the client settings decides in onCreateView whether plain or masked fields are
 * shown for number and code, and save and focus handling read from whichever field is shown. After
 * its view exists the dialog registers itself with the host, which can then drive the balance
 * switch and account spinner through the TagSheetView setters.
 */
package com.garratro.billet.clientv2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.SpinnerAccount;
import com.garratro.billet.clientv2.di.TagSheetView;
import com.garratro.billet.clientv2.di.TextCallbacks;
import com.garratro.billet.clientv2.di.TicketOrderListener;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonMaskedNumber;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountInfo;
import com.garratro.billet.commonlib.data.dto.NfcTag;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;
import com.garratro.billet.commonlib.model.settings.CharCounter;
import com.garratro.billet.commonlib.model.settings.ClientSettings;

import io.objectbox.query.QueryBuilder;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class AddTagDialog extends DialogFragment implements TagSheetView, TextCallbacks {

    private ImageView nfcLogo;
    private TextView headerText;
    private CommonText numberInput;
    private CommonText codeInput;
    private SpinnerAccount accountSpinner;
    private SwitchAccent balanceSwitch;
    private TextView balanceHint;

    private String initialName;
    private CommonText nameInput;
    /**
     * Card mask rules read in onCreateView; a null first or second text means that part is typed
     * freely, otherwise it goes into a masked field whose required slot count is getFirstCount or
     * getSecondCount.
     */
    private CharCounter cardNumberRules;

    // NFC technologies accepted by the foreground dispatch
    private final String[][] techList = new String[][]{
            new String[]{NfcA.class.getName(),
                    IsoDep.class.getName(),
                    MifareClassic.class.getName(),
                    MifareUltralight.class.getName()
            }
    };
    private CommonMaskedNumber maskedNumberInput;
    private CommonMaskedNumber maskedCodeInput;
    /**
     * Resolved in onAttach and cleared in onDetach; callbacks that fire while detached skip the
     * host.
     */
    private TicketOrderListener tagDialogHost = null;

    private final CompoundButton.OnCheckedChangeListener balanceCheckListener = this::onBalanceChecked;

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checks run in a fixed order and stop at the first failure, highlighting that field:
            // number, then code, then name, and only then are the optional switch and spinner
            // read. For a masked number the filled slots must reach the mask's count, so with a
            // count of 10 a card with 8 filled slots is rejected.
            if (cardNumberRules.getFirstText() == null) {
                if (TextUtils.isEmpty(numberInput.getText())) {
                    numberInput.applyDefaultColors();
                    return;
                }
                // Alias uniqueness is checked case-insensitively against every stored NfcTag, so
                // "ab12" is rejected when "AB12" already exists.
                if (App.getBoxStore().boxFor(NfcTag.class)
                        .query()
                        .equal(NfcTagEntityInfo.aliasProperty, numberInput.getText(), QueryBuilder.StringOrder.CASE_INSENSITIVE)
                        .build().findFirst() != null) {
                    numberInput.applyDefaultColors();
                    showError(getString(R.string.err_saving_tag_duplicate_alias));
                    return;
                }
            } else {
                if (maskedNumberInput.getFilledSlotCount() < cardNumberRules.getFirstCount()) {
                    maskedNumberInput.applyDefaultColors();
                    return;
                }
                if (App.getBoxStore().boxFor(NfcTag.class)
                        .query()
                        .equal(NfcTagEntityInfo.aliasProperty, maskedNumberInput.getText(), QueryBuilder.StringOrder.CASE_INSENSITIVE)
                        .build().findFirst() != null) {
                    maskedNumberInput.applyDefaultColors();
                    showError(getString(R.string.err_saving_tag_duplicate_alias));
                    return;
                }
            }

            // The code is only checked for presence or filled slots; unlike the number and the
            // name it is not compared with stored tags.
            if (cardNumberRules.getSecondText() == null) {
                if (TextUtils.isEmpty(codeInput.getText())) {
                    codeInput.applyDefaultColors();
                    return;
                }

            } else {
                if (maskedCodeInput.getFilledSlotCount() < cardNumberRules.getSecondCount()) {
                    maskedCodeInput.applyDefaultColors();
                    return;
                }
            }


            if (TextUtils.isEmpty(nameInput.getText())) {
                nameInput.applyDefaultColors();
                return;
            }

            // Name uniqueness uses the same case-insensitive match as the alias.
            if (App.getBoxStore().boxFor(NfcTag.class)
                    .query()
                    .equal(NfcTagEntityInfo.nameProperty, nameInput.getText(), QueryBuilder.StringOrder.CASE_INSENSITIVE)
                    .build().findFirst() != null) {
                nameInput.applyDefaultColors();
                showError(getString(R.string.err_saving_tag_duplicate_name));
                return;
            }

            // Both stay null when their control is hidden, so the host receives null for a choice
            // that was not shown; visibility comes from setBlocked and setChecked.
            Boolean isCommon = null;
            String accountName = null;
            if (balanceSwitch.getVisibility() == View.VISIBLE)
                isCommon = balanceSwitch.isChecked();

            if (accountSpinner.getVisibility() == View.VISIBLE) {
                accountName = accountSpinner.getItem().getName();
            }

            // With no host attached nothing is sent, but the dialog is still dismissed.
            if (tagDialogHost != null) {
                NfcTag tag = new NfcTag();
                tag.setName(nameInput.getText());
                tag.setType("transport_card");
                tag.setAlias(cardNumberRules.getFirstText() == null
                        ? numberInput.getText() : maskedNumberInput.getText());
                tag.setCode(cardNumberRules.getSecondText() == null
                        ? codeInput.getText() : maskedCodeInput.getText());
                tagDialogHost.onTagWritten(tag, accountName, isCommon);
            }
            dismiss();
        }
    };
    private final View.OnClickListener scanClickListener = this::openScanner;


    /**
     * Every user toggle is forwarded to the host along with this dialog. setEnabled
     * detaches this listener so programmatic changes are not forwarded.
     */
    private void onBalanceChecked(CompoundButton buttonView,
                                  boolean isChecked) {
        if (tagDialogHost != null)
            tagDialogHost.onOrderFlagged(this, isChecked);

    }

    /**
     * The scanner gets the number mask's slot count and is shown in the child fragment manager, so
     * it is tied to this dialog's lifetime.
     */
    private void openScanner(View view) {
        CameraTagDialog.newInstance(cardNumberRules.getFirstCount()).show(
                getChildFragmentManager(),
                CameraTagDialog.class.getSimpleName());
    }

    /**
     * IME "next" handler for the plain number field: empty input is highlighted, otherwise focus
     * moves on to whichever code field the mask rules made visible.
     */
    private void validateNumber() {
        if (TextUtils.isEmpty(numberInput.getText())) {
            numberInput.applyDefaultColors();
        } else {
            numberInput.clearFocus();
            if (cardNumberRules.getSecondText() == null)
                codeInput.requestInputFocus();
            else maskedCodeInput.requestInputFocus();
        }

    }

    /**
     * For the masked code, focus is dropped and the keyboard hidden only once enough slots are
     * filled; otherwise the field is highlighted.
     */
    private void validateMaskedCode() {
        if (maskedCodeInput.getFilledSlotCount() < cardNumberRules.getSecondCount()) {
            maskedCodeInput.applyDefaultColors();
        } else {
            maskedCodeInput.clearFocus();
            maskedCodeInput.setKeyboardVisible(false);
        }
    }

    private void validateCode() {
        if (TextUtils.isEmpty(codeInput.getText())) {
            codeInput.applyDefaultColors();
        } else {
            codeInput.clearFocus();
            codeInput.setKeyboardVisible(false);
        }
    }

    private void validateName() {
        if (TextUtils.isEmpty(nameInput.getText()))
            nameInput.applyDefaultColors();
        else
            nameInput.setKeyboardVisible(false);
    }

    private void onCancelClicked(View view) {
        dismiss();
    }

    public static AddTagDialog newInstance(String name) {
        AddTagDialog fragment = new AddTagDialog();
        Bundle args = new Bundle();
        args.putString("argName", name);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The null check lets the TagSheetView setters run before onCreateView has found the views;
     * such calls then do nothing.
     */
    private void setVisibleIf(View v, boolean visible) {
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the logo's space, so the header layout does not shift
     * between the two states.
     */
    private void showNfcHeader(boolean showNfc) {
        if (showNfc) {
            headerText.setText(R.string.ac_addtag_header_nfc);
            nfcLogo.setVisibility(View.VISIBLE);
        } else {
            headerText.setText(R.string.ac_addtag_header_non_nfc);
            nfcLogo.setVisibility(View.INVISIBLE);
        }
    }

    private void showError(String text) {
        // -1: short display duration
        MessageBar.create(nameInput, text, -1).show();
    }

    /**
     * Called from onResume. Without an activity, or when the device has no NFC adapter or it is
     * turned off, dispatch is not enabled and the header switches to the non-NFC text; the
     * UnsupportedOperationException is used only to reach that shared fallback.
     */
    private void startNfcDispatch() {
        if (getActivity() == null) {
            showNfcHeader(false);
            return;
        }

        try {
            // The pending intent targets the hosting activity with SINGLE_TOP, so a discovered tag
            // arrives as a new intent to the running activity instead of starting another one.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getActivity(),
                    0,
                    new Intent(getActivity(), getActivity()
                            .getClass())
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    0
            );
            IntentFilter filter = new IntentFilter();
            filter.addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
            filter.addAction(NfcAdapter.ACTION_NDEF_DISCOVERED);
            filter.addAction(NfcAdapter.ACTION_TECH_DISCOVERED);
            NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(getActivity());
            if (mAdapter == null
                    || !mAdapter.isEnabled()) {
                throw new UnsupportedOperationException(getString(R.string.error_no_nfc));
            }
            IntentFilter[] mFilters = new IntentFilter[]{
                    filter
            };
            // Foreground dispatch gives this activity priority for tags matching the filters or
            // the tech list, and must be turned off again in onPause.
            mAdapter.enableForegroundDispatch(getActivity(), pendingIntent, mFilters, techList);
        } catch (UnsupportedOperationException t) {
            ViewUtils.logException(t);
            showNfcHeader(false);
            return;
        }

        try {
            // A failure to load or start the pulse animation is ignored; it does not affect NFC
            // reading.
            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.icon_nfc_pulse);
            nfcLogo.startAnimation(animation);
        } catch (Exception ignored) {
        }

        try {
            showNfcHeader(true);
        } catch (UnsupportedOperationException t) {
            ViewUtils.logException(t);
            showNfcHeader(false);
        }
    }

    /**
     * Called from onPause to release foreground dispatch; the logo's animation and any animator
     * listener are cleared too.
     */
    private void stopNfcDispatch() {
        NfcAdapter mAdapter = NfcAdapter.getDefaultAdapter(getActivity());
        if (mAdapter != null) {
            mAdapter.disableForegroundDispatch(getActivity());
        }
        nfcLogo.clearAnimation();
        nfcLogo.animate().setListener(null);
    }


    @Override
    public void showTag(NfcTag tag) {
        // Only transport cards fill the number, into the plain or masked field per the mask rules;
        // other tag types are ignored silently, and a null tag shows an error.
        if (tag != null) {
            if (tag.isTransportCard()) {
                if (cardNumberRules.getFirstText() == null)
                    numberInput.setText(tag.getAlias());
                else maskedNumberInput.fillMask(tag.getAlias());
            }
        } else {
            showError(getString(R.string.d_addtag_error_bad_discovered));
        }
    }

    @Override
    public void setEnabled(boolean commonByDefault) {
        // Null until onCreateView runs, so an earlier call has no effect.
        if (balanceSwitch != null) {
            balanceSwitch.setOnCheckedChangeListener(null);
            balanceSwitch.setChecked(commonByDefault);
            balanceSwitch.setOnCheckedChangeListener(balanceCheckListener);
        }
    }

    @Override
    public void setBlocked(boolean blocked) {
        // A true value shows the shared-balance switch and its hint, which also makes save pass
        // the switch state.
        setVisibleIf(balanceSwitch, blocked);
        setVisibleIf(balanceHint, blocked);
    }

    @Override
    public void setChecked(boolean checked) {
        // A true value shows the account spinner, so save passes the selected account's name.
        setVisibleIf(accountSpinner, checked);
    }

    @Override
    public void onClear() {
        // The only reaction is a short message bar about the camera permission; no input is
        // cleared.
        showError(getString(R.string.err_camera_permission_required));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is preferred, a parent fragment implementing TicketOrderListener is the
        // fallback, and any other host makes attaching fail at once.
        Object activity = context;
        if (!(activity instanceof TicketOrderListener)) {
            if (getParentFragment() instanceof TicketOrderListener) {
                activity = getParentFragment();
            } else {
                throw new RuntimeException(
                        getClass().getSimpleName() + " can be attached only to "
                                + TicketOrderListener.class.getSimpleName() + " implementation."
                );
            }
        }
        tagDialogHost = (TicketOrderListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);
        if (getArguments() != null) {
            initialName = getArguments().getString("argName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_tag_new, container, false);

        nfcLogo = root.findViewById(R.id.ac_addtag_logo_nfc);
        headerText = root.findViewById(R.id.ac_addtag_txt_header);
        numberInput = root.findViewById(R.id.d_addtag_number);
        codeInput = root.findViewById(R.id.d_addtag_code);
        maskedNumberInput = root.findViewById(R.id.d_addtag_number_masked);
        maskedCodeInput = root.findViewById(R.id.d_addtag_code_masked);
        // Read once per view creation; both fields of each pair exist in the layout, but only the
        // one matching the rules stays visible.
        cardNumberRules = ClientSettings.getInstance().getTransportCardMask();

        if (cardNumberRules.getFirstText() == null) {
            maskedNumberInput.setVisibility(View.GONE);
            numberInput.setEditorAction(EditorInfo.IME_ACTION_NEXT, () -> validateNumber());
        } else {
            numberInput.setVisibility(View.GONE);
            // Only the first character of the configured symbol is passed as the mask character.
            maskedNumberInput.setMask(cardNumberRules.getFirstText(), cardNumberRules.getSymbol().charAt(0));
            maskedNumberInput.setLabel(R.string.d_addtag_number);
            // Same flow as validateNumber, but completeness is judged by filled slots against the
            // first count.
            maskedNumberInput.setEditorAction(EditorInfo.IME_ACTION_NEXT, () -> {
                if (maskedNumberInput.getFilledSlotCount() < cardNumberRules.getFirstCount()) {
                    maskedNumberInput.applyDefaultColors();
                } else {
                    maskedNumberInput.clearFocus();
                    if (cardNumberRules.getSecondText() == null)
                        codeInput.requestInputFocus();
                    else maskedCodeInput.requestInputFocus();
                }
            });
        }

        if (cardNumberRules.getSecondText() == null) {
            maskedCodeInput.setVisibility(View.GONE);
            codeInput.setEditorAction(EditorInfo.IME_ACTION_NEXT, () -> validateCode());
        } else {
            codeInput.setVisibility(View.GONE);
            maskedCodeInput.setMask(cardNumberRules.getSecondText(), cardNumberRules.getSymbol().charAt(0));
            maskedCodeInput.setLabel(R.string.d_addtag_code);
            maskedCodeInput.setEditorAction(EditorInfo.IME_ACTION_NEXT, () -> validateMaskedCode());
        }

        balanceSwitch = root.findViewById(R.id.d_addtag_balance_common);
        // Registered here so that user toggles reach the host through onOrderFlagged.
        balanceSwitch.setOnCheckedChangeListener(balanceCheckListener);
        balanceHint = root.findViewById(R.id.d_addtag_balance_common_hint);
        accountSpinner = root.findViewById(R.id.ac_addtag_account);
        accountSpinner.setLabel(R.string.ac_addtag_label_accounts);
        // Every stored account, sorted by name, is offered; save reads the selected item's name.
        accountSpinner.setValues(App.getBoxStore()
                .boxFor(Account.class)
                .query()
                .order(AccountInfo.nameProperty)
                .build()
                .find());
        nameInput = root.findViewById(R.id.ac_addtag_tag_name);
        nameInput.setText(initialName);
        nameInput.setEditorAction(EditorInfo.IME_ACTION_DONE, () -> validateName());
        CommonButtonLight saveButton = root.findViewById(R.id.ac_addtag_btn_save);
        saveButton.setOnClickListener(saveClickListener);
        CommonButtonLightAccent cancelButton = root.findViewById(R.id.ac_addtag_btn_cancel);
        cancelButton.setOnClickListener(this::onCancelClicked);

        // The scan button is only touched when QR scanning is allowed: then it is shown, tinted
        // with the accent colour and wired to the scanner.
        boolean qrScan = ClientSettings.getInstance().isTagQrScanAllowed();
        if (qrScan) {
            ImageButton scanButton = root.findViewById(R.id.d_tag_new_scan);
            scanButton.setVisibility(View.VISIBLE);
            scanButton.setColorFilter(ClientSettings.getInstance().getAccentColor());
            scanButton.setOnClickListener(scanClickListener);
        }
        // The NFC header is set in advance; startNfcDispatch in onResume switches it to the
        // non-NFC text when dispatch cannot start.
        headerText.setText(R.string.ac_addtag_header_nfc);
        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        tagDialogHost = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dispatch follows the resume and pause cycle because Android allows foreground dispatch
        // only while the activity is in the foreground.
        stopNfcDispatch();
    }

    @Override
    public void onResume() {
        super.onResume();
        startNfcDispatch();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registering here, after onCreateView, means the switch, hint and spinner already exist
        // if the host configures them in response.
        if (tagDialogHost != null) {
            tagDialogHost.onOrderSeated(this);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onText(String text) {
        ViewUtils.logDebug("SCANNED RAW VALUE: " + text);
        // Scanned text is normalized before use; a positive first count sends it into the masked
        // number field, otherwise it replaces the plain number text.
        if (cardNumberRules.getFirstCount() > 0) {
            maskedNumberInput.fillMask(ViewUtils.normalizeScannedValue(text));
        } else {
            numberInput.setText(ViewUtils.normalizeScannedValue(text));
        }

    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
