/*
 * Builds a button from one horizontal LinearLayout inside a FrameLayout, holding an optional
 * tinted icon and a bold label. The constructor reads the checkable flag, stroke width, padding,
 * margins, sizes, colors, icon and text from XML attributes, falling back to fixed defaults. Two
 * GradientDrawables with fill and stroke swapped are switched by the touch listener, and the label
 * color and icon tint swap with them. In checkable mode performClick toggles checked, keeps the
 * pressed look while checked and notifies an OnCheckedChangeListener; setChecked goes through
 * performClick. The color setters rebuild both drawables.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import com.garratro.billet.commonlib.StyleableAttrs;
import com.garratro.billet.commonlib.utils.ViewUtils;

/**
 * Button with an optional icon and text, filled with the background color and stroked with the foreground color.
 * When pressed, the two colors swap.
 * The pressed state is dropped when the touch moves outside the button.
 * If checkable, a click toggles the checked state and keeps the pressed look while checked.
 */
public final class CommonButtonImage extends FrameLayout
{
    // Layers
    private GradientDrawable normalBackground;
    /**
     * Fill in the foreground color with a background-colored stroke; shown while pressed or
     * checked.
     */
    private GradientDrawable pressedBackground;
    /**
     * Holds the icon and label, each added only when it has content.
     */
    private LinearLayout container;
    // Controls
    private AppCompatImageView icon;
    private AppCompatTextView label;
    // Properties
    private int iconSize; // px
    private int textSize; // px
    /**
     * Gap between icon and label, applied only when both are present.
     */
    private int textMargin; // px

    /**
     * In checkable mode a click toggles checked and the OnClickListener is not called.
     */
    private boolean checkable = false;
    private boolean checked = false;

    private int backgroundColor;
    private int foregroundColor;
    /**
     * Used as the corner radius of both backgrounds, not as view padding.
     */
    private int padding;
    private int strokeWidth;
    private String text = null;
    private boolean pressed;

    // State
    private OnClickListener clickListener;
    /**
     * Called with null as the button argument, since this view is not a CompoundButton.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public CommonButtonImage(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CommonButtonImage(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Import defaults
        int tempMargin = ViewUtils.dpToPx(getContext(), 4);
        int marginV = tempMargin;
        int iconRes = 0;
        textMargin = tempMargin;
        iconSize = ViewUtils.dpToPx(getContext(), 24);
        textSize = ViewUtils.spToPx(getContext(), 14);
        backgroundColor = Color.WHITE;
        foregroundColor = Color.MAGENTA;
        padding = tempMargin;
        strokeWidth = ViewUtils.dpToPx(getContext(), 1);

        // Check attributes
        if (attrs != null)
        {
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, StyleableAttrs.CommonButtonImage);
            try
            {
                checkable = attributes.getBoolean(StyleableAttrs.CommonButtonImage_checkable, checkable);
            }
            catch (Exception ignored)
            {
            }
            strokeWidth = getDimensionFromAttr(attributes, StyleableAttrs.CommonButtonImage_strokeWidth, strokeWidth);
            padding = getDimensionFromAttr(attributes, StyleableAttrs.CommonButtonImage_padding, padding);
            textMargin = getDimensionFromAttr(attributes, StyleableAttrs.CommonButtonImage_textMargin, textMargin);
            iconSize = getDimensionFromAttr(attributes, StyleableAttrs.CommonButtonImage_iconSize, iconSize);
            textSize = getDimensionFromAttr(attributes, StyleableAttrs.CommonButtonImage_textSize, textSize);
            // The default margin variable is reused for the horizontal margin.
            tempMargin = getDimensionFromAttr(attributes, StyleableAttrs.CommonButtonImage_marginHorizontal, tempMargin);
            marginV = getDimensionFromAttr(attributes, StyleableAttrs.CommonButtonImage_marginVertical, marginV);
            // A color reference is resolved first; a literal color is used as written.
            foregroundColor = getColorFromAttr(attributes, StyleableAttrs.CommonButtonImage_colorFore, foregroundColor);
            backgroundColor = getColorFromAttr(attributes, StyleableAttrs.CommonButtonImage_colorBg, backgroundColor);

            // read iconRes
            // if an error occurs, we do not mind
            try
            {
                iconRes = attributes.getResourceId(StyleableAttrs.CommonButtonImage_icon, 0);
            }
            catch (Exception ignored)
            {
            }
            int textRes = 0;
            try
            {
                textRes = attributes.getResourceId(StyleableAttrs.CommonButtonImage_text, 0);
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
                    text = attributes.getString(StyleableAttrs.CommonButtonImage_text);
                }
                catch (Exception ignored)
                {
                }
            }

            // Recycled before the views are built; every value read has already been copied out.
            attributes.recycle();
        }

        // create controls
        container = createLayout();
        ((LayoutParams) container.getLayoutParams()).setMargins(tempMargin, marginV, tempMargin, marginV);
        addView(container);

        // label control
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;
        label = new AppCompatTextView(getContext());
        // The label gets its text here but joins the container only through updateContent, and
        // only when the text is non-empty.
        label.setText(text);
        label.setLayoutParams(p);
        label.setMaxLines(1);
        label.setTypeface(label.getTypeface(), Typeface.BOLD);

        // icon control
        LinearLayout.LayoutParams p2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p2.gravity = Gravity.CENTER;
        icon = new AppCompatImageView(getContext());
        icon.setLayoutParams(p2);
        // If loading the drawable fails, the icon keeps no drawable and updateContent leaves it
        // out.
        if (iconRes != 0)
        {
            try
            {
                icon.setImageDrawable(ContextCompat.getDrawable(getContext(), iconRes));
            }
            catch (Exception ignored)
            {
            }
        }

        // create background images
        normalBackground = createBackground(backgroundColor, foregroundColor, strokeWidth, padding);
        pressedBackground = createBackground(foregroundColor, backgroundColor, strokeWidth, padding);

        // Must follow the creation of icon, label and container, because it sizes, tints and
        // attaches them.
        updateContent();
        showNormal();
        setOnTouchListener(touchListener);
    }

    /**
     * The same radius is applied to all four corners, each taking an x and y value, so eight
     * entries.
     */
    private GradientDrawable createBackground(int color, int strokeColor, int strokeWidth, float strokeRadius)
    {
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setCornerRadii(new float[]{strokeRadius, strokeRadius, strokeRadius, strokeRadius,
                strokeRadius, strokeRadius, strokeRadius, strokeRadius});
        background.setColor(color);
        background.setStroke(strokeWidth, strokeColor);

        return background;
    }

