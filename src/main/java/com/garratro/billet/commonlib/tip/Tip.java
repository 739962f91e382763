package com.garratro.billet.commonlib.tip;

import android.content.Context;
import android.view.View;

import com.garratro.billet.commonlib.tip.animation.TipAnimation;
import com.garratro.billet.commonlib.tip.target.RectTarget;
import com.garratro.billet.commonlib.tip.target.TipTarget;
import com.garratro.billet.commonlib.utils.ViewUtils;

/**
 * Implements the core interface for showing tooltips attached
 * to a view. Created using a {@code parent} view and by
 * configuring other aspects of the tooltip using the
 * available {@code set...} methods.
 */
public class Tip {

    private Context context;
    private TipLayout layout;

    /**
     * Constructs a new {@code Tip} anchored to the provided
     * {@code parent} view. The tooltip is not shown at
     * this point. To show, {@link #anchorTo(View, TipTarget, boolean, int)}
     * and {@link #show()} must be called.
     *
     * @param parent The view to which the tooltip belongs to
     */
    public Tip(View parent) {
        this.context = parent.getContext();
        layout = new TipLayout(context, this);
        // Starts unanchored with a rectangle target and zero offset. A tip shown without anchorTo
        // is therefore placed as if it had no anchor (position 4).
        layout.configure(null, new RectTarget(), 0, false);
        // The insertion index is the parent's child count at construction time, not at show time.
        layout.setParentView(parent);
    }

    private Tip configureLayout(View anchor, TipTarget target, int offset,
                                boolean anchorClickable) {
        layout.configure(anchor, target, offset, anchorClickable);

        return this;
    }

    /**
     * Destroys any resources created by this object.
     */
    public void destroy() {
        // Removes the overlay at once, with no animation and no dismiss callback.
        if (layout != null) {
            layout.destroy();
            layout = null;
        }
    }

    /**
     * Dismisses the tooltip with its hide animations and transition.
     *
     * @param orderly {@code true} to notify the dismiss listener when done
     */
    public void dismiss(boolean orderly) {
        // Only the first call has an effect. The layout reference is dropped at once while the
        // hide animation still runs, so the setters and show() need a new Tip afterwards.
        if (layout != null) {
            layout.animateOut(orderly);
            // Later calls to dismiss or destroy do nothing, because layout is now null.
            layout = null;
        }
    }

    /**
     * Sets the layout which defines the content of the {@code Tip}.
     * The content is a {@code TipContent} instance which defines
     * how the content of the tooltip appears.
     *
     * @param content       the tooltip content definition
     * @param showAnimation animation used when showing the content
     * @param hideAnimation animation used when hiding the content
     */
    public Tip setContent(TipContent content,
                          TipAnimation showAnimation,
                          TipAnimation hideAnimation) {
        layout.setContent(content, showAnimation, hideAnimation);

        return this;
    }

    /**
     * Sets the transitions used when showing/hiding the tooltip.
     *
     * @param showTransition transition used when showing
     * @param hideTransition transition used when hiding
     */
    public Tip setTransitions(Transition showTransition,
                              Transition hideTransition) {
        layout.setTransitions(showTransition, hideTransition);

        return this;
    }

    /**
     * Sets a listener to receive callbacks on specific events for the
     * {@code Tip} tooltip.
     *
     * @param l the dismiss listener
     */
    public Tip setDismissListener(DismissListener l) {
        layout.setDismissListener(l);

        return this;
    }

    /**
     * Anchors the tooltip relative to the provided view.
     *
     * @param anchor the anchor which the tooltip is attached to
     * @param target the target which specifies how to visualize the
     *               anchor
     * @param clear  {@code true} to pass taps on the target to the anchor,
     *               {@code false} otherwise
     * @param value  offset around the anchor, in dp
     */
    public Tip anchorTo(View anchor, TipTarget target, boolean clear, int value) {
        // The arguments are reordered here: clear becomes the anchorClickable flag, and the dp
        // value is converted to pixels.
        return configureLayout(anchor, target, ViewUtils.dpToPx(context, value), clear);
    }

    /**
     * Shows the tooltip if not shown before. If anchored, the tooltip
     * remains anchored until it is dismissed.
     */
    public void show() {
        // Runs prepare then enter. It must follow setContent, because the content view is built
        // from the content set at this point.
        layout.show();
    }

    /**
     * Listens for events when a {@code Tip} tooltip is dismissed.
     */
    public interface DismissListener {

        /**
         * Called when a tooltip is dismissed
         */
        void onDismiss();
    }

    /**
     * Darkens the screen around the target (the default), or leaves it clear.
     */
    public Tip setDimmed(boolean dimmed) {
        layout.setBackgroundColor(dimmed ? 0xcc000000 : 0x00000000);

        return this;
    }

    /**
     * Whether a tap anywhere dismisses the tooltip (the default); otherwise only its content does.
     */
    public Tip setDismissible(boolean dismissible) {
        layout.setDismissible(dismissible);

        return this;
    }
}
