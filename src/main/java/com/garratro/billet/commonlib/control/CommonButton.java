/*
 * Builds a rounded button from two stacked LinearLayout layers inside a FrameLayout: the front
 * layer shows white text on the primary fill, and the back layer shows primary text for the
 * pressed look. A touch listener switches the layers and the two GradientDrawable backgrounds and
 * calls performClick on release. Disabling fades the front layer and normal background to 35%
 * opacity, animated when done through setEnabled. showLoading disables the button and shows a
 * lazily created indeterminate progress bar, which is hidden again when the enable fade runs. Text
 * comes from XML attributes or setText.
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

import com.garratro.billet.commonlib.ColorResources;
import com.garratro.billet.commonlib.StyleableAttrs;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

/**
 * Custom button, filled with the primary color in normal state and white with a primary-colored stroke when pressed.
 * The pressed state is dropped when the touch moves outside the button.
 * Also may display text or a loading throbber while waiting for service to return result
 */
public class CommonButton extends FrameLayout
{
    // Layers
    private final GradientDrawable normalBackground;
    /**
     * Inverse of normalBackground: white fill with a primary-colored stroke.
     */
    private final GradientDrawable pressedBackground;
    /**
     * Visible in the normal state and the layer that fades when disabled.
     */
    private final LinearLayout frontLayout;
    /**
     * Shares the very LayoutParams object of frontLayout, so both layers get the same margins.
     */
    private final LinearLayout backLayout;
    // Controls
    private final AppCompatTextView frontText;
    private final AppCompatTextView backText;
    /**
     * Null until the first showLoading call.
     */
    private ProgressBar progressBar;
    // Properties
    private int textSize; // px
    private String text;
    /**
     * Tracked here instead of in View's enabled flag, since setEnabled never calls super; touch
     * handling, performClick and isEnabled all read this field.
     */
    private boolean enabled = true;
    /**
     * Set on ACTION_DOWN and cleared when the touch leaves, is cancelled or ends; a release clicks
     * only while it is still set.
     */
    private boolean pressed;
    /**
     * Set by showLoading and cleared only by animateTransition when the button becomes enabled.
     */
    private boolean loading = false;
    // State
    private OnClickListener clickListener;
    /**
     * Field initializers run after the FrameLayout constructor, so getContext is already
     * available; in layout preview the resource color replaces ClientSettings.
     */
    private final int primaryColor = isInEditMode() ?
            ViewUtils.getColor(getContext(), ColorResources.primaryDark) :
            ClientSettings.getInstance().getPrimaryDarkColor();
    private final int contrastColor = ViewUtils.getColor(getContext(), android.R.color.white);

    public CommonButton(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CommonButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // create layer containers
        int marginV = ViewUtils.dpToPx(getContext(), 8);
        int marginH = ViewUtils.dpToPx(getContext(), 16);
        frontLayout = createLayout();
        ((LayoutParams) frontLayout.getLayoutParams()).setMargins(marginH, marginV, marginH, marginV);
        backLayout = createLayout();
        // Because the params object is shared, the margins set on the line above apply to the back
        // layer too.
        backLayout.setLayoutParams(frontLayout.getLayoutParams());

        // default text size
        textSize = ViewUtils.spToPx(getContext(), 16);

        // create layout params
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;

        // create text views
        frontText = new AppCompatTextView(getContext());
        frontText.setText(null);
        frontText.setLayoutParams(p);
        frontText.setMaxLines(1);
        frontText.setTypeface(frontText.getTypeface(), Typeface.BOLD);
        backText = new AppCompatTextView(getContext());
        backText.setText(null);
        backText.setLayoutParams(p);
        backText.setMaxLines(1);
        backText.setTypeface(frontText.getTypeface(), Typeface.BOLD);

        // set text default
        text = null;

        // check attrs
        if (attrs != null)
        {
            // With null attrs the text stays null, the button starts enabled and the text views
            // are never added to the layers.
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, StyleableAttrs.CommonButton);

            // read appearance dimensions
            textSize = getDimensionFromAttr(attributes, StyleableAttrs.CommonButton_textSize, textSize);

            // apply
            backText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            frontText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            // read text
            int textRes = 0;
            // if an error occurs, we do not mind
            try
            {
                // A resource reference takes precedence; a plain string in the attribute gives no
                // resource id and falls through to getString below.
                textRes = attributes.getResourceId(StyleableAttrs.CommonButton_text, 0);
            }
            catch (Exception ignored)
            {
            }
            // if there is a resource id
            if (textRes != 0)
            {
                try
                {
                    text = getResources().getString(textRes);
                }
                catch (Resources.NotFoundException ignored)
                {
                }
            }
            else
            {
                try
                {
                    text = attributes.getString(StyleableAttrs.CommonButton_text);
                }
                catch (Exception ignored)
                {
                }
            }

            enabled = attributes.getBoolean(StyleableAttrs.CommonButton_enabled, true);

            // Adds the text views to the layers before the layers themselves are attached.
            setContent(text);
            attributes.recycle();
        }

