/*
 * Dialog that creates a new account or edits an existing one passed in through the arguments
 * bundle, letting the user set its name, spending limit and whether it is current. The host is
 * resolved in onAttach as the activity or, failing that, the parent fragment. It is asked whether
 * the name clashes with another account, receives the saved account, and is told to refresh when
 * the dialog closes. Validation writes the field values onto the same account object that is then
 * handed to the host.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.di.AccountListener;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.SwitchAccent;
import com.garratro.billet.commonlib.data.dto.Account;
import com.garratro.billet.commonlib.data.dto.AccountLimit;
import com.garratro.billet.commonlib.data.dto.AccountLimitInfo;

public class AddAccountDialog extends AppCompatDialogFragment {

    private CommonText nameInput;
    private SwitchAccent currentSwitch;
    private AccountListener host;
    private CommonText limitInput;
    /**
     * Built in onCreate from the arguments; an id of 0 marks a new account, which switches the
     * header text, the button text and the click listener in onCreateView.
     */
    private Account account = null;

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!validateAndSave())
                return;
            host.onAccountSelected(account);
            dismiss();
        }
    };

    private final View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!validateAndSave())
                return;
            host.onAccountSelected(account);
            dismiss();
        }
    };

    /**
     * Returns false and keeps the dialog open when the name is empty, the limit does not parse or
     * is negative, or the host reports the name as taken; only on true has the account received
     * the new name, limit, valid flag and current state. An empty limit field means a limit of 0;
     * text such as "250.5" gives 250.5, while "-10" goes down the same failure path as unparsable
     * text.
     */
    private boolean validateAndSave() {
        if ("".equals(nameInput.getText())) {
            nameInput.clearFocus();
            nameInput.applyDefaultColors();
            return false;
        }
        if (!TextUtils.isEmpty(limitInput.getText())) {
            try {
                account.limit = Double.parseDouble(limitInput.getText());
                if (account.limit < 0)
                    throw new NumberFormatException("Negative limit");
            } catch (NumberFormatException e) {
                limitInput.clearFocus();
                limitInput.applyDefaultColors();
                return false;
            }
        } else {
            account.limit = 0d;
        }

        account.setName(nameInput.getText());
        account.setValid(true);
        account.setCurrent(currentSwitch.isChecked());

        // The host is given the account id along with the name; a false answer means no clash and
        // the save goes ahead.
        if (!host.onAccountNamed(account.getName(), account.getId()))
            return true;
        // the name is already used by another account
        nameInput.clearFocus();
        nameInput.applyDefaultColors();
        return false;
    }

    public static AddAccountDialog newInstance(Account account) {
        Bundle args = new Bundle();
        args.putParcelable("argAccount", account);
        AddAccountDialog sheet = new AddAccountDialog();
        sheet.setArguments(args);
        return sheet;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity is preferred as host; a parent fragment is used only when the activity does
        // not implement AccountListener, and attaching anywhere else fails at once.
        Object activity = context;
        if (!(activity instanceof AccountListener)) {
            if (getParentFragment() instanceof AccountListener) {
                activity = getParentFragment();
            } else {
                throw new RuntimeException(getClass().getSimpleName()
                        + " can be attached only to " + AccountListener.class.getSimpleName()
                        + " implementation.");
            }
        }
        host = (AccountListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);

        if (getArguments() != null) {
            // A missing parcel is replaced by a fresh account marked valid.
            account = getArguments().getParcelable("argAccount");
            if (account == null) {
                account = new Account();
                account.setValid(true);

            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_account, null);
        TextView header = root.findViewById(R.id.ac_addaccount_header);
        header.setText(account.getId() == 0
                ? R.string.ac_addaccount_header_add
                : R.string.ac_addaccount_header_edit);
        nameInput = root.findViewById(R.id.ac_addaccount_name);
        nameInput.setText(account.getName());
        nameInput.setEditorAction(EditorInfo.IME_ACTION_DONE, () -> {
            if (TextUtils.isEmpty(nameInput.getText())) {
                nameInput.applyDefaultColors();
            } else {
                nameInput.setKeyboardVisible(false);
            }

        });
        currentSwitch = root.findViewById(R.id.ac_addaccount_current);
        currentSwitch.setChecked(account.isCurrent());

        limitInput = root.findViewById(R.id.d_account_limit);

        // Only an account with a positive id can have a stored limit; the first AccountLimit row
        // for that id is shown, cast to long so a stored 99.9 appears as 99.
        if (account != null && account.getId() > 0) {
            AccountLimit info = App.getBoxStore().boxFor(AccountLimit.class)
                    .query()
                    .equal(AccountLimitInfo.accountIdProperty, account.getId())
                    .build()
                    .findFirst();
            if (info != null) {
                limitInput.setText("" + (long)info.limit);
            }
        }

        CommonButtonLight confirmButton = root.findViewById(R.id.ac_addaccount_add);
        confirmButton.setOnClickListener(account.getId() == 0
                ? saveClickListener
                : confirmClickListener
        );
        confirmButton.setText(getString(account.getId() == 0
                ? R.string.btn_add
                : R.string.btn_save
        ));

        CommonButtonLightAccent cancelButton = root.findViewById(R.id.ac_addaccount_cancel);
        cancelButton.setOnClickListener(view -> dismiss());

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that onDismiss does not call back into a host that is no longer attached.
        host = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (host != null)
            host.onRefresh();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
