/*
 * Adapts hellocharts' column so the app can pass lists of its own segment subclasses: each list is
 * copied into a fresh ArrayList before the base class gets it, and the chained setters return this
 * class instead of the base one.
 */
package com.garratro.billet.commonlib.charts;

import java.util.ArrayList;
import java.util.List;

/**
 * hellocharts' column, taking the app's segment lists.
 */
public class Column extends lecho.lib.hellocharts.model.Column {

    public Column() {
        super();
    }

    public Column(List<? extends lecho.lib.hellocharts.model.SubcolumnValue> values) {
        // Copying into a new ArrayList lets a list of any SubcolumnValue subtype reach the base
        // constructor; a null list throws here.
        super(new ArrayList<>(values));
    }

    /**
     * Takes a list of any segment type; hellocharts keeps a copy.
     */
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Column setValues(List values) {
        // Null is passed on as null; only a real list is copied.
        super.setValues(values == null ? null : new ArrayList<>(values));
        return this;
    }

    @Override
    public Column setHasLabels(boolean hasLabels) {
        super.setHasLabels(hasLabels);
        return this;
    }

    @Override
    public Column setHasLabelsOnlyForSelected(boolean hasLabelsOnlyForSelected) {
        super.setHasLabelsOnlyForSelected(hasLabelsOnlyForSelected);
        return this;
    }
}
