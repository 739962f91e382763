/*
 * Backs a list of favourites whose row holders report use and removal by id. This class passes
 * each callback on to a FavoriteActionListener. removeFavorite drops the first item with a
 * matching id.
 */
package com.garratro.billet.clientv2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.clientv2.di.FavoriteViewHolder;
import com.garratro.billet.commonlib.data.dto.TicketsItemFavorite;

import java.util.List;

public final class FavoriteAdapter extends ArrayAdapter<TicketsItemFavorite> implements FavoriteViewHolder.FavoriteListener {

    /**
     * Called without a null check, so it must be set for row actions to work.
     */
    private FavoriteActionListener listener;

    /**
     * The given list is handed to ArrayAdapter as its backing list, so removals here change it.
     */
    public FavoriteAdapter(Context context, FavoriteActionListener listener, List<TicketsItemFavorite> favorites) {
        super(context, R.layout.item_account, favorites);
        this.listener = listener;
    }

    @Override
    public void onFavoriteRemove(long id) {
        listener.onFavoriteSelect(id);
    }

    @Override
    public void onFavoriteUse(long id) {
        listener.onFavoriteRemove(id);
    }

    /**
     * Scans linearly, skips null items, removes only the first match and stops; an unknown id
     * changes nothing.
     */
    public void removeFavorite(long id) {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i) != null && getItem(i).getId() == id) {
                remove(getItem(i));
                notifyDataSetChanged();
                break;
            }
        }
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        FavoriteViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_favorite, parent, false);
            holder = new FavoriteViewHolder(convertView, this);
        } else {
            holder = (FavoriteViewHolder) convertView.getTag();
        }

        TicketsItemFavorite favorite = getItem(position);
        if (favorite != null) {
            holder.bind(favorite);
        }
        convertView.setTag(holder);
        return convertView;
    }

    public interface FavoriteActionListener {
        void onFavoriteSelect(long id);

        void onFavoriteRemove(long id);
    }
}