        normalBackground = createBackground(primaryColor, contrastColor);
        pressedBackground = createBackground(contrastColor, primaryColor);

        addView(frontLayout);
        addView(backLayout);

        showNormal();

        setOnTouchListener(touchListener);

        // The flag is inverted first so that applyEnabled sees a change and applies the opacity
        // without animation. Example: XML enabled true makes the field false, and
        // applyEnabled(true, false) then sets it back to true with alpha 1.0 and 255; XML enabled
        // false gives alpha 0.35 and a background alpha of 89.
        enabled = !enabled;

        applyEnabled(!enabled, false);
    }

    /**
     * Fades linearly over 200 ms, because a null interpolator means linear for ValueAnimator, from
     * 0.35 to 1.0 when enabling or back when disabling; it reads enabled when the posted call
     * runs, so it follows the latest state.
     */
    private void animateTransition()
    {
        // use property animation to set button opacity
        ValueAnimator valueAnimator;
        if (enabled)
        {
            valueAnimator = ValueAnimator.ofFloat(0.35f, 1.0f);
        }
        else
        {
            valueAnimator = ValueAnimator.ofFloat(1.0f, 0.35f);
        }
        valueAnimator.setDuration(200).setInterpolator(null);
        valueAnimator.setRepeatCount(0);

        valueAnimator.addUpdateListener(this::updateAlpha);
        valueAnimator.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animator)
            {

            }

            @Override
            public void onAnimationEnd(Animator animator)
            {

            }

            @Override
            public void onAnimationCancel(Animator animator)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animator)
            {

            }
        });
        valueAnimator.start();

        // Finishing a load depends on re-enabling: the spinner is hidden here and not when the
        // button is disabled.
        if (enabled && loading)
        {
            ViewUtils.setVisibility(progressBar, INVISIBLE);
            loading = false;
        }
    }

    /**
     * Corners use a fixed 24dp radius and the stroke is 1dp; the fill and stroke colors are passed
     * swapped for the pressed look.
     */
    private GradientDrawable createBackground(int color, int strokeColor)
    {
        int strokeWidth = ViewUtils.dpToPx(getContext(), 1);
        float radius = ViewUtils.dpToPx(getContext(), 24);

        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        background.setColor(color);
        background.setStroke(strokeWidth, strokeColor);

        return background;
    }

    private LinearLayout createLayout()
    {
        LayoutParams p = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(p);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    /**
     * A resource reference is resolved through Resources and a literal through getDimension; a
     * result of zero or less, or any exception, returns ifMissing. Example: 15.6px rounds to 16,
     * while 0dp gives the default.
     */
    private int getDimensionFromAttr(TypedArray attributes, int attrRes, int ifMissing)
    {
        int resId = 0;
        try
        {
            resId = attributes.getResourceId(attrRes, 0);
        }
        catch (Exception ignored)
        {
        }
        try
        {
            if (resId != 0)
            {
                float result = getResources().getDimension(resId);
                if (result > 0) return Math.round(result);
            }
            else
            {
                float result = attributes.getDimension(attrRes, ifMissing);
                if (result > 0) return Math.round(result);
            }
        }
        catch (Exception ignored)
        {
        }
        return ifMissing;
    }

    /**
     * Touch handler for the button, switching between normal and pressed state and clicking on release.
     * For clients, standard on click listener may be used instead
     */
    private final OnTouchListener touchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // A disabled button consumes every event, so no pressed look and no click can occur.
            if (!enabled)
            {
                return true;
            }
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN)
            {
                // show pressed state on button
                showPressed();
                pressed = true;
                return true;
            }
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE)
            {
                // Leaving the bounds cancels the press for good; moving back inside does not
                // restore it, and the release then does not click.
                if (pressed && !isInside(view, motionEvent))
                {
                    pressed = false;
                    showNormal();
                }
                return true;
            }
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL)
            {
                pressed = false;
                showNormal();
                return true;
            }
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP)
            {
                if (pressed)
                {
                    pressed = false;
                    showNormal();
                    performClick();
                }
                return true;
            }
            // Other actions, such as extra pointers, are not consumed.
            return false;
        }
    };

    /**
     * getX and getY are relative to the view, so adding left and top moves them into parent
     * coordinates to compare with the view's frame. Example: left 100 and x 30 give 130, which is
     * inside when right exceeds 130.
     */
    private boolean isInside(View v, MotionEvent e)
    {
        Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        int x = v.getLeft() + (int) e.getX();
        int y = v.getTop() + (int) e.getY();
        return rect.contains(x, y);
    }

    /**
     * Only the front layer and the normal background fade; the animated 0.0–1.0 value is scaled to
     * a 0–255 drawable alpha, so 0.35 becomes 89.
     */
    private void updateAlpha(ValueAnimator value)
    {
        frontLayout.setAlpha((float) value.getAnimatedValue());
        int alpha = Math.round((float) value.getAnimatedValue() * 255);
        normalBackground.setAlpha(alpha);
    }

    /**
     * Does nothing when the state is unchanged; disabling first drops any pressed look. The
     * animated path is posted to the view's queue and not run inline.
     */
    private void applyEnabled(boolean value, boolean animation)
    {
        if (enabled != value)
        {
            enabled = value;
            if (!enabled)
            {
                showNormal();
            }
            if (animation)
            {
                this.post(this::animateTransition);
            }
            else
            {
                frontLayout.setAlpha(enabled ? 1.0f : 0.35f);
                int alpha = Math.round(enabled ? 255 * 1.0f : 255 * 0.35f);
                normalBackground.setAlpha(alpha);
            }
        }
    }

    private void showPressed()
    {
        setBackground(pressedBackground);
        backLayout.setVisibility(VISIBLE);
        frontLayout.setVisibility(INVISIBLE);
    }

    private void showNormal()
    {
        setBackground(normalBackground);
        backLayout.setVisibility(INVISIBLE);
        frontLayout.setVisibility(VISIBLE);
    }

    private void setContent(String newText)
    {
        // Empty text is stored as null, so getText never returns an empty string.
        text = TextUtils.isEmpty(newText) ? null : newText;

        if (!TextUtils.isEmpty(text))
        {
            frontText.setText(text);
            frontText.setTextColor(contrastColor);
            frontText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            // The index check stops a second addView, which would fail because the view already
            // has a parent.
            if (frontLayout.indexOfChild(frontText) == -1)
            {
                frontLayout.addView(frontText);
            }

            backText.setText(text);
            backText.setTextColor(primaryColor);
            backText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            if (backLayout.indexOfChild(backText) == -1)
            {
                backLayout.addView(backText);
            }
        }
        else
        {
            backText.setText(null);
            frontText.setText(null);
            // Empty text removes both text views, leaving only the background and margins to size
            // the button.
            frontLayout.removeView(frontText);
            backLayout.removeView(backText);
        }
    }

    public String getText()
    {
        return TextUtils.isEmpty(text) ? null : text;
    }

    @Override
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * Disables with the animated fade, then adds the spinner only once; repeated calls while
     * loading do nothing more.
     */
    public void showLoading()
    {
        if (enabled)
        {
            setEnabled(false);
        }

        // No need to display twice
        if (!loading)
        {
            // create if not exist
            if (progressBar == null)
            {
                // The size comes from the current width and height, so the button must already be
                // laid out for it to be positive. Example: 300×96 px at density 2 gives 96 - 4 =
                // 92 px.
                int size = Math.min(getWidth(), getHeight()) - ViewUtils.dpToPx(getContext(), 2);
                LayoutParams p = new LayoutParams(size, size);
                p.gravity = Gravity.CENTER;

                progressBar = new ProgressBar(getContext());
                progressBar.setLayoutParams(p);
                progressBar.setIndeterminate(true);
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(
                        ClientSettings.getInstance().getAccentColor()));
                progressBar.setAlpha(0.0f);
                progressBar.setVisibility(INVISIBLE);
                addView(progressBar);
            }
            ViewUtils.setVisibility(progressBar, VISIBLE);
            loading = true;
        }
    }

    @Override
    public boolean performClick()
    {
        // Clicks only when enabled and a listener was set through setOnClickListener.
        return enabled && clickListener != null && super.performClick();
    }

    @Override
    public void setEnabled(boolean value)
    {
        applyEnabled(value, true);
    }

    @Override
    public void setOnClickListener(final OnClickListener l)
    {
        clickListener = l;
        super.setOnClickListener(l);
    }

    public void setText(CharSequence text)
    {
        // A null CharSequence fails in toString; the String overload accepts null and clears the
        // text.
        setContent(text.toString());
    }

    public void setText(String text)
    {
        setContent(text);
    }
}
