/*
 * Lets the user rename a stored NFC tag. The tag comes in through the arguments, its name prefills
 * the input, and Save rejects an empty name or one that another stored tag already uses, compared
 * case-insensitively. On success the tag object's name is changed and the tag is passed to the
 * attached NfcTagReadListener before the dialog closes; this class writes nothing to the box
 * itself.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.di.NfcTagReadListener;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.MessageBar;
import com.garratro.billet.commonlib.data.dto.NfcTag;

import io.objectbox.query.QueryBuilder;
import com.garratro.billet.commonlib.data.dto.NfcTagEntityInfo;

public class EditCardDialog extends DialogFragment {

    private static final String ARG_CARD = "argCard";

    private CommonText nameInput;

    private NfcTagReadListener listener = null;

    /**
     * Unpacked from the arguments in onCreate; onCreateView and Save read it without a null check,
     * so the dialog must be created through newInstance.
     */
    private NfcTag cardTag;

    public static EditCardDialog newInstance(NfcTag card) {
        EditCardDialog dialog = new EditCardDialog();

        Bundle args = new Bundle();
        args.putParcelable(ARG_CARD, card);
        dialog.setArguments(args);

        return dialog;
    }

    private void showError(String errMsg) {
        MessageBar.create(nameInput, errMsg, -1).show();
    }

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An empty name only marks the input and keeps the dialog open.
            if (TextUtils.isEmpty(nameInput.getText())){
                nameInput.markInvalid();
                return;
            }

            // Another tag with the same name (and a different id) already exists
            NfcTag nameCard = App.getBoxStore().boxFor(NfcTag.class).query()
                    .equal(NfcTagEntityInfo.nameProperty, nameInput.getText(), QueryBuilder.StringOrder.CASE_INSENSITIVE)
                    .notEqual(NfcTagEntityInfo.idProperty, cardTag.getId())
                    .build()
                    .findFirst();

            if (nameCard != null){
                nameInput.markInvalid();
                showError(EditCardDialog.this.getString(R.string.err_saving_tag_duplicate_name));
                return;
            }

            // Only the in-memory cardTag is changed here.
            cardTag.setName(nameInput.getText());

            // With no listener the new name is kept only in this dialog's copy of the tag.
            if (listener != null){
                listener.onNfcTagRead(cardTag);
            }

            dismiss();
        }
    };

    //region Dialog lifecycle

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        final Object source;

        // The host activity is preferred over the parent fragment; if neither implements
        // NfcTagReadListener, attaching fails at once.
        if (context instanceof NfcTagReadListener) {
            source = context;
        } else if (getParentFragment() instanceof NfcTagReadListener) {
            source = getParentFragment();
        } else {
            throw new RuntimeException(EditCardDialog.this.getClass().getSimpleName()
                    + " can be attached only to "
                    + NfcTagReadListener.class.getSimpleName()
                    + " implementation.");
        }

        listener = (NfcTagReadListener) source;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.MainDialog);

        if (getArguments() != null){
            // The tag is read from the arguments each time onCreate runs, so its name is rebuilt
            // from them if the dialog is recreated.
            cardTag = getArguments().getParcelable(ARG_CARD);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_card_edit, container, false);

        nameInput = view.findViewById(R.id.d_editcard_name);
        // Prefills the current name so Save with no edit keeps it.
        nameInput.setText(cardTag.getName());
        // On Done an empty name is marked invalid and the keyboard stays up; otherwise the
        // keyboard is hidden.
        nameInput.setOnImeAction(EditorInfo.IME_ACTION_DONE, () -> {
            if (TextUtils.isEmpty(nameInput.getText())){
                nameInput.markInvalid();
                return;
            }
            nameInput.setKeyboardVisible(false);
        });

        CommonButtonLight buttonSave = view.findViewById(R.id.d_editcard_btn_save);
        buttonSave.setOnClickListener(saveClickListener);

        CommonButtonLightAccent buttonCancel = view.findViewById(R.id.d_editcard_btn_cancel);
        buttonCancel.setOnClickListener(view1 -> dismiss());

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // nameInput is null when no view was created; otherwise focus goes to it after view state
        // is restored.
        if (nameInput != null) {
            nameInput.requestInputFocus();
        }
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
    public void onDetach() {
        super.onDetach();

        // Cleared so Save after detaching skips the callback through the null check.
        listener = null;
    }

    //endregion
}
