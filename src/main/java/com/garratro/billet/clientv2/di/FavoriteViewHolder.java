/*
 * Fills one favorite ticket row with departure, destination, coach, train, profile and seat texts.
 * Its use and remove buttons report the bound favorite id to the nested FavoriteListener.
 */
package com.garratro.billet.clientv2.di;

import android.view.View;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.control.CommonButtonLightAccent;
import com.garratro.billet.commonlib.data.dto.TicketsItemFavorite;

public class FavoriteViewHolder {

    /**
     * Field initializers run before the constructor body, so both listeners exist by the time they
     * are attached to the buttons.
     */
    private View.OnClickListener useClickListener = view -> onUseClick(view);
    private View.OnClickListener removeClickListener = view -> onRemoveClick(view);

    private FavoriteListener listener;
    /**
     * Set by bind and read at click time, so a click reports whichever favorite was bound last;
     * before bind it is 0.
     */
    private long favoriteId;

    private TextView departureView;
    private TextView destinationView;
    private TextView coachView;
    private TextView trainView;
    private TextView profileView;
    private TextView seatView;

    public FavoriteViewHolder(View view, FavoriteListener listener) {
        this.listener = listener;

        departureView = view.findViewById(R.id.item_favorite_departure_station);
        destinationView = view.findViewById(R.id.item_favorite_destination_station);
        coachView = view.findViewById(R.id.item_favorite_coach);
        trainView = view.findViewById(R.id.item_favorite_train);
        profileView = view.findViewById(R.id.item_favorite_profile);
        seatView = view.findViewById(R.id.item_favorite_seat);

        CommonButtonLightAccent btn = view.findViewById(R.id.item_favorite_btn_use);
        btn.setOnClickListener(useClickListener);

        btn = view.findViewById(R.id.item_favorite_btn_remove);
        btn.setOnClickListener(removeClickListener);
    }

    /**
     * A null listener makes both buttons do nothing.
     */
    private void onUseClick(View view) {
        if (listener != null) {
            listener.onFavoriteUse(favoriteId);
        }
    }

    private void onRemoveClick(View view) {
        if (listener != null) {
            listener.onFavoriteRemove(favoriteId);
        }
    }

    public void bind(TicketsItemFavorite favorite) {
        favoriteId = favorite.getId();

        departureView.setText(favorite.getDepartureName());

        destinationView.setText(favorite.getDestinationName());

        coachView.setText(favorite.getCoachClass());

        trainView.setText(favorite.getTrainType());

        profileView.setText(favorite.getProfile());

        seatView.setText(favorite.getSeatClass());
    }

    /**
     * Both callbacks receive the id stored by bind.
     */
    public interface FavoriteListener {
        void onFavoriteRemove(long favoriteId);

        void onFavoriteUse(long favoriteId);
    }
}
