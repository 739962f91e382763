package com.garratro.billet.clientv2.control;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Класс собственного элемента интерфейса с отрисовкой
 * на канве в методе onDraw.<br/>
 * Представляет собой вертикальную черту из точек-кружочков<br/>
 * Функция {@link #setSize(int)} задаёт размер точки, функция {@link #setColor(int)} - цвет
 *
 */
public class DottedLine extends View {
    /**
     * The Paint is created lazily on first draw and then reused.
     */
    private Paint paint;
    
    /**
     * Dot diameter in pixels. setSize ignores values below 1, so this never drops below 1.
     */
    private int dotSize = 10;
    
    /**
     * The layout preview uses a visible colour. At runtime the colour is 0, which is fully
     * transparent, so nothing shows until setColor is called.
     */
    private int dotColor = isInEditMode() ? Color.argb(255, 200, 100, 200) : 0;
    
    /**
     * Конструктор
     * @param context {@link Context}
     * @param attrs {@link AttributeSet}
     */
    public DottedLine(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Конструктор
     * @param context {@link Context}
     * @param attrs {@link AttributeSet}
     * @param defStyle int
     */
    public DottedLine(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }
    
    /**
     * Конструктор
     * @param context {@link Context}
     * @param attrs {@link AttributeSet}
     * @param defStyleAttr int
     * @param defStyleRes int
     */
    public DottedLine(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr);
    
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn until the view has been laid out with a real size.
        if (getWidth() > 0 && getHeight() > 0) {
            final int xc = dotSize / 2;
            final int yc = dotSize / 2;
            
            if (this.paint == null) {
                this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                this.paint.setStyle(Paint.Style.FILL);
            }
    
            this.paint.setColor(dotColor);
    
            // The radius uses integer division, so an odd size loses half a pixel: a size of 11
            // gives radius 5.
            canvas.drawCircle(xc, yc, dotSize / 2, this.paint);
        
            // Each next centre is dotSize + yc further down, leaving a gap of half a dot. With
            // dotSize 10 the centres are 5, 20, 35 and so on.
            int y = dotSize + yc + yc;
        
            // A dot is still drawn when its centre is up to half a dot past the bottom edge, so
            // the last dot may be clipped.
            while (y < getHeight() + yc) {
                canvas.drawCircle(xc, y, dotSize / 2, this.paint);
            
                y += dotSize + yc;
            }
        }
    }
    
    /**
     * Выставление цвета точек
     * @param color int
     */
    public void setColor(int color) {
        this.dotColor = color;
        
        // In the layout preview no redraw is requested.
        if (!isInEditMode()) {
            invalidate();
        }
    }
    
    /**
     * Выставление размера точек
     * @param dotSize int
     */
    public void setSize(int dotSize) {
        // Zero or negative sizes are ignored and the previous size is kept.
        if (dotSize < 1) {
            return;
        }
        
        this.dotSize = dotSize;
        
        if (!isInEditMode()) {
            invalidate();
        }
    }
}
