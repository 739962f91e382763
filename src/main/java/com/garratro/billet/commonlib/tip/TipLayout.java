/*
 * Full-screen overlay that Tip drives: it draws the scrim color and, when a transition is set, the
 * target into an offscreen bitmap behind its children, places content in the free space around the
 * anchor, and routes taps. Tip calls configure and setParentView at construction. show then runs
 * prepare (target sizing, side choice, content views, scrim bitmap) and enter (insert into the
 * parent, show transition, content fade-in). Dismissal runs the chain animateOut,
 * runExitTransition and onExitFinished, which removes the view, frees the bitmap and notifies the
 * listener only for orderly dismissals. destroy skips the animations and the listener.
 */
package com.garratro.billet.commonlib.tip;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.garratro.billet.commonlib.tip.animation.TipAnimation;
import com.garratro.billet.commonlib.tip.target.RectTarget;
import com.garratro.billet.commonlib.tip.target.TipTarget;

import java.util.ArrayList;
import java.util.List;

class TipLayout extends RelativeLayout {

    private static final TipTarget DEFAULT_TARGET = new RectTarget();
    /**
     * These three constants are null and serve as empty markers for the content, the content view
     * and the anchor.
     */
    private static final TipContent NO_CONTENT = null;
    private static final View NO_VIEW = null;
    private static final View NO_ANCHOR = null;
    private Tip.DismissListener dismissListener;
    private View contentView;
    private TipContent content;
    private TipAnimation showAnimation;
    private TipAnimation hideAnimation;
    private TipTarget target = DEFAULT_TARGET;
    /**
     * contents, contentViews, showAnimations and hideAnimations are read by the same index i, so
     * they must be the same length. addViews fills contentViews in the order of contents.
     */
    private List<TipContent> contents;
    private List<View> contentViews;
    private List<TipAnimation> showAnimations;
    private List<TipAnimation> hideAnimations;
    private boolean dismissing;
    /**
     * Child index in parent at which enter inserts this view, taken when setParentView runs.
     */
    private int insertIndex;
    /**
     * Color filled into the bitmap on each draw; setBackgroundColor replaces it instead of setting
     * a view background.
     */
    private int scrimColor;
    private boolean dismissible;
    private Tip owner;
    private Paint paint;
    /**
     * ARGB bitmap holding the scrim, sized to the parent; it stays null until allocateBuffer sees
     * a measured parent.
     */
    private Bitmap buffer;
    private Point bottomInset;
    private Point rightInset;
    private ViewGroup parent;
    private View anchor;
    private int offset;
    /**
     * Read by createArrowLayout; starts at 3 and is replaced by computePosition in prepare.
     */
    private int position;
    private boolean anchorClickable;
    /**
     * True while a touch that went down inside the target has not moved out of it.
     */
    private boolean touchInside;
    private Transition showTransition = Transition.NONE;
    private Transition hideTransition = Transition.NONE;

    public TipLayout(Context context, Tip parent) {
        super(context);
        initialize(parent);
    }

    /**
     * Adds the main content inside a holder sized by createArrowLayout, then all extra contents
     * inside a full-screen holder. Both holders become children of this layout, main first.
     */
    private void addViews() {
        if (hasContent()) {
            FrameLayout holder = createArrowLayout();
            // The content view is created once and kept. It starts transparent so that
            // animateContentIn or animateOut controls when it shows.
            if (contentView == NO_VIEW) {
                contentView = content.createView(getContext(), owner, holder);
                contentView.setAlpha(0f);
            }
            holder.addView(contentView);
            addView(holder);
        }

        if (hasContents()) {
            RelativeLayout holder = createContentLayout();
            View current;
            for (int i = 0; i < contents.size(); i++) {
                current = contents.get(i).createView(getContext(), owner, holder);
                // Extra items without a show animation stay opaque from the start.
                if (showAnimations.get(i) != TipAnimation.NONE) {
                    current.setAlpha(0f);
                }

                contentViews.add(current);
                holder.addView(current);
            }

            addView(holder);
        }
    }

    /**
     * Recycles any earlier bitmap before making one that matches the parent's measured size, in
     * ARGB_8888 so the scrim's alpha is kept.
     */
    private void allocateBuffer() {
        if (buffer != null) {
            buffer.recycle();
        }

        // The bitmap needs the parent's measured size; with a width or height of 0, no new bitmap
        // is created.
        if (parent.getMeasuredWidth() > 0 && parent.getMeasuredHeight() > 0) {
            buffer =
                    Bitmap.createBitmap(parent.getMeasuredWidth(), parent.getMeasuredHeight(),
                            Bitmap.Config.ARGB_8888);
        }
    }

