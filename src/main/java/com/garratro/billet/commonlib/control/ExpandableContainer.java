/*
 * Drives a collapsible section: a header with a title, a branded icon and a toggle button above a
 * content frame whose height is animated between zero and its measured natural height. The toggle
 * button runs only the caller's action; opening and closing happen through expandIfCollapsed and
 * collapseIfExpanded, which post the expand or collapse step onto the content frame's message
 * queue. The expanded flag is the shared state between them. It turns true only when an expand
 * animation ends without being cancelled, and false as soon as a collapse animation starts, so it
 * decides which of the two public calls does anything.
 */
package com.garratro.billet.commonlib.control;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.ViewIds;

public class ExpandableContainer {
    protected ImageView arrowIcon;
    protected ImageButton toggleButton;
    private TextView titleView;
    private FrameLayout contentFrame;
    protected View rootView;
    private ValueAnimator expandAnimator;
    private boolean expanded = false;

    /**
     * Held in a field so each post reuses the same Runnable.
     */
    private Runnable expandAction = () -> expand();

    /**
     * Measures the frame at its current exact width with unbounded height, which gives the height
     * its children need even while the frame's layout height is 0. If the frame has not been laid
     * out yet, its width is 0 and the children are measured against zero width.
     */
    private int measureContentHeight() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(contentFrame.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        contentFrame.measure(widthSpec, heightSpec);
        return contentFrame.getMeasuredHeight();
    }

    /**
     * Writes each animated value into the frame's layout height and asks the root to lay out
     * again, which is what makes the frame grow on screen.
     */
    private void onExpandUpdate(ValueAnimator animation) {
        int newHeight = (Integer) animation.getAnimatedValue();
        contentFrame.getLayoutParams().height = newHeight;
        rootView.requestLayout();
    }

    private void expand() {
        // The animator is built on the first expand and reused afterwards, so its target height is
        // the one measured on that first call and later content changes do not alter it.
        if (expandAnimator == null) {
            expandAnimator = ValueAnimator.ofInt(0, measureContentHeight());
            expandAnimator.setDuration(200).setInterpolator(new AccelerateInterpolator());
            expandAnimator.setRepeatCount(0);
            expandAnimator.addUpdateListener(animation -> onExpandUpdate(animation));
            expandAnimator.addListener(new Animator.AnimatorListener() {
                // ValueAnimator reports onAnimationEnd after onAnimationCancel as well, so this
                // flag keeps a cancelled expand from marking the section expanded.
                private boolean cancelled = false;

                @SuppressWarnings("ConstantConditions")
                @Override
                public void onAnimationCancel(Animator animation) {
                    this.cancelled = true;
                    // A cancelled expand, as done by collapse, snaps the frame shut rather than
                    // leaving it half open.
                    if (contentFrame != null) {
                        contentFrame.getLayoutParams().height = 0;
                        rootView.requestLayout();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                    if (!cancelled) {
                        expanded = true;
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {}

                @Override
                public void onAnimationStart(Animator animation) {
                    // Reset on each start because this listener lives as long as the reused
                    // animator.
                    cancelled = false;
                }
            });
        }
        expandAnimator.start();
    }

    private Runnable collapseAction = () -> collapse();

    @SuppressWarnings("ConstantConditions")
    private void onCollapseUpdate(ValueAnimator animation) {
        if (contentFrame != null) {
            contentFrame.getLayoutParams().height = (Integer) animation.getAnimatedValue();
            rootView.requestLayout();
        }
    }

    private void collapse() {
        // Collapsing while an expand is still running only cancels it; the cancel listener above
        // already sets the height to 0, so no second animation is started.
        if (expandAnimator != null && expandAnimator.isRunning()) {
            expandAnimator.cancel();
            return;
        }

        // Starts from the frame's current laid-out height, so a frame at 300px shrinks from 300 to
        // 0 over 200 ms.
        ValueAnimator va = ValueAnimator.ofInt(contentFrame.getHeight(), 0);
        va.setDuration(200).setInterpolator(new DecelerateInterpolator());
        va.setRepeatCount(0);
        va.addUpdateListener(animation -> onCollapseUpdate(animation));

        va.addListener(new Animator.AnimatorListener() {
            @SuppressWarnings("ConstantConditions")
            @Override
            public void onAnimationCancel(Animator animation) {
                // On cancel the frame is forced to 0 so it never stays partly open.
                if (contentFrame != null) {
                    contentFrame.getLayoutParams().height = 0;
                    rootView.requestLayout();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {}

            @Override
            public void onAnimationRepeat(Animator animation) {}

            @Override
            public void onAnimationStart(Animator animation) {
                // Cleared at the start rather than the end, so a collapse in progress already
                // counts as collapsed and a new expandIfCollapsed can run.
                expanded = false;
            }
        });
        va.start();
    }

    /**
     * Looks up the child views by fixed ids inside root, so root must contain the expandable
     * layout. A null toggleAction leaves the button clickable but without effect.
     */
    public ExpandableContainer(View root, String title, Runnable toggleAction) {
        rootView = root;
        contentFrame = root.findViewById(ViewIds.expandableContent);

        arrowIcon = root.findViewById(ViewIds.expandableLogo);
        ClientSettings.getInstance().setBrandingImage(arrowIcon, ClientSettings.getInstance().getHeaderLogo());

        toggleButton = root.findViewById(ViewIds.expandableToggle);
        toggleButton.setColorFilter(ClientSettings.getInstance().getAccentColor());
        toggleButton.setOnClickListener(v -> {
            if (toggleAction != null) {
                toggleAction.run();
            }
        });

        titleView = root.findViewById(ViewIds.expandableTitle);
        setTitle(title);
    }

    public View getToggleButton() {
        return toggleButton;
    }

    public void collapseIfExpanded() {
        if (contentFrame != null && expanded) {
            // Posting runs the collapse after pending layout work on the UI thread, so the frame
            // has a real height to start from.
            contentFrame.post(collapseAction);
        }
    }

    public void postToTitle(Runnable aCallback) {
        titleView.post(aCallback);
    }

    private void addContent(View content) {
        contentFrame.addView(content);
    }

    public void clearContent() {
        // The removal is posted, so the old views are still attached when this returns.
        contentFrame.post(contentFrame::removeAllViews);
    }

    public void setTitle(String title) {
        if (titleView != null) {
            titleView.setTextColor(ClientSettings.getInstance().getPrimaryDarkColor());
            titleView.setText(title);
        }
    }

    public void setContent(View content) {
        clearContent();
        // Both steps are posted to the same queue, so the old views are removed before the new one
        // is added.
        contentFrame.post(() -> addContent(content));
    }

    public void expandIfCollapsed() {
        if (contentFrame != null && !expanded) {
            // Posted so that the measurement in expand happens after layout has given the frame
            // its width.
            contentFrame.post(expandAction);
        }
    }
}
