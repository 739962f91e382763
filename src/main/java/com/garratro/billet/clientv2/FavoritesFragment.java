/*
 * Shows the favorites stored in the app's object box as a sorted list and handles the two actions
 * that FavoriteAdapter reports through FavoriteActionListener. The select action asks for
 * confirmation, then deletes the entry from both the adapter and the box. The remove action raises
 * the stored use count and reports the id to the host. The host is found in onAttach and cleared
 * in onDetach, so the callbacks check for a detached state first.
 */
package com.garratro.billet.clientv2;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.adapter.FavoriteAdapter;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.BaseFragment;
import com.garratro.billet.commonlib.control.ExpandableContainer;
import com.garratro.billet.commonlib.data.dto.TicketsItemFavorite;
import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.Collections;
import java.util.List;

public class FavoritesFragment extends BaseFragment implements FavoriteAdapter.FavoriteActionListener
{
    public  interface FavoritesListener {
        void onBackRequested();
        void onFavoriteChanged(long favoriteId);
    }
    private FavoritesListener listener;
    private ListView favoritesList;

    public static FavoritesFragment newInstance() {
        Bundle args = new Bundle();
        FavoritesFragment fragment = new FavoritesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public FavoritesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_favorites, container, false);
        setupTopbar(fragmentView);

        favoritesList = fragmentView.findViewById(R.id.f_favorites_list);
        // Loading is posted 200 ms later instead of running inline, so loadFavorites re-checks the
        // context and the list, since either may be gone by then.
        fragmentView.postDelayed(() -> loadFavorites(), 200);

        return fragmentView;
    }

    private void setupTopbar(View fragmentView) {
        new ExpandableContainer(fragmentView.findViewById(R.id.header_inner),
                getString(R.string.drawer_menu_favorites),
                () -> listener.onBackRequested());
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
    public void onAttach(Context context) {
        super.onAttach(context);

        // The activity is tried before the parent fragment; a host that matches neither fails here
        // at attach time rather than at the first callback.
        if( context instanceof FavoritesListener) {
            listener = (FavoritesListener) context;
        }
        else if( getParentFragment() instanceof FavoritesListener) {
            listener = (FavoritesListener) getParentFragment();
        }
        else {
            throw new RuntimeException( getClass().getSimpleName() + " can be attached only to " + FavoritesListener.class.getSimpleName() + " implementation.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void loadFavorites() {
        if( getContext() == null || favoritesList == null ) {
            return;
        }

        List<TicketsItemFavorite> favoriteList = App.getBoxStore().boxFor(TicketsItemFavorite.class).getAll();
        // The list is sorted in place by TicketsItemFavorite's natural ordering, and that same
        // list becomes the adapter's data.
        Collections.sort(favoriteList);

        favoritesList.setAdapter(new FavoriteAdapter(getContext(), this, favoriteList));
    }

    @Override
    public void onFavoriteSelect(long favoriteId) {
        if( getContext() == null ) {
            return;
        }

        // Ids below 1 stop here before any box lookup; an id that is not found in the box also
        // ends quietly.
        if( favoriteId < 1 )
            return;

        final TicketsItemFavorite favorite = App.getBoxStore().boxFor(TicketsItemFavorite.class).get(favoriteId);
        if( favorite == null )
            return;

        // The plural form follows the use count, so 1 and 5 can pick different wordings; the same
        // count is also the first format argument of the message.
        String usagesString = getResources().getQuantityString(R.plurals.count_times, favorite.getUseCount());
        String message = getString(R.string.f_favorites_delete_item, favorite.getUseCount(), usagesString);
        String title = getString(R.string.f_favorites_delete_item_title);
        String buttonText = getString(R.string.f_favorites_delete_item_btn);
        // Deletion happens only on confirm; the dialog's other action is null, so dismissing the
        // dialog keeps the favorite.
        final Runnable onConfirm = () -> removeFavorite(favoriteId);
        ViewUtils.showDialog(getDialogContext(), title, message, buttonText, R.drawable.ic_warning_yellow_48dp, onConfirm, null);
    }

    @Override
    public void onFavoriteRemove(long favoriteId) {
        if( favoriteId < 1 || listener == null )
            return;

        final TicketsItemFavorite favorite = App.getBoxStore().boxFor(TicketsItemFavorite.class).get(favoriteId);
        if( favorite == null )
            return;

        // The count goes up by one (for example, 3 becomes 4), and the whole entity is put back
        // before the host is told.
        favorite.setUseCount(favorite.getUseCount() + 1);
        App.getBoxStore().boxFor(TicketsItemFavorite.class).put(favorite);

        if( listener != null ) {
            listener.onFavoriteChanged(favoriteId);
        }
    }

    private void removeFavorite(long favoriteId) {
        // The row leaves the adapter first so the list updates on screen, then the entity is
        // removed from the box by the same id.
        FavoriteAdapter adapter = (FavoriteAdapter) favoritesList.getAdapter();
        adapter.removeFavorite(favoriteId);

        App.getBoxStore().boxFor(TicketsItemFavorite.class).remove(favoriteId);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
