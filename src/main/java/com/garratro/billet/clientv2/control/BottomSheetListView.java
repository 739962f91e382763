/*
 * List view that asks its parent not to intercept touches while its content can scroll, so it
 * keeps the gesture inside a container that would otherwise take it.
 */
package com.garratro.billet.clientv2.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class BottomSheetListView extends ListView {
    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * True while the list holds more than fits: it is false only when no children are laid out, or
     * when the first row sits exactly at the top and the last item is visible.
     */
    public boolean shouldDisallowIntercept() {
        if (getChildCount() > 0) {
            final boolean topEdge = getFirstVisiblePosition() == 0 && getChildAt(0).getTop() == 0;
            final boolean bottomEdge = getLastVisiblePosition() == getCount() - 1;
            return !(topEdge && bottomEdge);
        }
        else {
            return false;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (shouldDisallowIntercept()) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (shouldDisallowIntercept()) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }
}
