/*
 * Draws one detected barcode as a box with a label strip above it, both green with black text when
 * the code passes a length check and red with white text otherwise. getLabel decides pass or fail
 * and the label text, and it is recomputed on every call. draw recolours the instance's paints
 * from that result before drawing. Stroke width and text size come from static caches that are
 * filled on first use.
 */
package com.garratro.billet.clientv2.barcode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.google.mlkit.vision.barcode.common.Barcode;

import com.garratro.billet.clientv2.control.GraphicOverlay;
import com.garratro.billet.commonlib.App;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class ValidatedBarcodeGraphic extends GraphicOverlay.Graphic {

    /**
     * Zero means not yet computed; the constructor's calls fill both caches before any draw.
     */
    private static int cachedStrokeWidth = 0;
    private static int cachedTextSize = 0;

    private static int strokeWidth() {
        if (cachedStrokeWidth > 0) {
            return cachedStrokeWidth;
        }

        cachedStrokeWidth = ViewUtils.dpToPx(App.getContext(), 2);
        return cachedStrokeWidth;
    }

    private static int textSize() {
        if (cachedTextSize > 0) {
            return cachedTextSize;
        }

        cachedTextSize = ViewUtils.dpToPx(App.getContext(), 14);
        return cachedTextSize;
    }

    private final Paint boxPaint;
    private final Paint textPaint;
    private final Paint backgroundPaint;
    private final int expectedLength;
    private final String prefix;

    private final Barcode barcode;
    private final String fallbackText;

    ValidatedBarcodeGraphic(GraphicOverlay overlay, Barcode barcode, int expectedLength, String prefix, String fallbackText) {
        super(overlay);

        this.barcode = barcode;
        this.expectedLength = expectedLength;
        this.prefix = prefix;
        this.fallbackText = fallbackText;

        boxPaint = new Paint();
        boxPaint.setColor(Color.RED);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(strokeWidth());

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize());

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.RED);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the barcode bounding box and its label on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        if (barcode == null) {
            throw new IllegalStateException("Attempting to draw a null barcode.");
        }

        Pair<String, Boolean> label = getLabel();
        int color = label.second ? Color.GREEN : Color.RED;
        int textColor = label.second ? Color.BLACK : Color.WHITE;
        // The paints are recoloured on each draw because getLabel is not cached and its outcome
        // decides the colours.
        boxPaint.setColor(color);
        backgroundPaint.setColor(color);
        textPaint.setColor(textColor);

        RectF rect = new RectF(barcode.getBoundingBox());
        float left = translateX(rect.left);
        float right = translateX(rect.right);
        rect.left = Math.min(left, right);
        rect.right = Math.max(left, right);
        rect.top = translateY(rect.top);
        rect.bottom = translateY(rect.bottom);

        canvas.drawRect(rect, boxPaint);

        // Reads the cached field directly; it is already set because the constructor called
        // textSize.
        float lineHeight = cachedTextSize + (strokeWidth() * 2);
        float textWidth = textPaint.measureText(label.first);
        canvas.drawRect(
                rect.left - strokeWidth(),
                rect.top - lineHeight,
                rect.left + textWidth + (strokeWidth() * 2),
                rect.top,
                backgroundPaint);
        canvas.drawText(label.first, rect.left, rect.top - strokeWidth(), textPaint);
    }

    public Pair<String, Boolean> getLabel() {
        // An empty raw value, or one whose normalized form is empty, fails and shows the fallback
        // text. Otherwise an expectedLength of zero accepts any value, and a nonzero
        // expectedLength must equal the normalized length. An accepted label is the prefix, a
        // space and the raw value, not the normalized one. Example: with expectedLength 8, a
        // normalized length of 8 passes, while 7 fails and shows fallbackText.
        String s = barcode.getRawValue() == null ? "" : barcode.getRawValue();
        Boolean isValid;
        String outputString;
        String normalized;
        // By short-circuit, normalized is assigned only when s is non-empty, and the else branch
        // runs only after that assignment.
        if (TextUtils.isEmpty(s) || TextUtils.isEmpty(normalized = ViewUtils.normalizeCode(s))) {
            isValid = false;
            outputString = fallbackText;
        } else {
            if (expectedLength == 0) {
                isValid = true;
                outputString = prefix + " " + s;
            } else if (normalized.length() != expectedLength) {
                isValid = false;
                outputString = fallbackText;
            } else {
                isValid = true;
                outputString = prefix + " " + s;
            }
        }

        return Pair.create(outputString, isValid);
    }
}
