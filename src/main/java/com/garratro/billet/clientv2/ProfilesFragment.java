/*
 * Lists the stored train-person profiles and lets the user add, edit and delete them. Shortly
 * after the view is created, loadProfiles fills a new adapter from the local store and then asks
 * the server for the persons. onPersonsLoaded replaces the stored persons with the server's page
 * in one transaction and refreshes the list. A delete is confirmed first and sent to the server,
 * and the person leaves the list and the store only after the server succeeds. Persons saved from
 * ProfileDialog are stored locally and the list is reloaded from the store.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.adapter.TrainPersonAdapter;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.control.ExpandableContainer;
import com.garratro.billet.commonlib.control.ExpandableTextView;
import com.garratro.billet.commonlib.control.FabAccent;
import com.garratro.billet.commonlib.data.Paged;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.network2.ApiClient;
import com.garratro.billet.commonlib.network2.ApiException;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class ProfilesFragment extends BaseFragment
        implements TrainPersonAdapter.PersonActionListener, ProfileDialog.ProfileListener {

    /**
     * Set in onAttach from the host or the parent fragment and cleared in onDetach; it receives
     * back requests from the header.
     */
    private ProfilesListener listener;
    private ListView profileList;
    private FabAccent addButton;
    private ExpandableTextView infoMessage;
    private ExpandableTextView errorMessage;

    /**
     * The add button is made visible once the server answers, whether or not the answer succeeded.
     */
    private void onPersonsLoaded(Paged pp, ApiException error) {
        if (getContext() == null) {
            return;
        }

        ViewUtils.setVisibility(addButton, View.VISIBLE);

        // Both a null error and a page are needed; otherwise the list keeps what loadProfiles read
        // from the store and an error is shown.
        if (error == null && pp != null) {
            // Update DB data in a batch
            App.getBoxStore().runInTx(() -> {
                // Removal and insert in one transaction leave the store holding exactly the page's
                // content.
                App.getBoxStore().boxFor(TrainPerson.class).removeAll();
                App.getBoxStore().boxFor(TrainPerson.class).put(pp.content);
            });

            ((TrainPersonAdapter) profileList.getAdapter()).setPersonsSafely(pp.content);

        } else {
            showErrorMessage(R.string.err_network);
        }
    }

    public static ProfilesFragment newInstance() {
        ProfilesFragment instance = new ProfilesFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    /**
     * Runs from a delayed post, so the fragment may already be detached when it fires.
     */
    private void loadProfiles() {
        if (getContext() == null) {
            return;
        }

        // A fresh adapter is installed on every call and filled from the store before the server
        // answers.
        profileList.setAdapter(new TrainPersonAdapter(getContext(), this));

        ((TrainPersonAdapter) profileList.getAdapter()).setPersonsSafely(App.getBoxStore().boxFor(TrainPerson.class).getAll());

        ApiClient.ResultListener<Paged<TrainPerson>> result = (p, e) -> onPersonsLoaded(p, e);

        ApiClient.getInstance().getPersons(result);
    }

    private void onPersonDeleted(TrainPerson old, TrainPerson deleted, ApiException error) {
        if (getContext() == null) {
            return;
        }

        // A null deleted person is treated as a failure just like an error, so the list and the
        // store are left unchanged.
        if (error != null || deleted == null) {
            showErrorMessage(R.string.err_network);
            return;
        }

        ((TrainPersonAdapter) profileList.getAdapter()).removePersonSafely(old);
        // The person captured from the list, not the one the server returned, is removed from the
        // adapter and the store.
        App.getBoxStore().boxFor(TrainPerson.class).remove(old);

        showInfoMessage(R.string.msg_person_deleted);
    }

    /**
     * The listener parameter here is the delete callback and not the fragment's listener field.
     */
    private void deleteProfile(TrainPerson person, ApiClient.ResultListener<TrainPerson> listener) {
        if (getContext() == null) {
            return;
        }

        ApiClient.getInstance().deletePerson(person, listener);
    }

    private final View.OnClickListener onAddClick = view -> onAddClicked(view);

    private void onAddClicked(View view) {
        // An empty TrainPerson opens the same dialog that edits existing persons.
        ProfileDialog.newInstance(new TrainPerson()).show(getChildFragmentManager(), "DialogProfile");
    }

    /**
     * Null-safe so a call before onCreateView, or after the view is gone, does nothing.
     */
    public void showErrorMessage(int res) {
        if (errorMessage != null) {
            errorMessage.setString(res);
        }
    }

    public void showInfoMessage(int res) {
        if (infoMessage != null) {
            infoMessage.setString(res);
        }
    }

    @Override
    public void onPersonEdit(TrainPerson person) {
        ProfileDialog.newInstance(person).show(getChildFragmentManager(), "DialogProfile");
    }

    @Override
    public void onPersonDelete(TrainPerson person) {
        String title = getString(R.string.dlg_title_warning);
        String message = getString(R.string.warning_delete_profile, person.firstName, person.lastName);
        String positive = getString(R.string.btn_delete);

        // The tapped person is captured so onPersonDeleted removes the same instance that the
        // adapter shows.
        ApiClient.ResultListener<TrainPerson> onDelete = (p, e) -> onPersonDeleted(person, p, e);

        Runnable onPositive = () -> deleteProfile(person, onDelete);

        // Only the positive button sends the delete; cancelling sends nothing.
        ViewUtils.showConfirmDialog(getHostContext(), title, message, positive, R.drawable.ic_warning_red_48dp, onPositive, null);
    }

    @Override
    public void onPersonSaved(TrainPerson person, boolean isNew) {
        // New and edited persons are stored through the same put, and the list is then rebuilt
        // from the whole box.
        App.getBoxStore().boxFor(TrainPerson.class).put(person);

        ((TrainPersonAdapter) profileList.getAdapter()).setPersonsSafely(App.getBoxStore().boxFor(TrainPerson.class).getAll());

        showInfoMessage(R.string.msg_person_saved);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context is tried first, then the parent fragment; otherwise attaching fails
        // with a RuntimeException.
        if (context instanceof ProfilesListener) {
            listener = (ProfilesListener) context;
        } else if (getParentFragment() instanceof ProfilesListener) {
            listener = (ProfilesListener) getParentFragment();
        } else {
            throw new RuntimeException(getClass().getSimpleName() + " can be attached only to " + ProfilesListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profiles, container, false);

        new ExpandableContainer(v.findViewById(R.id.header_inner), getString(R.string.drawer_menu_profile), () -> {
            listener.onBackRequested();
        });

        errorMessage = v.findViewById(R.id.f_common_msg_error);
        infoMessage = v.findViewById(R.id.f_common_msg_message);

        profileList = v.findViewById(R.id.f_profile_list);
        // Removes the ListView's dividers between rows.
        profileList.setDivider(null);

        addButton = v.findViewById(R.id.f_accounts_fab);
        addButton.setOnClickListener(onAddClick);

        // Set up the list adapter shortly after the view is created
        v.postDelayed(() -> loadProfiles(), 100);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here, so the header's back action must not fire after detach.
        listener = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }

    public interface ProfilesListener {
        void onBackRequested();
    }
}
