/*
 * Dialog that renames an NfcTag taken from its arguments and lets the user set a shared balance
 * and an account, then reports the result to a host TicketActionListener. The host is found in
 * onAttach and cleared in onDetach. Once the view exists, onViewCreated calls onOrderUntagged with
 * this dialog. The AccountActions methods then let a caller pick the account, set the switch, and
 * show or hide the switch and the spinner. Save requires a non-empty name that is unique among
 * other tags. It passes the switch and account values only for controls that are visible, and null
 * otherwise.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.control.SpinnerAccount;
import com.garratro.billet.clientv2.di.AccountActions;
import com.garratro.billet.clientv2.di.TicketActionListener;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountInfo;
import com.garratro.billet.commonlib.data.dto.NfcTag;

import io.objectbox.query.QueryBuilder;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;

public class TagEditDialog
        extends DialogFragment
        implements AccountActions {

    private static final String ARG_TAG = "argTag";
    private TextView balanceHint;
    private SpinnerAccount accountSpinner;
    private TicketActionListener presenter = null;
    private NfcTag tag;
    private SwitchAccent balanceSwitch;
    /**
     * Kept as one instance so that setEnabledState can detach it and attach it again.
     */
    private CompoundButton.OnCheckedChangeListener checkedListener =
            (buttonView, isChecked) -> onBalanceToggled(buttonView, isChecked);
    private CommonText tagNameInput;
    /**
     * Validates the name, writes it into the tag, gathers the optional values, reports to the
     * presenter if one is attached, and always dismisses once the name passes.
     */
    private final View.OnClickListener saveListener =
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (TextUtils.isEmpty(tagNameInput.getText())) {
                        tagNameInput.applyDefaultColors();
                        return;
                    }
                    // Excluding the tag's own id lets the user keep the current name without it
                    // counting as a duplicate.
                    if (App.getBoxStore().boxFor(NfcTag.class)
                            .query()
                            .equal(NfcTagEntityInfo.nameProperty, tagNameInput.getText(), QueryBuilder.StringOrder.CASE_INSENSITIVE)
                            .notEqual(NfcTagEntityInfo.idProperty, tag.getId())
                            .build()
                            .findFirst() != null) {
                        tagNameInput.applyDefaultColors();
                        showError(getString(R.string.err_saving_tag_duplicate_name));
                        return;
                    }
                    tag.setName(tagNameInput.getText());
                    // A null value means the matching control was hidden. The Boolean is boxed so
                    // that hidden is distinct from false.
                    String accountName = null;
                    Boolean isSharedBalance = null;
                    if (balanceSwitch.getVisibility() == View.VISIBLE) {
                        isSharedBalance = balanceSwitch.isChecked();
                    }
                    if (accountSpinner.getVisibility() == View.VISIBLE) {
                        accountName = accountSpinner.getItem().getName();
                    }
                    if (presenter != null) {
                        presenter.onTagPaired(tag, accountName, isSharedBalance);
                    }
                    dismiss();
                }
            };

    /**
     * The tag is parcelled into the arguments so that onCreate can restore it.
     */
    public static TagEditDialog newInstance(NfcTag tag) {
        TagEditDialog dialog = new TagEditDialog();

        Bundle args = new Bundle();
        args.putParcelable(ARG_TAG, tag);

        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Tolerates a null view. Hidden views use GONE, so they take no layout space.
     */
    private void setViewVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The message bar is anchored to the name input.
     */
    private void showError(String message) {
        MessageBar message1 = MessageBar.create(tagNameInput, message, -1);
        message1.show();
    }

    // Сообщает презентеру о переключении общего баланса
    private void onBalanceToggled(CompoundButton buttonView, boolean isChecked) {
        // Fires for user toggles only, because setEnabledState removes this listener while it sets
        // the switch.
        if (presenter != null) {
            presenter.onOrderTagged(this, tag, isChecked);
        }
    }

    @Override
    public void showAccount(Account account) {
        // Does nothing before the view exists or for a null account.
        if (accountSpinner != null && account != null) {
            accountSpinner.selectItem(account);
        }
    }

    @Override
    public void setEnabledState(boolean enabled) {
        // Removing the listener around setChecked keeps a programmatic change from calling
        // onOrderTagged.
        if (balanceSwitch != null) {
            balanceSwitch.setOnCheckedChangeListener(null);
            balanceSwitch.setChecked(enabled);
            balanceSwitch.setOnCheckedChangeListener(checkedListener);
        }
    }

    @Override
    public void setVisibleState(boolean visible) {
        // The switch and its hint are always shown or hidden together.
        setViewVisible(balanceSwitch, visible);
        setViewVisible(balanceHint, visible);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Host lookup follows the same order as elsewhere: activity, then parent fragment,
        // otherwise a RuntimeException.
        if (context instanceof TicketActionListener) {
            presenter = (TicketActionListener) context;
        } else if (getParentFragment() instanceof TicketActionListener) {
            presenter = (TicketActionListener) getParentFragment();
        } else {
            throw new RuntimeException(
                    getClass().getSimpleName()
                            + " can be attached only to "
                            + TicketActionListener.class.getSimpleName()
                            + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog has no title and uses the MainDialog style. It must be created through
        // newInstance, because onCreateView reads the tag's name.
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);

        if (getArguments() != null) {
            tag = getArguments().getParcelable(ARG_TAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_tag_edit, container, false);

        balanceSwitch = (SwitchAccent) v.findViewById(R.id.d_edittag_balance_common);
        balanceSwitch.setOnCheckedChangeListener(checkedListener);
        balanceHint = (TextView) v.findViewById(R.id.d_edittag_balance_common_hint);
        accountSpinner = (SpinnerAccount) v.findViewById(R.id.d_edittag_account);

        accountSpinner.setLabel(R.string.d_edittag_label_accounts);
        // All accounts in the store, sorted by name.
        accountSpinner.setValues(
                App.getBoxStore().boxFor(Account.class).query().order(AccountInfo.nameProperty).build().find());
        tagNameInput = (CommonText) v.findViewById(R.id.ac_addtag_tag_name);
        tagNameInput.setText(tag.getName());
        // The IME action hides the keyboard only when the name is non-empty.
        tagNameInput.setImeActionListener(
                6,
                () -> {
                    if (TextUtils.isEmpty(tagNameInput.getText())) {
                        tagNameInput.applyDefaultColors();
                        return;
                    }
                    tagNameInput.setKeyboardVisible(false);
                });

        CommonButtonLight saveButton = (CommonButtonLight) v.findViewById(R.id.ac_addtag_btn_save);
        saveButton.setOnClickListener(saveListener);
        CommonButtonLightAccent cancelButton =
                (CommonButtonLightAccent) v.findViewById(R.id.ac_addtag_btn_cancel);

        // Cancel dismisses without notifying the presenter.
        cancelButton.setOnClickListener((view) -> dismiss());
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, save and toggle callbacks skip the presenter.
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

        // The presenter is told only after the views exist, so the AccountActions calls it may
        // make find non-null views.
        if (presenter != null) {
            presenter.onOrderUntagged(this, tag);
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (tagNameInput != null) {
            // Focus starts on the name field.
            tagNameInput.requestInputFocus();
        }
    }

    @Override
    public void setSelectedState(boolean selected) {
        // The account spinner is visible only when selected, and save reads the account only while
        // the spinner is visible.
        setViewVisible(accountSpinner, selected);
    }

    @Override
    public String toString() {
        // Returns the simple class name.
        return getClass().getSimpleName();
    }
}
