/*
 * Edits the locally stored UserProfile and saves it to the server. onCreate loads the first stored
 * profile, or a blank one, and onCreateView builds the views with rounded header and footer
 * shapes, then schedules populateFields 100 ms later to fill the fields and attach the button
 * listeners. Save checks both names, copies the field values into the profile and calls
 * ApiClient.updateProfile. On success the local store is replaced with this profile, the host's
 * UserProfileListener is told, and the dialog closes.
 */
package com.garratro.billet.clientv2;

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

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.control.CommonButtonLight;
import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.control.CommonText;
import com.garratro.billet.commonlib.control.ExpandableTextView;
import com.garratro.billet.commonlib.control.SpinnerString;
import com.garratro.billet.commonlib.data.dto.UserProfile;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.network2.ApiException;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The host, either the activity or the parent fragment, must implement UserProfileListener, or
 * attaching throws.
 */
public class UserProfileDialog extends AppCompatDialogFragment {
    public interface UserProfileListener {
        void onProfileSaved(UserProfile profile);
    }

    private CommonText firstNameField;
    private CommonText lastNameField;
    private SpinnerString genderSpinner;
    private CommonText emailField;

    private ExpandableTextView errorView;

    private CommonButtonLight saveButton;
    private CommonButtonLightAccent cancelButton;

    /**
     * Edited in place; the same instance is stored and passed to the listener on success.
     */
    private UserProfile profile;
    private UserProfileListener listener;

    /**
     * Runs 100 ms after onCreateView and returns early if the fragment is detached or its view is
     * gone, since it reads views set there.
     */
    private void populateFields() {
        if (getContext() == null) {
            return;
        }
        if (getView() == null) {
            return;
        }
        List<String> genders = new ArrayList<>();
        // The empty first entry stands for no gender; a profile that is neither male nor female
        // selects it.
        genders.add("");
        genders.add(getString(R.string.gender_male));
        genders.add(getString(R.string.gender_female));
        genderSpinner.setValues(genders);
        String gender = "";
        if (profile.isMale()) {
            gender = getString(R.string.gender_male);
        } else if (profile.isFemale()) {
            gender = getString(R.string.gender_female);
        }
        genderSpinner.selectItem(gender);
        firstNameField.setText(profile.firstName);
        lastNameField.setText(profile.lastName);
        emailField.setText(profile.email);

        // The buttons get their listeners only here, so clicks made before population do nothing.
        cancelButton.setOnClickListener(cancelClickListener);
        saveButton.setOnClickListener(saveClickListener);
    }

    private final View.OnClickListener cancelClickListener = this::onCancelClicked;

    /**
     * Only the first and last names must be non-empty, and they are checked in that order; the
     * first failure focuses its field, shows the error and stops. The email is not checked.
     */
    private final View.OnClickListener saveClickListener = v -> {
        if (getContext() == null) {
            return;
        }
        if (listener == null) {
            return;
        }
        String firstName = firstNameField.getText();
        if (TextUtils.isEmpty(firstName)) {
            firstNameField.focusField();
            firstNameField.showErrorState();
            showError(R.string.err_enter_first_name);
            return;
        }
        String lastName = lastNameField.getText();
        if (TextUtils.isEmpty(lastName)) {
            lastNameField.focusField();
            lastNameField.showErrorState();
            showError(R.string.err_enter_last_name);
            return;
        }

        // The profile is changed before the server answers; on failure the in-memory object keeps
        // the edits, but the store does not.
        profile.firstName = firstNameField.getText();
        profile.lastName = lastNameField.getText();
        // Gender is mapped by comparing the spinner text with the localized labels; the empty
        // entry maps to setNoGender.
        if (genderSpinner.getItem().equals(getString(R.string.gender_male))) {
            profile.setMale();
        } else if (genderSpinner.getItem().equals(getString(R.string.gender_female))) {
            profile.setFemale();
        } else {
            profile.setNoGender();
        }
        profile.email = emailField.getText();

        ApiClient.ResultListener<Void> listener = this::onSaveResponse;

        // Progress stays shown until onSaveResponse re-enables the button.
        saveButton.showProgress();
        ApiClient.getInstance().updateProfile(profile, listener);
    };

