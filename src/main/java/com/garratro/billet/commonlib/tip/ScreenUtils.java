package com.garratro.billet.commonlib.tip;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/**
 * The system bars' sizes that a full-screen tip keeps clear of.
 */
final class ScreenUtils {
    private ScreenUtils() {
    }

    static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id == 0 ? 0 : context.getResources().getDimensionPixelSize(id);
    }

    /** The navigation bar's height when it runs along the bottom (in y), else 0. */
    static Point getBottomInset(Context context) {
        Point[] sizes = displaySizes(context);
        return new Point(0, Math.max(0, sizes[1].y - sizes[0].y));
    }

    /** The navigation bar's width when it runs along the right edge (in x), else 0. */
    static Point getRightInset(Context context) {
        Point[] sizes = displaySizes(context);
        return new Point(Math.max(0, sizes[1].x - sizes[0].x), 0);
    }

    /** The usable and the real display size. */
    private static Point[] displaySizes(Context context) {
        Point usable = new Point();
        Point real = new Point();
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getSize(usable);
        display.getRealSize(real);
        return new Point[]{usable, real};
    }
}
