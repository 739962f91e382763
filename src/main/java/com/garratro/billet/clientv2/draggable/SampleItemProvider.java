/*
 * Builds 52 sample items, two passes of 26, with ids 0 to 51 taken from the list size at each
 * insertion, and serves them by index to the draggable grid. Ids stay with an item after moves, so
 * they remain unique and stable.
 */
package com.garratro.billet.clientv2.draggable;

import java.util.LinkedList;
import java.util.List;

public class SampleItemProvider extends ItemProvider {
    private List<SampleItem> items;
    private int lastPosition;

    public static final class SampleItem extends ItemInfo {
        private final long itemId;
        private final int   flags;
        private final String label;

        SampleItem(long itemId, int flags, String label, int k) {
            this.itemId = itemId;
            this.flags = flags;
            this.label = formatLabel(itemId, label, k);
        }

        private static String formatLabel(long itemId, String label, int k) {
            // For example, id 5 with text "Item 5" gives "5 - Item 5".
            return String.valueOf(itemId) + " - " + label;
        }

        @Override
        public long getId() {
            return itemId;
        }

        @Override
        public String getText() {
            return label;
        }

        @Override
        public int getType() {
            return flags;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public SampleItemProvider() {
        this.lastPosition = -1;
        this.items = new LinkedList<SampleItem>();

        final int k = 0x80080;
        int loopCount = 2;
        int itemsPerLoop = 26;

        for (int i = 0; i < loopCount; ++i) {
            for (int j = 0; j < itemsPerLoop; ++j) {
                long id = items.size();
                String label = "Item " + id;
                int flags = 0x00000000 | k;

                // Every item gets type 0, which DragAdapter turns into tile view type 1.
                SampleItem item = new SampleItem(id, 0, label, flags);
                items.add(item);
            }
        }
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public ItemInfo getItem(int position) {
        // Valid indices are 0 to size()-1; others throw rather than return null.
        if (position < 0 || position >= size()) {
            throw new IndexOutOfBoundsException("index = " + position);
        }

        return items.get(position);
    }

    @Override
    public void move(int fromPosition, int toPosition) {
        // Equal indices change nothing, so the list is left alone.
        if (fromPosition == toPosition) {
            return;
        }

        // Remove then insert: moving index 0 to 3 in [A,B,C,D,E] gives [B,C,D,A,E].
        final SampleItem item = items.remove(fromPosition);

        items.add(toPosition, item);
        lastPosition = -1;
    }
}
