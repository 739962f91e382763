/*
 * Fills one ticket row inside a given root view, switching it between a divider and a full ticket
 * card. The constructor looks up every view once, after which bind can be called again and again
 * with different tickets. Each visibility bind touches is set in both branches, so a reused row
 * never keeps views from the other mode. Full cards get labelled dates, uniform margins and an
 * active or inactive background, while dividers get no background.
 */
package com.garratro.billet.clientv2.di;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import bg.dskmobile.citybydsk.R;

import com.garratro.billet.commonlib.data.dto.Ticket;
import com.garratro.billet.commonlib.utils.DateFormatHelper;

public class TicketViewBinder {
    private EmptyMarker listener;
    /**
     * Applied to all four sides of the container on each non-divider bind.
     */
    private final int margin;

    private final LinearLayout container;
    private final LinearLayout tagContainer;
    private final TextView tagNameView;
    private final TextView startDateView;
    private final TextView endDateView;
    private final TextView nameLocalView;
    private final TextView purchaseDateView;
    private final TextView dividerView;

    public TicketViewBinder(View root, EmptyMarker listener, int margin) {
        this.listener = listener;
        this.margin = margin;

        container = root.findViewById(R.id.item_ticket_container);
        tagContainer = root.findViewById(R.id.item_ticket_container_tag);

        tagNameView = root.findViewById(R.id.item_ticket_tag_name);

        startDateView = root.findViewById(R.id.item_ticket_start_date);
        endDateView = root.findViewById(R.id.item_ticket_end_date);
        nameLocalView = root.findViewById(R.id.item_ticket_name_local);
        purchaseDateView = root.findViewById(R.id.item_ticket_date_purchase);

        dividerView = root.findViewById(R.id.item_ticket_divider);
    }

    /**
     * Reads isDivider directly, so the ticket must not be null.
     */
    public void bind(Ticket ticket) {
        if (ticket.isDivider) {
            tagContainer.setVisibility(View.GONE);
            startDateView.setVisibility(View.GONE);
            endDateView.setVisibility(View.GONE);
            nameLocalView.setVisibility(View.GONE);
            purchaseDateView.setVisibility(View.GONE);

            dividerView.setVisibility(View.VISIBLE);
        } else {
            tagContainer.setVisibility(View.VISIBLE);
            startDateView.setVisibility(View.VISIBLE);
            endDateView.setVisibility(View.VISIBLE);
            nameLocalView.setVisibility(View.VISIBLE);
            purchaseDateView.setVisibility(View.VISIBLE);

            dividerView.setVisibility(View.GONE);

            tagNameView.setText(ticket.getTagName());
            nameLocalView.setText(ticket.getNameLocal());

            {
                // Each date line is the label, a space and the formatted date, or the label and a
                // fallback string when the date is null. A missing start date reuses the
                // never-expire text, just like a missing end date.
                String startLabel = container.getContext().getString(R.string.item_ticket_start);
                String start = ticket.getStartDate() != null ?
                        startLabel + " " + DateFormatHelper.format(ticket.getStartDate())
                        : startLabel + " " + container.getContext().getString(R.string.item_ticket_expire_never);
                startDateView.setText(start);
            }

            {
                String expireLabel = container.getContext().getString(R.string.item_ticket_expire);
                String expire = ticket.getEndDate() != null ?
                        expireLabel + " " + DateFormatHelper.format(ticket.getEndDate())
                        : expireLabel + " " + container.getContext().getString(R.string.item_ticket_expire_never);
                endDateView.setText(expire);
            }

            {
                // A missing purchase date uses its own not-set text instead of the never-expire
                // one.
                String purchaseDateLabel = container.getContext().getString(R.string.item_ticket_purchase_date);
                String purchaseDate = ticket.getPurchaseDate() != null ?
                        purchaseDateLabel + " " + DateFormatHelper.format(ticket.getPurchaseDate())
                        : purchaseDateLabel + " " + container.getContext().getString(R.string.item_ticket_purchase_date_not_set);
                purchaseDateView.setText(purchaseDate);
            }

            {
                // The cast requires the container's layout params to be LinearLayout.LayoutParams,
                // otherwise it throws ClassCastException. setLayoutParams is called after editing
                // them so the new margins take effect in the next layout.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) container.getLayoutParams();
                layoutParams.setMargins(margin, margin, margin, margin);
                container.setLayoutParams(layoutParams);
            }
        }

        // Dividers clear any background left from an earlier card; cards pick the active or
        // inactive drawable from isActive on every bind, so a reused row always matches its
        // current ticket.
        if (ticket.isDivider) {
            container.setBackground(null);
        } else {
            Drawable drawable = ticket.isActive() ?
                    container.getContext().getDrawable(R.drawable.bg_item_ticket_active)
                    :
                    container.getContext().getDrawable(R.drawable.bg_item_ticket_inactive);
            container.setBackground(drawable);
        }
    }
}
