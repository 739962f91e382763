/*
 * Builds a closed android.graphics.Path for a rounded rectangle once, in the constructor, and
 * getPath returns it. buildPath clamps the corner sizes first. It then walks the outline
 * counter-clockwise from the right edge using relative moves. At each corner it calls a helper
 * whose flag chooses a quadratic curve or a square corner.
 */
package com.garratro.billet.commonlib.tip;

import android.graphics.Path;

public class BubblePath {

    private Path path;

    public BubblePath(float x, float y, float width,
                      float height, float radius, float offset) {

        buildPath(x, y, width, height,
                radius, offset,
                true, true, true, true);
    }

    private void addBottomEdge(float r, float offset, boolean inward) {
        if (inward) {
            path.rQuadTo(0, offset, r, offset);
        }
        else {
            path.rLineTo(0, offset);
            path.rLineTo(r, 0);
        }
    }

    private void addRightEdge(float r, float offset, boolean inward) {
        if (inward) {
            path.rQuadTo(r, 0, r, -offset);
        }
        else {
            path.rLineTo(r, 0);
            path.rLineTo(0, -offset);
        }
    }

    private void addTopEdge(float r, float offset, boolean inward) {
        if (inward) {
            path.rQuadTo(-r, 0, -r, offset);
        }
        else {
            path.rLineTo(-r, 0);
            path.rLineTo(0, offset);
        }
    }

    private void addLeftEdge(float r, float offset, boolean inward) {
        if (inward) {
            path.rQuadTo(0, -offset, -r, -offset);
        }
        else {
            path.rLineTo(0, -offset);
            path.rLineTo(-r, 0);
        }
    }

    /**
     * The width and height arguments act as right and bottom coordinates, because x and y are
     * subtracted from them. For example, x 0, y 0, width 100, height 40, radius 10 and offset 30
     * give r 10 and offset 20 (capped at half of 40). The straight runs are then 80 across and 0
     * down, and the path starts at (100, 20).
     */
    private void buildPath(float x, float y, float width, float height,
                           float r, float offset,
                           boolean left, boolean top, boolean right,
                           boolean bottom) {

        float startX = width;

        width -= x;
        height -= y;

        r = clamp(r, 0, width / 2);
        offset = clamp(offset, 0, height / 2);

        width -= 2 * r;
        height -= 2 * offset;

        path = new Path();
        path.moveTo(startX, y + offset);

        addLeftEdge(r, offset, top);
        path.rLineTo(-width, 0);

        addTopEdge(r, offset, left);
        path.rLineTo(0, height);

        addBottomEdge(r, offset, bottom);
        path.rLineTo(width, 0);

        addRightEdge(r, offset, right);
        path.rLineTo(0, -height);

        path.close();
    }

    /**
     * Keeps num within min..max; a value below min becomes 0.
     */
    private float clamp(float num, float min, float max) {
        if (num < min) {
            num = 0;
        }
        if (num > max) {
            num = max;
        }

        return num;
    }

    public Path getPath() {

        return path;
    }
}
