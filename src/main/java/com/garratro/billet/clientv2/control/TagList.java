package com.garratro.billet.clientv2.control;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garratro.billet.commonlib.utils.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Editable list of tags.
 */
public class TagList extends HorizontalScrollView {
    /**
     * Fires only for the clicked tag. In single-value mode the tag that gets deselected is not
     * reported, and adding or clearing tags fires nothing.
     */
    public interface OnTagStateChangeListener {
        /**
         * Triggered when selection changed.
         * @param tagName The tag text
         * @param selected The new selection state
         */
        void onTagStateChanged(String tagName, boolean selected);
    }

    /**
     * Holds the same views, in the same order, as tagContainer. Each view's selection state lives
     * in its view tag as a Boolean.
     */
    private final List<TextView> tagViews = new ArrayList<>();
    private final LinearLayout tagContainer;

    /**
     * Only affects clicks. Turning it on keeps any tags that are already selected, and addTags can
     * still add several selected tags.
     */
    private boolean singleValue = false;

    private int horizontalPadding;
    private int verticalPadding;
    private int tagMargin;

    private int verticalMargin;
    private int textSize;

    private int bgColorNormal;
    private int foreColorNormal;
    private int bgColorSelected;
    private int foreColorSelected;

    private OnTagStateChangeListener tagStateListener;

    public TagList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Sizes are stored in pixels and applied with COMPLEX_UNIT_PX, so they are not scaled a
        // second time.
        textSize = ViewUtils.dpToPx(getContext(), 14);
        horizontalPadding = ViewUtils.dpToPx(getContext(), 4);
        verticalPadding = ViewUtils.dpToPx(getContext(), 4);
        tagMargin = ViewUtils.dpToPx(getContext(), 8);
        verticalMargin = ViewUtils.dpToPx(getContext(), 4);

        bgColorNormal = Color.WHITE;
        foreColorNormal = Color.BLUE;
        bgColorSelected = Color.BLUE;
        foreColorSelected = Color.WHITE;

        FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tagContainer = new LinearLayout(getContext());
        tagContainer.setOrientation(LinearLayout.HORIZONTAL);
        tagContainer.setLayoutParams(lParams);
        // Half a margin here plus half a margin on each tag makes the gap between tags equal to
        // the gaps at both ends. With tagMargin at 8dp, that is 4+4 between tags and 4+4 at each
        // edge.
        tagContainer.setPadding(tagMargin / 2, 0, tagMargin / 2, 0);

        addView(tagContainer);

