/*
 * Abstract source for the draggable grid: items by index, reordering via move, and per-item id,
 * text and type.
 */
package com.garratro.billet.clientv2.draggable;

public abstract class ItemProvider {

    public abstract int size();

    public abstract ItemInfo getItem(int position);

    public abstract void move(int fromPosition, int toPosition);

    public static abstract class ItemInfo {
        public abstract long getId();
        public abstract String getText();
        public abstract int getType();
    }
}
