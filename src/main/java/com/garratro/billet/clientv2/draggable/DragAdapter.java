/*
 * Feeds a staggered-grid RecyclerView whose first row is one full-width header and whose other
 * rows are draggable tiles from an ItemProvider. Adapter positions are shifted by headerCount() to
 * reach provider indices. The drag library calls onCheckCanStartDrag and onGetItemDraggableRange
 * to keep the header fixed, onMoveItem to reorder the provider, and the drag start and finish
 * hooks, which rebind every row so tile backgrounds follow the drag state.
 */
package com.garratro.billet.clientv2.draggable;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import bg.dskmobile.citybydsk.R;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemState;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;

public class DragAdapter extends RecyclerView.Adapter<DragAdapter.DragHolder> implements DraggableItemAdapter<DragAdapter.DragHolder> {
    /**
     * Not copied: counts, ids, text and moves all go straight to this provider.
     */
    private ItemProvider provider;

    public DragAdapter(ItemProvider provider) {
        this.provider = provider;
        // Stable ids from getItemId let each tile keep its identity while its position changes
        // during a drag.
        this.setHasStableIds(true);
    }

    static public class DragHolder extends AbstractDraggableItemViewHolder {
        public DragHolder(View itemView) {
            super(itemView);
        }
    }

    static public class HeaderHolder extends DragHolder {
        public HeaderHolder(View itemView) {
            super(itemView);
        }
    }

    static public class TileHolder extends DragHolder {
        public RelativeLayout container;
        public View           dragHandle;
        public TextView       titleView;

        public TileHolder(View view) {
            super(view);
            this.container  = (RelativeLayout) view.findViewById(R.id.tile_grid_item_container);
            this.dragHandle = view.findViewById(R.id.tile_grid_item_drag_handle);
            this.titleView  = (TextView) view.findViewById(android.R.id.text1);
        }
    }

    /**
     * Number of leading non-tile rows; all position arithmetic below derives from it.
     */
    static int headerCount() {
        return 1;
    }

    static boolean isHeaderPosition(int position) {
        return (position < headerCount());
    }

    /**
     * With one header, adapter position 1 becomes provider index 0; callers exclude the header
     * first, since position 0 would give -1.
     */
    static int toProviderPosition(int position) {
        return (position - headerCount());
    }

    @Override
    public int getItemCount() {
        return (headerCount() + provider.size());
    }

    @Override
    public long getItemId(int position) {
        // The header has no provider item, so it gets id -1 instead.
        if (isHeaderPosition(position)) {
            return -1L;
        }
        int offset = toProviderPosition(position);
        return this.provider.getItem(offset).getId();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return 0;
        }
        int offset = toProviderPosition(position);
        final ItemProvider.ItemInfo item = this.provider.getItem(offset);
        // Provider types shift up by one, keeping 0 for the header: provider type 0 becomes view
        // type 1.
        return (item.getType() + 1);
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        // Rebinding every row lets bindTile see the new drag state and restore the normal
        // backgrounds.
        notifyDataSetChanged();
    }

    @Override
    public void onItemDragStarted(int position) {
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(DragHolder holder, int position) {
        if (isHeaderPosition(position)) {
            bindHeader((HeaderHolder) holder, position);
        } else {
            int providerPosition = toProviderPosition(position);
            bindTile((TileHolder) holder, providerPosition);
        }
    }

    private void bindHeader(HeaderHolder holder, int position) {
        // The header spans all grid columns; the cast holds only under a
        // StaggeredGridLayoutManager.
        final StaggeredGridLayoutManager.LayoutParams lp = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        lp.setFullSpan(true);
    }

    private void bindTile(TileHolder holder, int position) {
        final ItemProvider.ItemInfo item = this.provider.getItem(position);
        holder.titleView.setText(item.getText());

        final int minHeight = computeItemHeight(holder.itemView.getContext(), item);
        final ViewGroup.LayoutParams lpb = holder.itemView.getLayoutParams();
        // Set only on change, so an unchanged height causes no new layout request.
        if (lpb.height != minHeight) {
            lpb.height = minHeight;
            holder.itemView.setLayoutParams(lpb);
        }

        final DraggableItemState dragState = holder.getDragState();

        // The background is touched only when isUpdated() is true; isActive() wins over isDragging(), and otherwise the
        // normal background applies.
        if (dragState.isUpdated()) {
            int bg = R.drawable.bg_item_normal_state;
            if (dragState.isActive()) {
                bg = R.drawable.bg_item_dragging_active_state;
                // Clears leftover pressed or focused state on the foreground of the tile being
                // dragged.
                DrawableStateUtils.resetState(holder.container.getForeground());
            } else if (dragState.isDragging()) {
                bg = R.drawable.bg_item_dragging_state;
            }
            holder.container.setBackgroundResource(bg);
        }
    }

    // Items with even ids get a taller tile.
    static int computeItemHeight(Context context, ItemProvider.ItemInfo item) {
        final float density = context.getResources().getDisplayMetrics().density;

        // At density 2.0 an odd id gives 200 px and an even id 100 + 200 = 300 px; each term is
        // truncated before adding.
        int itemHeight = (int) (100 * density);
        if ((item.getId() % 2) == 0) {
            itemHeight = (int) (50 * density) + (int) (100 * density);
        }

        return (itemHeight);
    }

    @Override
    public boolean onCheckCanStartDrag(DragHolder holder, int position, int x, int y) {
        // Only tiles can be picked up; the header never starts a drag.
        return (!isHeaderPosition(position));
    }

    @Override
    public DragHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Matches getItemViewType: 0 is the header, any other value a tile.
        if (viewType == 0) {
            final View view = inflater.inflate(R.layout.dummy_header_item, parent, false);
            return new HeaderHolder(view);
        } else {
            final View view = inflater.inflate(R.layout.tile_grid_item, parent, false);
            return new TileHolder(view);
        }
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(DragHolder holder, int position) {
        final int minPosition = headerCount();
        final int maxPosition = this.getItemCount() - 1;

        // For example, with 52 provider items the range is 1 to 52, so nothing can be dropped onto
        // the header row.
        return new ItemDraggableRange(minPosition, maxPosition);
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        Log.d("MyDraggableItemAdapter", "onMoveItem(fromPosition = " + fromPosition + ", toPosition = " + toPosition + ")");

        // The library reports adapter positions; both become provider indices before the provider
        // reorders.
        fromPosition = toProviderPosition(fromPosition);
        toPosition = toProviderPosition(toPosition);

        this.provider.move(fromPosition, toPosition);
    }

    @Override
    public boolean onCheckCanDrop(int fromPosition, int toPosition) {
        return true;
    }
}