    // Picks the side of the target with the most free space (0 left, 1 top,
    // 2 right, 3 bottom); 4 when there is no anchor.
    private void computePosition(ViewGroup parent, TipTarget target) {
        if (anchor == NO_ANCHOR) {
            position = 4;
        } else {
            int left = target.getLeft();
            int top = target.getTop();
            // Right and bottom spaces are measured from the target's far edges to the parent's
            // size.
            int right = parent.getWidth() - target.getRight();
            int bottom = parent.getHeight() - target.getBottom();
            int[] spaces = new int[] { left, top, right, bottom };

            int largest = 0;
            for (int i = 1; i < 4; i++) {
                // Using >= lets a later side win a tie: spaces 100, 200, 100, 200 give 3, bottom.
                if (spaces[i] >= spaces[largest]) {
                    largest = i;
                }
            }

            position = largest;
        }
    }

    /**
     * Also drops parent and owner, so a later detach finds no parent and does nothing.
     */
    private void releaseBuffer() {
        if (buffer != null) {
            buffer.recycle();
        }

        buffer = null;
        parent = null;
        owner = null;
    }

    /**
     * Runs after the hide transition, or at once when there is none. The listener is called only
     * for orderly dismissals, and only after the view has already been removed.
     */
    private void onExitFinished(final boolean orderly) {
        detach();
        releaseBuffer();

        boolean end = orderly;

        if (end && dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    private boolean hasContents() {
        return !contents.isEmpty();
    }

    private boolean hasContent() {
        return content != NO_CONTENT;
    }

    /**
     * Full-screen holder for extra contents, kept clear of the status bar at the top and of the
     * ScreenUtils bottom and right insets.
     */
    private RelativeLayout createContentLayout() {
        LayoutParams params =
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        RelativeLayout content = new RelativeLayout(getContext());
        params.topMargin = ScreenUtils.getStatusBarHeight(getContext());
        params.bottomMargin = bottomInset.y;
        params.rightMargin = rightInset.x;
        content.setLayoutParams(params);

        return content;
    }

    // Holder for the main content, placed in the free space on the chosen side of the target.
    private FrameLayout createArrowLayout() {
        int holderWidth;
        int holderHeight;
        int axis;

        switch (position) {
            case 0:
                // Left side: as wide as the space left of the target and as tall as the parent
                // less the status bar.
                holderWidth = target.getLeft();
                holderHeight = parent.getHeight() - ScreenUtils.getStatusBarHeight(getContext());
                axis = RelativeLayout.ALIGN_PARENT_LEFT;

                break;
            case 1:
                holderWidth = parent.getWidth();
                // The status bar is subtracted because the top margin below also applies. For
                // example, target top 500 and status bar 60 give a height of 440.
                holderHeight = target.getTop() - ScreenUtils.getStatusBarHeight(getContext());

                axis = RelativeLayout.ALIGN_PARENT_TOP;
                break;
            case 2:
                // Right side: the space between the target's right edge and the right inset.
                holderWidth = parent.getWidth() - rightInset.x - target.getRight();
                holderHeight = parent.getHeight() - ScreenUtils.getStatusBarHeight(getContext());

                axis = RelativeLayout.ALIGN_PARENT_RIGHT;
                break;
            case 3:
                holderWidth = parent.getWidth();
                // Bottom side: the space below the target down to the bottom inset; for example,
                // parent 2000, inset 100 and target bottom 1200 give 700.
                holderHeight = (parent.getHeight() - bottomInset.y) - target.getBottom();
                axis = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
            case 4:
                // No anchor: the whole parent inside the insets and the status bar, aligned to the
                // bottom.
                holderWidth = parent.getWidth() - rightInset.x;
                holderHeight = (parent.getHeight() - bottomInset.y) - ScreenUtils.getStatusBarHeight(getContext());

                axis = RelativeLayout.ALIGN_PARENT_BOTTOM;
                break;
            default:
                holderWidth = 0;
                holderHeight = 0;
                axis = 0;
                break;
        }

        int statusBarHeight = ScreenUtils.getStatusBarHeight(getContext());

        // The same margins keep every holder off the status bar and off the bottom and right
        // insets.
        LayoutParams contentParams = new LayoutParams(holderWidth, holderHeight);
        contentParams.addRule(axis);
        contentParams.topMargin = statusBarHeight;
        contentParams.bottomMargin = bottomInset.y;
        contentParams.rightMargin = rightInset.x;

        FrameLayout content = new FrameLayout(getContext());
        content.setLayoutParams(contentParams);

        return content;
    }

    /**
     * Sets the defaults: tap-to-dismiss on, the dark scrim, bottom position and no content, and
     * reads the insets once.
     */
    private void initialize(Tip owner) {
        setLayoutParams(new LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        this.owner = owner;
        dismissible = true;
        dismissing = false;
        showAnimations = new ArrayList<>();
        hideAnimations = new ArrayList<>();
        content = NO_CONTENT;
        contentView = NO_VIEW;
        contents = new ArrayList<>();
        contentViews = new ArrayList<>();
        scrimColor = 0xcc000000;
        offset = 0;
        position = 3;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        bottomInset = ScreenUtils.getBottomInset(getContext());
        rightInset = ScreenUtils.getRightInset(getContext());
    }

    /**
     * Plays the hide transition, if any, then finishes the exit through onExitFinished; with no
     * transition, the exit finishes at once within this call.
     */
    private void runExitTransition(final boolean orderly) {
        List<Animator> animators = new ArrayList<>();

        if (hideTransition != Transition.NONE) {
            animators.add(hideTransition.createAnimator(this, target));
        }

        AnimatorSet animatorSet = new AnimatorSet();
        if (animators.isEmpty()) {
            onExitFinished(orderly);
        } else {
            animatorSet.playSequentially(animators);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    onExitFinished(orderly);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animatorSet.start();
        }
    }

    private void enter() {
        // Inserted at the index recorded by setParentView, so children the parent gained after
        // that call stay above this overlay.
        parent.addView(this, insertIndex);

        // The content appears only after the show transition ends; without one, the target is
        // revealed directly and the content starts at once.
        if (showTransition != Transition.NONE) {
            showTransition.createAnimatorWithListener(this, target,
                    new Transition.EndListener() {
                        @Override
                        public void onEnd() {
                            animateContentIn();
                        }
                    }).start();
        } else {
            target.reveal();
            animateContentIn();
        }
    }

    /**
     * All content show animations play together. Views without an animation are made opaque at
     * once when nothing animates, otherwise when the set ends.
     */
    private void animateContentIn() {
        List<Animator> animators = new ArrayList<>();

        if (showAnimation != TipAnimation.NONE) {
            animators.add(showAnimation.createAnimator(contentView));
        }

        if (!showAnimations.isEmpty()) {
            TipAnimation animation;
            for (int i = 0; i < contents.size(); i++) {
                animation = showAnimations.get(i);
                if (animation != TipAnimation.NONE) {
                    animators.add(animation.createAnimator(contentViews.get(i)));
                }
            }
        }

        AnimatorSet animatorSet = new AnimatorSet();
        if (animators.isEmpty()) {
            if (hasContent()) {
                getContentView().setAlpha(1f);
            }
            for (View view : contentViews) {
                view.setAlpha(1f);
            }
        } else {
            animatorSet.playTogether(animators);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The main content view always starts transparent, so without its own
                    // animation it is shown here.
                    if (hasContent() &&
                            showAnimation == TipAnimation.NONE) {
                        getContentView().setAlpha(1f);
                    }

                    for (int i = 0; i < showAnimations.size(); i++) {
                        if (showAnimations.get(i) == TipAnimation.NONE) {
                            contentViews.get(i).setAlpha(1f);
                        }
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animatorSet.start();
        }
    }

    private void detach() {
        if (parent != null) {
            parent.removeView(this);
        }
    }

    public void setContent(TipContent layout,
                           TipAnimation showAnimation,
                           TipAnimation hideAnimation) {
        content = layout;
        this.showAnimation = showAnimation;
        this.hideAnimation = hideAnimation;
    }

    public void setDismissListener(Tip.DismissListener l) {
        dismissListener = l;
    }

    /**
     * Sets the parent view this tooltip is later inserted into,
     * on top of its current children.
     *
     * @param parent the view group to show in
     */
    public void setParentView(View parent) {
        // The parent must be a ViewGroup; the cast fails otherwise.
        this.parent = (ViewGroup) parent;
        insertIndex = this.parent.getChildCount();
    }


    /**
     * Sets the transitions used when showing/hiding the tooltip.
     *
     * @param showTransition transition used when showing
     * @param hideTransition transition used when hiding
     */
    public void setTransitions(Transition showTransition,
                               Transition hideTransition) {
        this.showTransition = showTransition;
        this.hideTransition = hideTransition;
    }

    /**
     * Anchors the tooltip relative to the provided view.
     *
     * @param anchor the anchor which the tooltip is attached to
     * @param target the target which specifies how to visualize the
     *               anchor
     * @param offset offset around the anchor, in pixels
     * @param clear  {@code true} to pass taps on the target to the anchor,
     *               {@code false} otherwise
     */
    public void configure(View anchor, TipTarget target,
                          int offset, boolean clear) {
        // Only stores the values; they take effect when prepare passes them to the target.
        this.anchor = anchor;
        this.target = target;
        this.offset = offset;
        anchorClickable = clear;
    }

    /**
     * Shows the tooltip along with animating its content.
     *
     * @see #animateOut(boolean)
     */
    public void show() {
        // prepare must come first, because enter adds this view and starts animations on the views
        // and bitmap that prepare creates.
        prepare();
        enter();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (buffer != null) {
            // Each draw starts from a fresh scrim fill. The target is painted into it only when a
            // show or hide transition is set, and super then draws the children over the bitmap;
            // with no bitmap, only the children are drawn.
            buffer.eraseColor(scrimColor);
            if (target != null &&
                    (showTransition != Transition.NONE
                            || hideTransition != Transition.NONE)) {
                Canvas c = new Canvas(buffer);
                target.draw(c);
            }

            canvas.drawBitmap(buffer, 0f, 0f, paint);
        }

        super.dispatchDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Lets every content refresh after each layout pass, once the children have been placed.
        if (content != NO_CONTENT) {
            content.refresh();
        }

        for (TipContent item : contents) {
            item.refresh();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A tap counts for the anchor only if it goes down inside the target and never
                // moves out.
                touchInside = target.contains(event);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!target.contains(event)) {
                    touchInside = false;
                }

                break;
            }
            case MotionEvent.ACTION_UP: {

                // Dismissal starts before the click is forwarded, so the anchor's click runs while
                // the tip animates out.
                if (dismissible && !dismissing) {
                    animateOut(true);
                }

                if (anchor != null && anchorClickable && touchInside && target.contains(event)) {
                    anchor.performClick();
                }

                break;
            }
        }

        // Returning true consumes every touch that reaches this layout, so views under the overlay
        // get none; the anchor only gets the forwarded click.
        return true;
    }

    /**
     * Returns the content {@code View} instance that is added to
     * the {@code Tip} hierarchy.
     *
     * @return the content view of the tooltip
     */
    public View getContentView() {
        // Null until addViews creates the main content, and stays null when no content is set.
        return contentView;
    }

    /**
     * Destroys any resources created by this object.
     */
    void destroy() {
        // Removes the view and frees the bitmap with no hide animation and no listener call.
        detach();
        releaseBuffer();
    }

    /**
     * Prepares the needed views, buffers, etc.
     */
    public void prepare() {

        // Order matters. The target is sized around the anchor first, computePosition reads its
        // edges, createArrowLayout inside addViews reads position, and the bitmap uses the
        // parent's measured size.
        target.prepare(anchor, parent, offset, getContext());
        computePosition(parent, target);
        addViews();
        allocateBuffer();
    }

    @Override
    public void setBackgroundColor(int color) {
        // Only the scrim color changes; Tip.setDimmed passes 0xcc000000 or fully transparent.
        scrimColor = color;
    }

    /**
     * Hides the tooltip contents, then runs the hide transition
     * and removes the tooltip.
     *
     * @param orderly {@code true} to notify the dismiss listener when done
     */
    void animateOut(final boolean orderly) {
        // Set first, so a tap during the hide animations does not start another dismissal.
        dismissing = true;
        List<Animator> animators = new ArrayList<>();

        // Without its own hide animation, the main content is hidden at once rather than left
        // visible during the exit transition.
        if (hideAnimation != TipAnimation.NONE) {
            animators.add(hideAnimation.createAnimator(contentView));
        } else if (hasContent()) {
            getContentView().setAlpha(0f);
        }

        if (!hideAnimations.isEmpty()) {
            TipAnimation animation;
            for (int i = 0; i < contents.size(); i++) {
                animation = hideAnimations.get(i);
                if (animation != TipAnimation.NONE) {
                    animators.add(animation.createAnimator(contentViews.get(i)));
                }
            }
        }

        AnimatorSet animatorSet = new AnimatorSet();
        // When nothing animates, the extra items are hidden and the exit transition starts
        // directly; otherwise it starts when all hide animations end.
        if (animators.isEmpty()) {
            for (View v : contentViews) {
                v.setAlpha(0f);
            }
            runExitTransition(orderly);
        } else {
            animatorSet.playTogether(animators);
            animatorSet.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    runExitTransition(orderly);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animatorSet.start();
        }
    }

    /**
     * Read on ACTION_UP. False leaves dismissal to the content, such as the reset button of
     * ResetTipContent, which calls Tip.dismiss.
     */
    void setDismissible(boolean dismissible) {
        this.dismissible = dismissible;
    }
}