        // Adds sample tags for the layout preview, with some selection states chosen at random.
        if (isInEditMode()) {
            addUniqueTag("tag",true);
            addUniqueTag("list", false);
            addUniqueTag("design", Math.random() > 0.5);
            addUniqueTag("mode", Math.random() > 0.5);
            addUniqueTag("values", Math.random() > 0.5);
        }
    }

    private TextView createTagView(String name, boolean selected) {
        TextView btn = new TextView(getContext());
        btn.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        btn.setMaxLines(1);

        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lParams.setMargins(tagMargin / 2, verticalMargin, tagMargin / 2, verticalMargin);
        btn.setLayoutParams(lParams);

        btn.setText(name);
        applyTagColors(btn, selected);

        btn.setOnClickListener(tagClickListener);
        // This Boolean is the only record of selection. The colour setters cast it directly, so
        // setting any other tag object on these views makes them throw.
        btn.setTag(selected);

        return btn;
    }

    private void addTagView(String name, boolean selected) {
        TextView btn = createTagView(name, selected);

        tagViews.add(btn);
        tagContainer.addView(btn);
    }

    /**
     * Ignores clicks on views whose tag is not a Boolean.
     */
    private void onTagClicked(View v) {
        if (!(v instanceof TextView) || !(v.getTag() instanceof Boolean))
            return;

        boolean newSelected;

        String name = ((TextView)v).getText().toString();
        boolean selected = (Boolean)v.getTag();

        // In this mode a click on an already selected tag does nothing, so the last selection
        // cannot be cleared by clicking.
        if (singleValue) { // radio button mode
            // select new and deselect old
            if (!selected) {
                // Clears only the first selected tag it finds, which assumes at most one tag is
                // selected.
                for (TextView btn : tagViews) {
                    if ((Boolean) btn.getTag()) {
                        btn.setTag(false);
                        applyTagColors(btn, false);
                        break;
                    }
                }
                newSelected = true;
            } else {
                return;
            }
        } else {
            newSelected = !selected;
        }

        ((TextView) v).setTag(newSelected);
        applyTagColors((TextView) v, newSelected);

        if (tagStateListener != null)
            tagStateListener.onTagStateChanged(name, newSelected);
    }

    private void applyTagColors(TextView btn, boolean selected) {
        btn.setTextColor(selected ? foreColorSelected : foreColorNormal);
        btn.setBackgroundColor(selected ? bgColorSelected : bgColorNormal);
    }

    /**
     * Field initializers run before the constructor body, so this is already set when the preview
     * tags are created.
     */
    private final View.OnClickListener tagClickListener = this::onTagClicked;

    /**
     * Adds tag if there is no same tag already in list.
     * @param name The tag text
     * @param selected The initial selection state
     * @return True if added
     */
    public boolean addUniqueTag(String name, boolean selected) {
        // Checks for duplicates only against the existing tags; addTags does no such check.
        boolean unique = true;
        for (TextView btn : tagViews) {
            if (btn.getText().equals(name)) {
                unique = false;
                break;
            }
        }

        if (unique) {
            addTagView(name, selected);
            requestLayout();
        }

        return unique;
    }

    /**
     * Add tags.
     * @param names The tag texts
     * @param selected The initial selection state of the added tags
     */
    public void addTags(List<String> names, boolean selected) {
        // Duplicate names are allowed here, and a null list throws.
        for (String val : names)
            addTagView(val, selected);

        requestLayout();
    }

    /**
     * Remove all tags.
     */
    public void clearTags() {
        // Does not notify the listener about the removed selections.
        tagContainer.removeAllViews();
        tagViews.clear();
    }

    /**
     * Get selected tags.
     */
    public Set<String> getSelectedTags() {
        // Returns a new set. Selected tags that share a name appear in it once.
        Set<String> res = new HashSet<>();
        for(TextView btn : tagViews) {
            if (btn.getTag() instanceof Boolean && (Boolean)btn.getTag())
                res.add(btn.getText().toString());
        }

        return res;
    }

    /**
     * Set vertical margin between tag text and view borders.
     * @param unitsType
     *  The desired dimension unit as defined by {@link TypedValue}. Must be one of
     *  the following units: {@link TypedValue#COMPLEX_UNIT_PX},
     *  {@link TypedValue#COMPLEX_UNIT_DIP}, {@link TypedValue#COMPLEX_UNIT_SP},
     *  {@link TypedValue#COMPLEX_UNIT_PT}, {@link TypedValue#COMPLEX_UNIT_IN},
     *  {@link TypedValue#COMPLEX_UNIT_MM}.
     * @param value The new vertical margin value
     */
    public void setVerticalMargin(int unitsType, int value) {
        // applyDimension returns a float and the cast drops the fraction. For example, 4dp at
        // density 2.625 gives 10.5, which becomes 10px.
        verticalMargin = (int) TypedValue.applyDimension(unitsType, value, getResources().getDisplayMetrics());

        for (TextView btn : tagViews) {
            // Each call replaces the layout params, taking the horizontal margins from the current
            // tagMargin.
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lParams.setMargins(tagMargin / 2, verticalMargin, tagMargin / 2, verticalMargin);
            btn.setLayoutParams(lParams);
        }

        requestLayout();
    }

    /**
     * Set horizontal padding between tag text and borders.
     * @param unitsType
     *  The desired dimension unit as defined by {@link TypedValue}. Must be one of
     *  the following units: {@link TypedValue#COMPLEX_UNIT_PX},
     *  {@link TypedValue#COMPLEX_UNIT_DIP}, {@link TypedValue#COMPLEX_UNIT_SP},
     *  {@link TypedValue#COMPLEX_UNIT_PT}, {@link TypedValue#COMPLEX_UNIT_IN},
     *  {@link TypedValue#COMPLEX_UNIT_MM}.
     * @param value The new horizontal padding value
     */
    public void setHorizontalPadding(int unitsType, int value) {
        // Keeps the current vertical padding. Tags added later pick up the new value through
        // createTagView.
        horizontalPadding = (int) TypedValue.applyDimension(unitsType, value, getResources().getDisplayMetrics());

        for (TextView btn : tagViews) {
            btn.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        }

        requestLayout();
    }

    /**
     * Set vertical padding between tag text and borders.
     * @param unitsType
     *  The desired dimension unit as defined by {@link TypedValue}. Must be one of
     *  the following units: {@link TypedValue#COMPLEX_UNIT_PX},
     *  {@link TypedValue#COMPLEX_UNIT_DIP}, {@link TypedValue#COMPLEX_UNIT_SP},
     *  {@link TypedValue#COMPLEX_UNIT_PT}, {@link TypedValue#COMPLEX_UNIT_IN},
     *  {@link TypedValue#COMPLEX_UNIT_MM}.
     * @param value The new vertical padding value
     */
    public void setVerticalPadding(int unitsType, int value) {
        // Keeps the current horizontal padding.
        verticalPadding = (int) TypedValue.applyDimension(unitsType, value, getResources().getDisplayMetrics());

        for (TextView btn : tagViews) {
            btn.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        }

        requestLayout();
    }

    /**
     * Set tag text size.
     * @param unitsType
     *  The desired dimension unit as defined by {@link TypedValue}. Must be one of
     *  the following units: {@link TypedValue#COMPLEX_UNIT_PX},
     *  {@link TypedValue#COMPLEX_UNIT_DIP}, {@link TypedValue#COMPLEX_UNIT_SP},
     *  {@link TypedValue#COMPLEX_UNIT_PT}, {@link TypedValue#COMPLEX_UNIT_IN},
     *  {@link TypedValue#COMPLEX_UNIT_MM}.
     * @param value The new tag text size
     */
    public void setTagTextSize(int unitsType, int value) {
        textSize = (int) TypedValue.applyDimension(unitsType, value, getResources().getDisplayMetrics());

        for (TextView btn : tagViews) {
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }

        requestLayout();
    }

    /**
     * Sets the tag normal background color.
     * @param value The tag normal background color value
     */
    public void setBgColorNormal(int value) {
        // Recolours existing tags using their stored state. New tags read the field when they are
        // created.
        bgColorNormal = value;
        for (TextView btn : tagViews) {
            applyTagColors(btn, (Boolean)btn.getTag());
        }
    }

    /**
     * Set tag selected background color.
     * @param value The tag selected background color value
     */
    public void setBgColorSelected(int value) {
        bgColorSelected = value;
        for (TextView btn : tagViews) {
            applyTagColors(btn, (Boolean)btn.getTag());
        }
    }

    /**
     * Set tag normal text color.
     * @param value The tag normal text color value
     */
    public void setForeColorNormal(int value) {
        foreColorNormal = value;
        for (TextView btn : tagViews) {
            applyTagColors(btn, (Boolean)btn.getTag());
        }
    }

    /**
     * Set tag selected text color.
     * @param value The tag selected text color value
     */
    public void setForeColorSelected(int value) {
        foreColorSelected = value;
        for (TextView btn : tagViews) {
            applyTagColors(btn, (Boolean)btn.getTag());
        }
    }

    /**
     * Sets the tag state change listener.
     * @param listener The tag state change listener
     */
    public void setOnTagStateChangeListener(OnTagStateChangeListener listener) { tagStateListener = listener; }

    /**
     * Sets the single value only flag.
     * @param singleValue The single value flag
     */
    public void setSingleValue(boolean singleValue) {
        this.singleValue = singleValue;
    }
}
