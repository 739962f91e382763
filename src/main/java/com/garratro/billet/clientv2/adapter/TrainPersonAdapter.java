/*
 * Lists train passengers with their full name, document type and number, and gender. Each row has
 * a popup menu whose edit and delete entries go to an optional PersonActionListener. Removing one
 * person or replacing the whole list runs at once on the main thread, and from other threads it is
 * handed to ViewUtils.runOnMainThread.
 */
package com.garratro.billet.clientv2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.control.ImageButtonAccent;
import com.garratro.billet.commonlib.data.dtotrain.TrainPerson;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public final class TrainPersonAdapter extends ArrayAdapter<TrainPerson> {

    public interface PersonActionListener {

        void onPersonEdit(TrainPerson tp);
        void onPersonDelete(TrainPerson tp);
    }

    private class PersonViewHolder {

        private final TextView nameView;
        private final TextView idView;
        private final TextView contactView;
        private final ImageButtonAccent menuButton;

        /**
         * Prevents a second popup while one is open; the dismiss listener resets it.
         */
        private boolean menuShown = false;
        private TrainPerson person;

        public PersonViewHolder(@NonNull View root) {
            nameView = root.findViewById(R.id.item_profile_name);
            idView = root.findViewById(R.id.item_profile_id);
            contactView = root.findViewById(R.id.item_profile_contact);
            menuButton = root.findViewById(R.id.item_profile_icon_menu);
        }

        /**
         * Edit and delete are consumed and return true even when there is no listener; any other
         * item returns false.
         */
        private boolean onMenuItemSelected(MenuItem item) {

            int id = item.getItemId();

            if (id == R.id.item_profile_menu_edit) {

                if (listener != null) {

                    listener.onPersonEdit(person);
                }

                return true;

            } else if (id == R.id.item_profile_menu_delete) {

                if (listener != null) {

                    listener.onPersonDelete(person);
                }

                return true;

            } else {
                return false;
            }
        }

        private void onMenuDismissed(PopupMenu pm) {

            menuShown = false;
        }

        private void showMenu(@NonNull View target) {

            if (menuShown) return;

            menuShown = true;

            Context context = target.getContext();

            PopupMenu popupMenu = new PopupMenu(context, target);
            popupMenu.inflate(R.menu.item_profile_menu);

            popupMenu.setOnMenuItemClickListener(this::onMenuItemSelected);
            popupMenu.show();
            popupMenu.setOnDismissListener(this::onMenuDismissed);
        }

        /**
         * The menu click listener is set on every bind; the person field keeps menu actions tied
         * to whoever the row shows now.
         */
        public void bind(@NonNull TrainPerson p) {
            this.person = p;

            nameView.setText(p.getNameFull());

            String idText = p.getDocType() + " " + p.getDocNumber();
            idView.setText(idText);

            // The text is blanked when the person is neither male nor female, so a reused row
            // shows no stale gender.
            if (p.isMale()) {

                contactView.setText(R.string.gender_male);

            } else if (p.isFemale()) {

                contactView.setText(R.string.gender_female);

            } else {
                contactView.setText("");
            }

            menuButton.setOnClickListener(this::showMenu);
        }

    }

    @Nullable private final PersonActionListener listener;

    /**
     * Starts with its own empty list; rows arrive through setPersonsSafely.
     */
    public TrainPersonAdapter(Context context,
                              @Nullable PersonActionListener listener)
    {
        super(context, R.layout.item_profile, new ArrayList<>());
        this.listener = listener;
    }

    private void removePerson(@NonNull TrainPerson person) {

        remove(person);
    }

    /**
     * A null list empties the adapter.
     */
    private void replacePersons(@Nullable List<TrainPerson> persons) {

        clear();
        if (persons != null) addAll(persons);
    }

    public void removePersonSafely(@NonNull TrainPerson person) {

        Runnable action = () -> removePerson(person);

        if (ViewUtils.isMainThread()) {
            action.run();

        } else {

            ViewUtils.runOnMainThread(action);
        }
    }

    public void setPersonsSafely(@Nullable List<TrainPerson> persons) {

        Runnable action = () -> replacePersons(persons);

        if (ViewUtils.isMainThread()) {
            action.run();

        } else {

            ViewUtils.runOnMainThread(action);
        }
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        PersonViewHolder holder;
        View root;

        if (convertView == null) {

            root = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_profile, parent, false);

            holder = new PersonViewHolder(root);

        } else {

            root = convertView;
            holder = (PersonViewHolder) root.getTag();
        }

        TrainPerson person = getItem(position);
        if (person != null) {

            holder.bind(person);

        }

        // Set after binding, so a newly inflated view keeps the holder that reuse casts back from
        // the tag.
        root.setTag(holder);

        return root;
    }
}
