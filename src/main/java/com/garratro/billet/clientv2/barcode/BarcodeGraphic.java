/*
 * Draws one detected barcode on the overlay as a box that is green when its raw value is accepted
 * and red otherwise. A rejected code also gets a red strip above it that holds the given text.
 * isValid decides acceptance once, from a whole-string regex match or a list of leading prefixes,
 * and caches the answer, which draw relies on. Stroke width and text size are shared by all
 * instances through static caches that are filled on first use.
 */
package com.garratro.billet.clientv2.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.google.mlkit.vision.barcode.common.Barcode;

import com.garratro.billet.clientv2.control.GraphicOverlay;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.utils.ViewUtils;

/**
 * Graphic instance for rendering barcode position and size within an associated graphic
 * overlay view.
 */
public class BarcodeGraphic extends GraphicOverlay.Graphic {

    private final Paint boxPaint;
    private final Paint validBoxPaint;


    /**
     * Zero means not yet computed; the first call of strokeWidth or textSize stores the pixel
     * value, and later calls and instances reuse it.
     */
    private static volatile int cachedStrokeWidth = 0;
    private static volatile int cachedTextSize = 0;

    private static int strokeWidth() {
        if (cachedStrokeWidth > 0) {
            return cachedStrokeWidth;
        }

        cachedStrokeWidth = ViewUtils.dpToPx(App.getContext(), 5);
        return cachedStrokeWidth;
    }

    private static int textSize() {
        if (cachedTextSize > 0) {
            return cachedTextSize;
        }

        cachedTextSize = ViewUtils.dpToPx(App.getContext(), 14);
        return cachedTextSize;
    }

    private final Paint textBackgroundPaint;
    private final Paint textPaint;
    private final Barcode barcode;
    private final String pattern;
    private final String[] prefixes;
    private final String text;

    /**
     * Null until isValid first runs; afterwards it holds that call's cached answer.
     */
    private Boolean valid = null;

    BarcodeGraphic(GraphicOverlay overlay, Barcode barcode, String pattern, String[] prefixes, String text) {
        super(overlay);

        this.barcode = barcode;
        this.pattern = pattern;
        this.prefixes = prefixes;
        this.text = text;

        boxPaint = new Paint();
        boxPaint.setColor(Color.RED);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(strokeWidth());

        validBoxPaint = new Paint();
        validBoxPaint.setColor(Color.GREEN);
        validBoxPaint.setStyle(Paint.Style.STROKE);
        validBoxPaint.setStrokeWidth(strokeWidth());

        textBackgroundPaint = new Paint();
        textBackgroundPaint.setColor(Color.RED);
        textBackgroundPaint.setStyle(Paint.Style.FILL);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize());
    }

    /**
     * Draws the barcode bounding box and, for a barcode that is not accepted, the label text.
     */
    @Override
    public void draw(Canvas canvas) {
        if (barcode == null) {
            throw new IllegalStateException("Attempting to draw a null barcode.");
        }

        // Calling isValid here also fills the valid field, which the unboxed check further down
        // reads; without this call first, that check would unbox null.
        final Paint paint = this.isValid() ? validBoxPaint : boxPaint;
        // Draws the bounding box around the barcode.
        RectF rect = new RectF(barcode.getBoundingBox());
        // Taking the min and max of the translated edges keeps the rectangle well-formed in case
        // translateX reverses the left-to-right order.
        float left = translateX(rect.left);
        float right = translateX(rect.right);
        rect.left = Math.min(left, right);
        rect.right = Math.max(left, right);
        rect.top = translateY(rect.top);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, paint);

        if (!this.valid) {
            // Draws the label above the barcode.
            float lineHeight = textSize() + (strokeWidth() * 2);
            float textWidth = textPaint.measureText(text);
            canvas.drawRect(
                    rect.left - strokeWidth(),
                    rect.top - lineHeight,
                    rect.left + textWidth + (strokeWidth() * 2),
                    rect.top,
                    textBackgroundPaint);
            canvas.drawText(text, rect.left, rect.top - strokeWidth(), textPaint);
        }
    }

    public boolean isValid() {
        // A null or empty raw value is rejected first. Otherwise a non-null pattern must match the
        // whole value, as String.matches requires. Failing that, the value is accepted if it
        // starts with any non-empty prefix; empty prefixes are skipped so they cannot accept
        // everything. Example: pattern null, prefixes {"", "AB"}, raw "AB12" gives true.
        if (this.valid == null) {
            if (barcode.getRawValue() == null || "".equals(barcode.getRawValue())) {
                valid = false;
            } else if (pattern != null && barcode.getRawValue().matches(pattern)) {
                valid = true;
            } else if (prefixes != null) {
                for (String prefix : prefixes) {
                    if (TextUtils.isEmpty(prefix)) {
                        continue;
                    }
                    if (barcode.getRawValue().startsWith(prefix)) {
                        valid = true;
                        break;
                    }
                }
            }

            // Still null when the pattern failed and no prefix matched, or prefixes is null; that
            // counts as rejected.
            if (valid == null) {
                valid = false;
            }
        }

        return valid;
    }
}
