/*
 * Drives DragAdapter's drag callbacks directly, as the drag library would, on a two-column
 * staggered grid whose adapter position 0 is a header. It checks that the header can neither be
 * dragged nor be a drop target, then moves the first tile onto the third and checks that ids and
 * titles follow the move after a fresh layout.
 */
package com.garratro.billet.clientv2.draggable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubs.host.HostRunner;

@RunWith(HostRunner.class)
public class DragAdapterTest {

    private static String titleAt(RecyclerView list, int position) {
        View row = list.getLayoutManager().findViewByPosition(position);
        return ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void movingATileReordersTheTilesBehindTheHeader() {
        SampleItemProvider provider = new SampleItemProvider();
        DragAdapter adapter = new DragAdapter(provider);
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        // A two-column vertical staggered grid, laid out with exact sizes so rows are bound
        // without a looper pass.
        list.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        list.setAdapter(adapter);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);

        // position 0 is the header: it neither drags nor is a drop target
        RecyclerView.ViewHolder header = list.findViewHolderForAdapterPosition(0);
        assertFalse(adapter.onCheckCanStartDrag((DragAdapter.DragHolder) header, 0, 0, 0));
        ItemDraggableRange range = adapter.onGetItemDraggableRange((DragAdapter.DragHolder) header, 0);
        // The draggable range starts at 1, keeping every move off the header at 0.
        assertEquals(1, range.getStart());
        // and ends at position 52.
        assertEquals(52, range.getEnd());
        assertTrue(adapter.onCheckCanStartDrag(
                (DragAdapter.DragHolder) list.findViewHolderForAdapterPosition(1), 1, 0, 0));
        // Tiles sit one position after their item index: position 1 holds item 0.
        assertEquals("0 - Item 0", titleAt(list, 1));

        // the library reports adapter positions: tile 0 dragged onto the third tile
        adapter.onItemDragStarted(1);
        // Moving position 1 to 3 lifts item 0 out and shifts items 1 and 2 up by one.
        adapter.onMoveItem(1, 3);
        adapter.onItemDragFinished(1, 3, true);
        // A second layout rebinds the rows so the titles reflect the new order.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);

        // Item ids follow the data: position 1 now holds item 1 and position 3 item 0.
        assertEquals(1L, adapter.getItemId(1));
        assertEquals(0L, adapter.getItemId(3));
        assertEquals("1 - Item 1", titleAt(list, 1));
        assertEquals("0 - Item 0", titleAt(list, 3));
    }
}
