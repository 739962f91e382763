/*
 * Edits a train passenger's details in a dialog and saves them to the server, either adding a new
 * person or updating an existing one. The person arrives in the arguments bundle, and the form is
 * filled shortly after the view is created. The chosen birthday is kept as a Date in the birthday
 * field's tag and changed through a date picker. Saving checks the required fields, writes the
 * form back into the same person object and calls addPerson or updatePerson. On success the
 * person, carrying its server id, goes to the ProfileListener, which must be the host activity or
 * the parent fragment.
 */
package com.garratro.billet.clientv2;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialogFragment;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonSpinner;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.ExpandableTextView;
import com.garratro.billet.commonlib.data.dto.AuditEvent;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.network2.ApiException;
import com.garratro.billet.commonlib.utils.DateFormatUtils;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProfileDialog extends AppCompatDialogFragment {

    /**
     * Edited in place by onSaveClicked; the listener receives this same object, with only its id
     * taken from the server reply.
     */
    private TrainPerson person;

    private CommonText firstNameInput;
    private CommonText middleNameInput;
    private CommonText lastNameInput;
    private CommonSpinner genderSpinner;
    private CommonText docNumberInput;
    private CommonText emailInput;
    private CommonText birthdayInput;

    private CommonButtonLightAccent cancelButton;
    private CommonButtonLight saveButton;

    private ExpandableTextView errorMessage;
    private ProfileListener listener;

    /**
     * Kept as fields so the same listener instances are attached in fillForm.
     */
    private final View.OnClickListener cancelClickListener = this::onCancelClicked;
    private final View.OnClickListener saveClickListener = this::onSaveClicked;
    private final View.OnClickListener birthdayClickListener = this::onBirthdayClicked;
    /**
     * Opens the date picker at the Date stored in the birthday field's tag, which fillForm sets to
     * today when there is no parsable birthday.
     */
    private void onBirthdayClicked(View v) {
        DatePickerDialog.OnDateSetListener onDateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
            ProfileDialog.this.onDateSet(view, year, monthOfYear, dayOfMonth);
        };
        if (requireActivity() != null) {
            ViewUtils.showDatePicker(requireActivity(), (Date) birthdayInput.getTag(), onDateSetListener);
        }
    }

    /**
     * Passes the person through the arguments bundle so it is restored when the fragment is
     * recreated.
     */
    public static ProfileDialog newInstance(TrainPerson person) {
        ProfileDialog dialog = new ProfileDialog();
        Bundle args = new Bundle();
        args.putParcelable("arg_person", person);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Runs after a delay, so it returns early if the fragment has lost its context or view by
     * then. The gender list starts with an empty entry, which stands for no gender.
     */
    private void fillForm() {
        if (getContext() == null || getView() == null) {
            return;
        }
        List<String> genders = new ArrayList<>();
        genders.add("");
        genders.add(getString(R.string.gender_male));
        genders.add(getString(R.string.gender_female));
        this.genderSpinner.setValues(genders);
        firstNameInput.setText(person.firstName);
        middleNameInput.setText(person.patronymicName);
        lastNameInput.setText(person.lastName);
        // Selects the entry matching the person's gender without notifying the selection listener,
        // and falls back to the empty entry.
        genderSpinner.selectValueSilently(person.isMale() ? getString(R.string.gender_male) : (person.isFemale() ? getString(R.string.gender_female) : ""));
        docNumberInput.setText(person.getDocNumber());
        emailInput.setText(person.email);

        // Defaults the tag to today so the picker always has a start date; a birthday that fails
        // to parse is logged, and the text stays empty.
        birthdayInput.setTag(new Date());
        if (!TextUtils.isEmpty(person.birthday)) {
            try {
                Date date = DateFormatUtils.parseServerDate(person.birthday);
                birthdayInput.setText(DateFormatUtils.formatDisplayDate(date));
                birthdayInput.setTag(date);
            } catch (ParseException e) {
                AuditEvent.logException(e);
                ViewUtils.logException(e);
            }
        }
        (getView().findViewById(R.id.d_profile_btn_birthday)).setOnClickListener(birthdayClickListener);
        birthdayInput.setOnClickListener(birthdayClickListener);
        cancelButton.setOnClickListener(cancelClickListener);
        saveButton.setOnClickListener(saveClickListener);
    }

    /**
     * The month from DatePicker is zero-based, matching Calendar.MONTH, so it is set unchanged;
     * the date is normalised through ViewUtils.normalizeDate before it is stored and shown.
     */
    private void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar monthCalendar = Calendar.getInstance();
        monthCalendar.set(Calendar.YEAR, year);
        monthCalendar.set(Calendar.MONTH, month);
        monthCalendar.set(Calendar.DAY_OF_MONTH, day);
        Date birthday = ViewUtils.normalizeDate(monthCalendar.getTime(), true);
        birthdayInput.setTag(birthday);
        birthdayInput.setText(DateFormatUtils.formatDisplayDate(birthday));
    }

    /**
     * Checks first name, last name, gender and document number in that order, and only the first
     * missing one is reported; the gender spinner shows the error but is not focused or marked.
     */
    private void onSaveClicked(View btn) {
        if (getContext() == null || listener == null) {
            return;
        }

        int error = 0;
        if (TextUtils.isEmpty(firstNameInput.getText())) {
            firstNameInput.requestInputFocus();
            firstNameInput.markInvalid();
            error = R.string.err_enter_first_name;
        } else if (TextUtils.isEmpty(lastNameInput.getText())) {
            lastNameInput.requestInputFocus();
            lastNameInput.markInvalid();
            error = R.string.err_enter_last_name;
        } else if (TextUtils.isEmpty(genderSpinner.getText())) {
            error = R.string.err_select_gender;
        } else if (TextUtils.isEmpty(docNumberInput.getText())) {
            docNumberInput.requestInputFocus();
            docNumberInput.markInvalid();
            error = R.string.err_enter_passport_number;
        }

        if (error != 0) {
            showError(error);
        } else {
            person.firstName = firstNameInput.getText();
            person.patronymicName = middleNameInput.getText();
            person.lastName = lastNameInput.getText();

            // Maps gender by comparing the selected text with the same localized strings used to
            // fill the spinner.
            if (genderSpinner.getText().equals(getString(R.string.gender_male))) {
                person.setMale();
            } else if (genderSpinner.getText().equals(getString(R.string.gender_female))) {
                person.setFemale();
            } else {
                person.setNoGender();
            }

            person.setDocNumber(docNumberInput.getText());

            person.email = emailInput.getText();

            // The birthday is written only when the field shows a date, so otherwise the person's
            // existing birthday value is kept.
            if (!TextUtils.isEmpty(birthdayInput.getText())) {
                person.birthday = DateFormatUtils.formatServerDate((Date) birthdayInput.getTag());
            }

            // An id of "0", or one cleared by an earlier attempt, marks a person that has not been
            // stored yet
            final boolean isNewPerson = TextUtils.isEmpty(person.id) || "0".equals(person.id);
            // Clears the ids before adding so the server assigns them; this needs personDatas to
            // hold at least one entry.
            if (isNewPerson) {
                person.id = null;
                person.personDatas.get(0).personId = null;
                person.personDatas.get(0).id = null;
            }
            // Captures isNewPerson so the result handler can tell the listener which call was
            // made.
            ApiClient.ResultListener<TrainPerson> responseListener = (response, e) -> {
                onSaveResult(isNewPerson, response, e);
            };

            // Shows progress on the save button; onSaveResult re-enables it.
            saveButton.showProgress();
            if (isNewPerson) {
                ApiClient.getInstance().addPerson(person, responseListener);
            } else {
                ApiClient.getInstance().updatePerson(person, responseListener);
            }
        }
    }

    private void onCancelClicked(View btn) {
        dismiss();
    }

    /**
     * Ignores the reply once the fragment is detached; on success it copies only the returned id
     * onto the edited person before notifying and dismissing.
     */
    private void onSaveResult(boolean isNewPerson, TrainPerson person, ApiException exception) {
        if (null == getContext()) {
            return;
        }

        saveButton.setEnabled(true);

        if (exception != null || person == null) {
            showError(R.string.err_network);
        } else {
            this.person.id = person.id;
            listener.onPersonSaved(this.person, isNewPerson);
            dismiss();
        }
    }

    /**
     * Does nothing before onCreateView has found the error view.
     */
    public void showError(int resId) {
        if (errorMessage != null) {
            errorMessage.setString(resId);
        }
    }

    /**
     * Throws unless the activity or the parent fragment implements ProfileListener; the activity
     * is checked first.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof ProfileListener) {
            listener = (ProfileListener) context;
        } else if (getParentFragment() instanceof ProfileListener) {
            listener = (ProfileListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to "
                    + ProfileListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            person = getArguments().getParcelable("arg_person");
        }
    }

    /**
     * Only finds the views; the form is filled 100 ms later from the view's message queue by
     * fillForm.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_profile, container, false);
        TextView title = view.findViewById(R.id.d_profile_title);
        title.setText(R.string.d_profile_title_other);

        errorMessage = view.findViewById(R.id.f_common_msg_error);

        firstNameInput = view.findViewById(R.id.d_profile_name_first);
        middleNameInput = view.findViewById(R.id.d_profile_name_middle);
        lastNameInput = view.findViewById(R.id.d_profile_name_last);
        genderSpinner = view.findViewById(R.id.d_profile_personal_gender);
        docNumberInput = view.findViewById(R.id.d_profile_personal_id_number);
        emailInput = view.findViewById(R.id.d_profile_contact_email);

        birthdayInput = view.findViewById(R.id.d_profile_contact_birth);

        cancelButton = view.findViewById(R.id.d_profile_btn_cancel);
        saveButton = view.findViewById(R.id.d_profile_btn_save);

        view.postDelayed(this::fillForm, 100);
        return view;
    }

    /**
     * Clearing the listener makes onSaveClicked return without saving if it is reached after
     * detachment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * isNew is true when the person was added rather than updated.
     */
    public interface ProfileListener {
        void onPersonSaved(TrainPerson person, boolean isNew);
    }
}
