/*
 * Draws a pill-shaped button as a FrameLayout holding two centred copies of its label, one for the
 * resting look and one for the pressed look, and shows one at a time by swapping visibility and
 * the view's background drawable. Its own touch listener drives the pressed state and fires the
 * click, so clicks go through performClick only after a press that both starts and ends inside the
 * view. Enabling or disabling fades the resting content and background between 35% and full
 * opacity. showProgress disables the button and fades in an indeterminate spinner on top, and
 * enabling again hides it.
 */
package com.garratro.billet.commonlib.control;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatTextView;

import com.garratro.billet.commonlib.StyleableAttrs;
import com.garratro.billet.commonlib.ColorResources;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class CommonButtonLight extends FrameLayout {
    private String text;

    private int textSize;

    /**
     * The two layouts and text views are built once and live for the life of the view; setContent
     * only adds or removes the text views, never the layouts.
     */
    private final LinearLayout normalLayout;
    private final LinearLayout pressedLayout;

    private final AppCompatTextView normalText;
    private final AppCompatTextView pressedText;

    private final GradientDrawable normalBackground;
    private final GradientDrawable pressedBackground;

    /**
     * True from a touch-down until the touch ends, is cancelled or leaves the view; a click fires
     * on touch-up only while this is still true.
     */
    private boolean pressed;
    /**
     * Shadows View's own enabled flag; isEnabled, setEnabled, the touch listener and performClick
     * all read this field rather than the framework state.
     */
    private boolean enabled = true;
    /**
     * True while the spinner is shown; cleared only by the fade-in run after the button is enabled
     * again.
     */
    private boolean loading = false;

    /**
     * Created lazily on the first showProgress call and reused afterwards.
     */
    private ProgressBar progressBar;

    private final int primaryColor;
    private final int whiteColor;

    public CommonButtonLight(Context context) {
        this(context, null);
    }

    public CommonButtonLight(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonButtonLight(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Layout preview has no client settings, so a preview colour from resources stands in for
        // the themed colour.
        this.primaryColor = isInEditMode()
                ? ViewUtils.getColor(getContext(), ColorResources.previewAccent)
                : ClientSettings.getInstance().getPrimaryDarkColor();
        this.whiteColor = ViewUtils.getColor(getContext(), android.R.color.white);

        this.normalLayout = this.createLayout();
        this.pressedLayout = this.createLayout();

        final int marginVertical = ViewUtils.dpToPx(getContext(), 8),
                marginHorizontal = ViewUtils.dpToPx(getContext(), 24);
        // The cast holds because createLayout gives each layout FrameLayout params; the same
        // params object is then shared by both layouts, so both get 24dp side margins and 8dp top
        // and bottom margins.
        final LayoutParams params = (LayoutParams) this.normalLayout.getLayoutParams();
        params.setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical);

        this.normalLayout.setLayoutParams(params);
        this.pressedLayout.setLayoutParams(params);

        // Default text size: 13sp converted to pixels, replaced below when the XML sets a positive
        // textSize.
        this.textSize = ViewUtils.spToPx(getContext(), 13);

        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params1.gravity = Gravity.CENTER;

        this.normalText = new AppCompatTextView(getContext());
        this.normalText.setText(null);
        this.normalText.setLayoutParams(params1);
        this.normalText.setMaxLines(1);
        // Keeps the current typeface but forces the normal (non-bold) style, so both states render
        // the label with the same weight.
        this.normalText.setTypeface(this.normalText.getTypeface(), Typeface.NORMAL);

        this.pressedText = new AppCompatTextView(getContext());
        this.pressedText.setText(null);
        this.pressedText.setLayoutParams(params1);
        this.pressedText.setMaxLines(1);
        this.pressedText.setTypeface(this.normalText.getTypeface(), Typeface.NORMAL);

        this.text = null;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.CommonButtonLight);

            // The size must be read before setContent runs, because setContent applies textSize to
            // both text views.
            this.textSize = this.readDimension(ta, StyleableAttrs.CommonButtonLight_textSize, this.textSize);

            int resourceId;
            // A string resource reference wins over a literal string; if either lookup fails, text
            // stays null and the button shows no label.
            try {
                resourceId = ta.getResourceId(StyleableAttrs.CommonButtonLight_text, 0);
            } catch (Exception e) {
                resourceId = 0;
            }

            if (resourceId != 0) {
                try {
                    this.text = getResources().getString(resourceId);
                } catch (Resources.NotFoundException e) {
                }
            } else {
                try {
                    this.text = ta.getString(StyleableAttrs.CommonButtonLight_text);
                } catch (Exception e) {
                }
            }

            this.setContent(this.text);

            ta.recycle();
        }

        // Resting look: primary-coloured fill with a white outline; pressed look inverts it to a
        // white fill with a primary outline, matching the text colours chosen in setContent.
        this.normalBackground = this.createBackground(this.primaryColor, this.whiteColor);
        this.pressedBackground = this.createBackground(this.whiteColor, this.primaryColor);

        this.addView(this.normalLayout);
        this.addView(this.pressedLayout);

        // Starts in the resting look, which also installs normalBackground as the view background.
        this.showNormal();

        this.setOnTouchListener(this.touchListener);
    }

    /**
     * Builds one wrap-content horizontal row centred inside the frame; its FrameLayout params are
     * what the constructor later casts and adds margins to.
     */
    private LinearLayout createLayout() {
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;

        final LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(params);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);

        return layout;
    }

    /**
     * Both drawables use a 20dp radius on all four corners and a 1dp stroke; the array holds one x
     * and one y radius per corner, hence eight equal values.
     */
    private GradientDrawable createBackground(int color, int borderColor) {
        final int strokeWidth = ViewUtils.dpToPx(getContext(), 1),
                radius = ViewUtils.dpToPx(getContext(), 20);

        final GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadii(new float[]{
                radius, radius, radius, radius, radius, radius, radius, radius
        });
        drawable.setColor(color);
        drawable.setStroke(strokeWidth, borderColor);

        return drawable;
    }

    /**
     * Returns a pixel size for the attribute, rounded to an int, or defaultValue when the
     * attribute is missing, not positive or cannot be read. A resource reference is resolved
     * through Resources, otherwise the inline value is used; for example 13.6px rounds to 14,
     * while 0 or a negative value falls back to the default.
     */
    private int readDimension(TypedArray ta, int attributeId, int defaultValue) {
        int resourceId;
        try {
            resourceId = ta.getResourceId(attributeId, 0);
        } catch (Exception e) {
            resourceId = 0;
        }

        try {
            if (resourceId != 0) {
                float value = getResources().getDimension(resourceId);
                if (value > 0) {
                    return Math.round(value);
                }
            } else {
                float value = ta.getDimension(attributeId, defaultValue);
                if (value > 0) {
                    return Math.round(value);
                }
            }
        } catch (Exception e) {
        }

        return defaultValue;
    }

    private final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // While disabled, every event is consumed and ignored, so neither the pressed look nor
            // a click can happen.
            if (!CommonButtonLight.this.enabled) {
                return true;
            }

            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                CommonButtonLight.this.showPressed();
                CommonButtonLight.this.pressed = true;
                return true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Sliding out of the view drops the press for good: moving back inside does not
                // restore it, so the following touch-up fires no click.
                if (CommonButtonLight.this.pressed && !isTouchInside(v, event)) {
                    CommonButtonLight.this.pressed = false;
                    CommonButtonLight.this.showNormal();
                }
                return true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                CommonButtonLight.this.pressed = false;
                CommonButtonLight.this.showNormal();
                return true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (CommonButtonLight.this.pressed) {
                    CommonButtonLight.this.pressed = false;
                    CommonButtonLight.this.showNormal();
                    // Resetting pressed and the look before the click means the listener sees the
                    // button already in its resting state.
                    CommonButtonLight.this.performClick();
                }
                return true;
            }

            // Other actions, such as extra pointers, are not consumed.
            return false;
        }
    };

    /**
     * Event coordinates are local to the view while its left/top/right/bottom are in the parent's
     * space, so the point is shifted by left and top before testing. With left 100 and width 200
     * the rectangle spans 100 to 299; a touch at local x 250 becomes 350 and counts as outside.
     */
    private boolean isTouchInside(View view, MotionEvent event) {
        final Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        return rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY());
    }

    /*
     *  Контент
     */

    private void applyAlpha(ValueAnimator animation) {

        // Only the resting layout and background fade; the pressed layout is untouched, and
        // setEnabled forces the resting look before a fade-out begins.
        this.normalLayout.setAlpha((Float) animation.getAnimatedValue());

        // Maps the animated 0..1 opacity onto the drawable's 0..255 alpha; for example 0.35 gives
        // round(89.25) = 89.
        final int alpha = Math.round(255 * ((Float) animation.getAnimatedValue()));
        this.normalBackground.setAlpha(alpha);
    }

    private void showPressed() {
        this.setBackground(this.pressedBackground);
        this.pressedLayout.setVisibility(View.VISIBLE);
        this.normalLayout.setVisibility(View.INVISIBLE);
    }

    private void showNormal() {
        this.setBackground(this.normalBackground);
        this.pressedLayout.setVisibility(View.INVISIBLE);
        this.normalLayout.setVisibility(View.VISIBLE);
    }

    private void setContent(String text) {
        // Empty text is stored as null, so getText never returns an empty string.
        this.text = TextUtils.isEmpty(text) ? null : text;

        if (!TextUtils.isEmpty(this.text)) {
            this.normalText.setText(this.text);
            this.normalText.setTextColor(this.whiteColor);
            this.normalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
            // addView would fail for a view that already has a parent, so the text views are added
            // only if they are not in their layout yet; repeated calls just update text, colour
            // and size.
            if (this.normalLayout.indexOfChild(this.normalText) == -1) {
                this.normalLayout.addView(this.normalText);
            }

            this.pressedText.setText(this.text);
            this.pressedText.setTextColor(this.primaryColor);
            this.pressedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
            if (this.pressedLayout.indexOfChild(this.pressedText) == -1) {
                this.pressedLayout.addView(this.pressedText);
            }
        } else {
            this.pressedText.setText(null);
            this.normalText.setText(null);

            // Removing the text views leaves both layouts empty, so a button without text shows
            // just its background.
            this.normalLayout.removeView(this.normalText);
            this.pressedLayout.removeView(this.pressedText);
        }
    }

    public String getText() {
        return TextUtils.isEmpty(this.text) ? null : this.text;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Runs the 200ms linear fade for the current enabled value: 0.35 to 1.0 when enabled, 1.0 to
     * 0.35 when disabled. When the button becomes enabled while a spinner is showing, the spinner
     * is faded out and loading is cleared at the same moment the fade starts.
     */
    private void animateTransition() {
        final ValueAnimator animator = this.enabled
                ? ValueAnimator.ofFloat(0.35f, 1.0f)
                : ValueAnimator.ofFloat(1.0f, 0.35f);
        animator.setDuration(200l)
                .setInterpolator(null);
        animator.setRepeatCount(0);
        animator.addUpdateListener(animation -> applyAlpha(animation));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animator.start();

        if (this.enabled && this.loading) {
            ViewUtils.setVisibilityAnimated(this.progressBar, INVISIBLE);
            this.loading = false;
        }
    }

    public void showProgress() {
        if (this.enabled) {
            this.setEnabled(false);
        }

        if (!this.loading) {
            if (this.progressBar == null) {
                // The spinner is sized once, from the button's current width and height at that
                // moment, as the smaller side minus 2dp; for a 300x40 px button at 2x density that
                // is 40 - 4 = 36 px square.
                final int progressSize = Math.min(this.getWidth(), this.getHeight()) - ViewUtils.dpToPx(getContext(), 2);
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(progressSize, progressSize);
                params.gravity = Gravity.CENTER;

                this.progressBar = new ProgressBar(this.getContext());
                this.progressBar.setLayoutParams(params);
                this.progressBar.setIndeterminate(true);
                this.progressBar.setIndeterminateTintList(ColorStateList.valueOf(ClientSettings.getInstance().getAccentColor()));
                // Starts fully transparent and invisible so the animated visibility change below
                // can fade it in.
                this.progressBar.setAlpha(0.0f);
                this.progressBar.setVisibility(INVISIBLE);
                this.addView(this.progressBar);
            }

            // loading guards against fading the spinner in again on repeated calls.
            ViewUtils.setVisibilityAnimated(this.progressBar, VISIBLE);
            this.loading = true;
        }
    }

    @Override
    public boolean performClick() {
        // Reports no click unless the button is enabled and a listener was set through
        // setOnClickListener.
        return this.enabled
                && this.clickListener != null
                && super.performClick();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only an actual change runs the fade, so repeated calls with the same value do nothing.
        if (this.enabled != enabled) {
            this.enabled = enabled;

            if (!enabled) {
                // Disabling mid-press returns straight to the resting look; the fade that follows
                // is drawn against normalBackground.
                this.showNormal();
            }

            // The fade is posted to the view's message queue rather than started at once, so it
            // runs after the current call returns.
            this.post(() -> animateTransition()
            );
        }
    }

    /**
     * Kept alongside the framework's listener so performClick can tell whether a listener was ever
     * set.
     */
    private OnClickListener clickListener;

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
        super.setOnClickListener(listener);
    }

    public void setText(CharSequence text) {
        // The CharSequence is flattened to a String, so any styling spans are dropped.
        this.setContent(text.toString());
    }

    public void setText(String text) {
        this.setContent(text);
    }

    public void setTextSize(int size) {
        if (this.textSize != size) {
            this.textSize = size;
            // Reapplies the current text so the new size reaches both text views; with no text,
            // nothing visible changes.
            this.setContent(this.text);
        }
    }
}