    private LinearLayout createLayout()
    {
        LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        p.gravity = Gravity.CENTER;
        LinearLayout layout = new LinearLayout(getContext());
        layout.setLayoutParams(p);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        return layout;
    }

    /**
     * Resolves a color reference through ContextCompat and a literal through getColor; a lookup
     * failure returns ifMissing. Unlike dimensions, any literal value is accepted, including fully
     * transparent.
     */
    private int getColorFromAttr(TypedArray attributes, int attrRes, int ifMissing)
    {
        int resId = 0;
        try
        {
            resId = attributes.getResourceId(attrRes, 0);
        }
        catch (Exception ignored)
        {
        }
        if (resId != 0)
        {
            try
            {
                return ContextCompat.getColor(getContext(), resId);
            }
            catch (Resources.NotFoundException ignored)
            {
            }
        }
        else
        {
            try
            {
                return attributes.getColor(attrRes, ifMissing);
            }
            catch (RuntimeException ignored)
            {
            }
        }
        return ifMissing;
    }

    /**
     * A value of zero or less falls back to ifMissing. Example: strokeWidth set to 0dp keeps the
     * 1dp default stroke instead of removing it.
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
    private OnTouchListener touchListener = new OnTouchListener()
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            // Unlike CommonButton there is no enabled check, so the button reacts to touches in
            // any state.
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN)
            {
                showPressed();
                pressed = true;
                return true;
            }
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_MOVE)
            {
                if (pressed && !isInside(view, motionEvent))
                {
                    pressed = false;
                    // While checked the pressed look stays after the touch leaves.
                    if (!checked) showNormal();
                }
                return true;
            }
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_CANCEL)
            {
                pressed = false;
                if (!checked) showNormal();
                return true;
            }
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP)
            {
                if (pressed)
                {
                    pressed = false;
                    // The normal look is shown first, and performClick then restores the pressed
                    // look when the click makes the button checked.
                    showNormal();
                    performClick();
                }
                return true;
            }
            return false;
        }
    };

    private boolean isInside(View v, MotionEvent e)
    {
        Rect rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
        // Converts the view-relative touch point to parent coordinates to test it against the
        // view's frame.
        int x = v.getLeft() + (int) e.getX();
        int y = v.getTop() + (int) e.getY();
        return rect.contains(x, y);
    }

    /**
     * The label and icon take the background color so they stay visible on the swapped fill.
     */
    private void showPressed()
    {
        setBackground(pressedBackground);
        label.setTextColor(backgroundColor);
        icon.setColorFilter(backgroundColor);
    }

