/*
 * Draws a row of page dots under a RecyclerView, one per adapter item, and fills the dot of the
 * first visible item with the accent colour. getItemOffsets reserves a strip under every item, and
 * onDrawOver centres the dots in that strip after the children are drawn. Sizes in pixels and both
 * colours are fixed when the decoration is constructed.
 */
package com.garratro.billet.clientv2.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garratro.billet.commonlib.model.settings.ClientSettings;
import com.garratro.billet.commonlib.utils.ViewUtils;

public class PageIndicatorDecoration extends RecyclerView.ItemDecoration {

    private int bottomPadding;
    private int dotRadius;
    private int dotSpacing;

    private Paint inactivePaint = new Paint();
    private Paint activePaint = new Paint();

    public PageIndicatorDecoration(Context context) {
        // A 6 dp radius with the gap equal to the radius makes each dot slot three radii wide.
        dotRadius = ViewUtils.dpToPx(context, 6);
        dotSpacing = dotRadius;
        // Height of the strip reserved under each item; the dots are centred vertically in it.
        bottomPadding = ViewUtils.dpToPx(context, 24);

        float dotWidth = 0;
        float density = Resources.getSystem().getDisplayMetrics().density;

        inactivePaint.setStrokeCap(Paint.Cap.ROUND);
        inactivePaint.setStrokeWidth(density * dotWidth);
        inactivePaint.setStyle(Paint.Style.FILL);
        inactivePaint.setAntiAlias(true);
        inactivePaint.setColor(ClientSettings.getInstance().getPrimaryDarkColor());

        activePaint.setStrokeCap(Paint.Cap.ROUND);
        activePaint.setStrokeWidth(density * dotWidth);
        activePaint.setStyle(Paint.Style.FILL);
        activePaint.setAntiAlias(true);
        activePaint.setColor(ClientSettings.getInstance().getAccentColor());
    }

    private void drawActiveDot(Canvas canvas, float x, float y, int itemPosition) {
        // Example: radius 18 px (6 dp at density 3), spacing 18, x = 100 and position 2 give dotX
        // = 100 + 18 + 54 * 2 = 226. That is the same centre drawInactiveDots uses for the third
        // dot, so the active dot covers it exactly.
        float dotX = x + dotRadius + (float) (dotRadius * 2 + dotSpacing) * itemPosition;
        canvas.drawCircle(dotX, y, dotRadius, activePaint);
    }

    private void drawInactiveDots(Canvas canvas, float x, float y, int itemCount) {
        // The first centre sits one radius in from the start, and each later one moves by a
        // diameter plus the spacing.
        float dotX = x + dotRadius;
        int itemWidth = dotRadius * 2 + dotSpacing;
        for (int i=0; i<itemCount; i++) {
            canvas.drawCircle(dotX, y, dotRadius, inactivePaint);
            dotX += itemWidth;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // The bottom inset is applied to every item so the dots draw in empty space rather than
        // over item content.
        outRect.bottom = bottomPadding;
    }

    // Draws a dot per item centered in the bottom padding, then highlights the current one
    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        RecyclerView.Adapter adapter = parent.getAdapter();

        if (adapter == null) {
            return;
        }

        int itemCount = adapter.getItemCount();

        // Example: 4 items at radius 18 and spacing 18 give 144 px of dots plus 54 px of gaps, 198
        // px in all, which starts at 441 in a 1080 px wide view. The max keeps the gap count at
        // zero when there are no items.
        float totalLength = dotRadius * 2 * itemCount;
        float paddingBetweenItems = Math.max(0, itemCount - 1) * dotSpacing;
        float indicatorTotalWidth = totalLength + paddingBetweenItems;
        float indicatorStartX = (parent.getWidth() - indicatorTotalWidth) / 2F;

        // Centre line of the bottom padding strip.
        float indicatorPosY = parent.getHeight() - bottomPadding / 2F;

        drawInactiveDots(canvas, indicatorStartX, indicatorPosY, itemCount);

        final LinearLayoutManager layoutManager;
        // Any other layout manager throws when the dots are drawn, so this decoration works only
        // with linear or grid lists.
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            layoutManager = (GridLayoutManager) parent.getLayoutManager();
        } else if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            layoutManager = (LinearLayoutManager) parent.getLayoutManager();
        } else {
            throw new RuntimeException("Unsupported layout manager.");
        }

        int activePosition = layoutManager.findFirstVisibleItemPosition();
        // A NO_POSITION result leaves only the inactive dots drawn.
        if (activePosition == RecyclerView.NO_POSITION) {
            return;
        }

        // The highlight is skipped if the first visible position has no laid-out view yet.
        View activeChild = parent.getLayoutManager().findViewByPosition(activePosition);
        if (activeChild == null) {
            return;
        }

        drawActiveDot(canvas, indicatorStartX, indicatorPosY, activePosition);
    }
}
