/*
 * Draws a pill-shaped accent button as a FrameLayout with a resting and a pressed copy of its bold
 * label, switching between them and between two background drawables on touch. The resting look is
 * a white pill with accent-coloured text; the pressed look is an accent pill with white text. Its
 * own touch listener tracks the press and calls performClick only when a touch that started inside
 * ends inside. Unlike the other light button it keeps no enabled state, so it always reacts to
 * touch.
 */
package com.garratro.billet.commonlib.control;

import android.content.Context;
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

import androidx.appcompat.widget.AppCompatTextView;

import com.garratro.billet.commonlib.StyleableAttrs;
import com.garratro.billet.commonlib.ColorResources;
import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class CommonButtonLightAccent extends FrameLayout {
    private String text;

    private int textSize;

    /**
     * Accent colour from client settings, or a preview colour from resources when shown in the
     * layout editor.
     */
    private int accentColor;
    private int whiteColor;

    private LinearLayout normalLayout;
    private LinearLayout pressedLayout;

    private AppCompatTextView normalText;
    private AppCompatTextView pressedText;

    private GradientDrawable normalBackground;
    private GradientDrawable pressedBackground;

    /**
     * True from touch-down until the touch ends, is cancelled or moves outside; touch-up clicks
     * only while this is set.
     */
    private boolean pressed;

    public CommonButtonLightAccent(Context context) {
        this(context, null);
    }

    public CommonButtonLightAccent(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommonButtonLightAccent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.accentColor = isInEditMode()
                ? ViewUtils.getColor(getContext(), ColorResources.previewAccent)
                : ClientSettings.getInstance().getAccentColor();
        this.whiteColor = ViewUtils.getColor(getContext(), android.R.color.white);

        this.normalLayout = this.createLayout();
        this.pressedLayout = this.createLayout();

        final int marginVertical = ViewUtils.dpToPx(getContext(), 8),
                marginHorizontal = ViewUtils.dpToPx(getContext(), 8);
        // The cast relies on createLayout giving FrameLayout params; both layouts share this one
        // params object, so each gets 8dp margins on every side.
        final LayoutParams params = (LayoutParams) this.normalLayout.getLayoutParams();
        params.setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical);

        this.normalLayout.setLayoutParams(params);
        this.pressedLayout.setLayoutParams(params);

        // Default size is 13sp in pixels; a positive textSize attribute replaces it.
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
        this.normalText.setTypeface(this.normalText.getTypeface(), Typeface.BOLD);

        this.pressedText = new AppCompatTextView(getContext());
        this.pressedText.setText(null);
        this.pressedText.setLayoutParams(params1);
        this.pressedText.setMaxLines(1);
        // Both text views take the typeface of normalText with the bold style, so the two states
        // look alike apart from colour.
        this.pressedText.setTypeface(this.normalText.getTypeface(), Typeface.BOLD);

        this.text = null;
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, StyleableAttrs.CommonButtonLightAccent);

            // Read before setContent, which applies textSize to the text views.
            this.textSize = this.readDimension(ta, StyleableAttrs.CommonButtonLightAccent_textSize, this.textSize);

            int resourceId;
            try {
                // A string resource reference is preferred over a literal string; a failed lookup
                // leaves the button without text.
                resourceId = ta.getResourceId(StyleableAttrs.CommonButtonLightAccent_text, 0);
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
                    this.text = ta.getString(StyleableAttrs.CommonButtonLightAccent_text);
                } catch (Exception e) {
                }
            }

            this.setContent(this.text);

            ta.recycle();
        }

        // Each drawable uses one colour for both fill and outline, so the 1dp stroke does not show
        // as a separate border.
        this.normalBackground = this.createBackground(this.whiteColor);
        this.pressedBackground = this.createBackground(this.accentColor);

        this.addView(this.normalLayout);
        this.addView(this.pressedLayout);

        // Installs the white resting background and shows the resting layout.
        this.showNormal();

        this.setOnTouchListener(this.touchListener);
    }

    private LinearLayout createLayout() {
        final FrameLayout.LayoutParams params = new LayoutParams(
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
     * Builds a rectangle with a 20dp radius on all corners; the eight array entries are an x and y
     * radius for each of the four corners.
     */
    private GradientDrawable createBackground(int color) {
        final int strokeWidth = ViewUtils.dpToPx(getContext(), 1),
                radius = ViewUtils.dpToPx(getContext(), 20);

        final GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setCornerRadii(new float[]{
                radius, radius, radius, radius, radius, radius, radius, radius
        });
        drawable.setColor(color);
        drawable.setStroke(strokeWidth, color);

        return drawable;
    }

    /**
     * Resolves the attribute to a whole number of pixels: a resource reference through Resources,
     * otherwise its inline value, rounded. Missing, unreadable, zero or negative values return
     * defaultValue; for example 15.4px becomes 15.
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

    private OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                CommonButtonLightAccent.this.showPressed();
                CommonButtonLightAccent.this.pressed = true;
                return true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Once the finger leaves the view the press is dropped and not restored on return,
                // so the touch-up that follows fires no click.
                if (CommonButtonLightAccent.this.pressed && !isTouchInside(v, event)) {
                    CommonButtonLightAccent.this.pressed = false;
                    CommonButtonLightAccent.this.showNormal();
                }
                return true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                CommonButtonLightAccent.this.pressed = false;
                CommonButtonLightAccent.this.showNormal();
                return true;
            } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (CommonButtonLightAccent.this.pressed) {
                    CommonButtonLightAccent.this.pressed = false;
                    CommonButtonLightAccent.this.showNormal();
                    // The resting look is restored before the click, so the listener runs with the
                    // button already back to normal.
                    CommonButtonLightAccent.this.performClick();
                }
                return true;
            }

            // Actions other than down, move, cancel and up are left unconsumed.
            return false;
        }
    };

    /**
     * Event coordinates are local while the view's bounds are in parent space, so left and top are
     * added before the test; with left 40 and width 100 the rectangle is 40 to 139, and local x
     * 120 maps to 160, outside.
     */
    private boolean isTouchInside(View view, MotionEvent event) {
        final Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        return rect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY());
    }

    /*
     *  Контент
     */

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
        // Empty strings become null, so getText returns either null or non-empty text.
        this.text = TextUtils.isEmpty(text) ? null : text;

        if (!TextUtils.isEmpty(this.text)) {
            this.normalText.setText(this.text);
            this.normalText.setTextColor(this.accentColor);
            this.normalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
            // The text views are added only when missing, since adding a view that already has a
            // parent fails; repeat calls just refresh text, colour and size.
            if (this.normalLayout.indexOfChild(this.normalText) == -1) {
                this.normalLayout.addView(this.normalText);
            }

            this.pressedText.setText(this.text);
            this.pressedText.setTextColor(this.whiteColor);
            this.pressedText.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.textSize);
            if (this.pressedLayout.indexOfChild(this.pressedText) == -1) {
                this.pressedLayout.addView(this.pressedText);
            }
        } else {
            this.pressedText.setText(null);
            this.normalText.setText(null);

            // With no text both layouts are emptied and only the background remains.
            this.normalLayout.removeView(this.normalText);
            this.pressedLayout.removeView(this.pressedText);
        }
    }

    public String getText() {
        return TextUtils.isEmpty(this.text) ? null : this.text;
    }

    @Override
    public boolean performClick() {
        // Without a listener set through setOnClickListener, a completed press reports no click.
        return this.clickListener != null && super.performClick();
    }

    /**
     * Stored so performClick can check whether a click listener exists.
     */
    private OnClickListener clickListener;

    @Override
    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
        super.setOnClickListener(listener);
    }

    public void setText(String text) {
        this.setContent(text);
    }

    public void setTextSize(int size) {
        if (this.textSize != size) {
            this.textSize = size;
            // Reapplies the stored text so both text views pick up the new size.
            this.setContent(this.text);
        }
    }
}