    private void onCancelClicked(View view) {
        dismiss();
    }

    public void showError(int messageId) {
        if (errorView != null) {
            errorView.setString(messageId);
        }
    }

    /**
     * Returns the first UserProfile record in the box, or null when the box is empty.
     */
    public static UserProfile loadProfile() {
        return App.getBoxStore().boxFor(UserProfile.class).query().build().findFirst();
    }

    /**
     * Any error shows the generic network message and keeps the dialog open for a retry.
     */
    private void onSaveResponse(Void response, ApiException error) {
        if (getContext() == null) {
            return;
        }
        saveButton.setEnabled(true);

        if (error != null) {
            showError(R.string.err_network);
            return;
        }
        // Everything is removed before the put, so the box holds only this profile afterwards.
        App.getBoxStore().boxFor(UserProfile.class).removeAll();
        App.getBoxStore().boxFor(UserProfile.class).put(profile);
        listener.onProfileSaved(profile);
        dismiss();
    }

    /**
     * The arguments Bundle is empty; the profile comes from the local store in onCreate.
     */
    public static UserProfileDialog newInstance() {

        Bundle args = new Bundle();

        UserProfileDialog fragment = new UserProfileDialog();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof UserProfileListener) {
            listener = (UserProfileListener) context;
        } else if (getParentFragment() instanceof UserProfileListener) {
            listener = (UserProfileListener) getParentFragment();
        } else {
            final String message = getClass().getSimpleName()
                    + " can be attached only to " + UserProfileListener.class.getSimpleName() + " implementation.";
            throw new RuntimeException(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.MainDialog);

        getArguments();
        // A missing stored profile gives a blank UserProfile, so populateFields and save always
        // have an object to work on.
        profile = loadProfile();
        if (profile == null) {
            profile = new UserProfile();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A 16 dp radius rounds the header's two top corners and the button container's two bottom
        // corners; setCornerRadii takes x,y pairs in the order top-left, top-right, bottom-right,
        // bottom-left.
        int cornerRadius = ViewUtils.dpToPx(App.getContext(), 16);
        View view = inflater.inflate(R.layout.dialog_user_profile, container, false);
        TextView titleView = view.findViewById(R.id.d_user_profile_title);
        GradientDrawable headerShape = new GradientDrawable();
        headerShape.setShape(GradientDrawable.RECTANGLE);
        // The header colour comes from ClientSettings' primary dark color.
        int color = ClientSettings.getInstance().getPrimaryDarkColor();
        headerShape.setColor(color);

        headerShape.setCornerRadii(new float[]{
                cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                0, 0, 0, 0
        });
        titleView.setBackground(headerShape);

        errorView = view.findViewById(R.id.f_common_msg_error);
        firstNameField = view.findViewById(R.id.d_user_profile_name_first);
        lastNameField = view.findViewById(R.id.d_user_profile_name_last);

        genderSpinner = view.findViewById(R.id.d_user_profile_personal_gender);

        emailField = view.findViewById(R.id.d_user_profile_contact_email);
        cancelButton = view.findViewById(R.id.d_user_profile_btn_cancel);
        saveButton = view.findViewById(R.id.d_user_profile_btn_save);

        LinearLayout buttonContainer = view.findViewById(R.id.d_user_profile_btn_container);

        GradientDrawable buttonContainerShape = new GradientDrawable();
        buttonContainerShape.setShape(GradientDrawable.RECTANGLE);
        buttonContainerShape.setColor(Color.WHITE);

        buttonContainerShape.setCornerRadii(new float[]{
                0, 0, 0, 0,
                cornerRadius, cornerRadius, cornerRadius, cornerRadius
        });
        buttonContainer.setBackground(buttonContainerShape);

        // Filling the fields is posted 100 ms later rather than done here, and populateFields
        // checks that the view still exists before it runs.
        view.postDelayed(this::populateFields, 100);
        return view;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