    private void showNormal()
    {
        setBackground(normalBackground);
        label.setTextColor(foregroundColor);
        icon.setColorFilter(foregroundColor);
    }

    /**
     * The icon's right margin separates it from the text only when text exists; a positive
     * iconSize makes it a square fitted inside that size.
     */
    private void updateContent()
    {
        if (icon.getDrawable() != null)
        {
            ((LinearLayout.LayoutParams) icon.getLayoutParams()).rightMargin = TextUtils.isEmpty(text) ? 0 : textMargin;
            icon.setColorFilter(foregroundColor);
            if (iconSize > 0)
            {
                icon.getLayoutParams().width = iconSize;
                icon.getLayoutParams().height = iconSize;
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            // The index checks stop the same child from being added twice.
            if (container.indexOfChild(icon) == -1)
            {
                container.addView(icon);
            }
        }
        else
        {
            container.removeView(icon);
        }

        boolean hasText = !TextUtils.isEmpty(text);

        if (hasText)
        {
            label.setText(text);
            label.setTextColor(foregroundColor);

            if (container.indexOfChild(label) == -1)
            {
                container.addView(label);
            }

            if (textSize != -1)
            {
                label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        }
        else
        {
            label.setText(null);
            container.removeView(label);
        }
    }

    public String getText()
    {
        return TextUtils.isEmpty(text) ? null : text;
    }

    public boolean isChecked()
    {
        return checked;
    }

    @Override
    public boolean performClick()
    {
        // The look is chosen from the old value: unchecked to checked shows pressed, checked to
        // unchecked shows normal. Example: checked false shows pressed, sets checked true and
        // reports true to the listener. It returns true without calling super, so the
        // OnClickListener is skipped.
        if (checkable)
        {
            boolean value = checked;
            checkable = false;
            if (value)
            {
                showNormal();
            }
            else
            {
                showPressed();
            }
            checkable = true;
            checked = !checked;

            if (checkedChangeListener != null)
            {
                checkedChangeListener.onCheckedChanged(null, checked);
            }
            return true;
        }
        else
        {
            // Outside checkable mode it clicks only when a listener was set through
            // setOnClickListener.
            return clickListener != null && super.performClick();
        }
    }

    /**
     * Ignored unless checkable. The field is set to the opposite value so that performClick flips
     * it back and applies the matching look; the listener is notified even when the value does not
     * change. Example: setChecked(true) while checked sets false, then performClick shows pressed
     * and reports true.
     */
    public void setChecked(boolean value)
    {
        if (checkable)
        {
            checked = !value;
            performClick();
        }
    }

    /**
     * Rebuilds both drawables with the new fill and shows the normal one; the label and icon use
     * the foreground color in the normal look, so they need no update.
     */
    public void setColorBg(int value)
    {
        backgroundColor = value;
        normalBackground = createBackground(backgroundColor, foregroundColor, strokeWidth, padding);
        pressedBackground = createBackground(foregroundColor, backgroundColor, strokeWidth, padding);
        this.setBackground(normalBackground);
    }

    /**
     * Updates the tint and label color directly, because the normal look draws both in the
     * foreground color, then rebuilds both drawables.
     */
    public void setColorFore(int value)
    {
        foregroundColor = value;
        icon.setColorFilter(value);
        label.setTextColor(value);
        normalBackground = createBackground(backgroundColor, foregroundColor, strokeWidth, padding);
        pressedBackground = createBackground(foregroundColor, backgroundColor, strokeWidth, padding);
        this.setBackground(normalBackground);
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener)
    {
        this.checkedChangeListener = listener;
    }

    @Override
    public void setOnClickListener(final OnClickListener l)
    {
        clickListener = l;
        super.setOnClickListener(l);
    }

    public void setText(String text)
    {
        // Null or empty text removes the label and drops the icon's right margin.
        this.text = text;
        updateContent();
    }
}
