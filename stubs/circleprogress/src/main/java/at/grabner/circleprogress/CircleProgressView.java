/*
 * Stand-in for at.grabner.circleprogress.CircleProgressView (a circular progress view library
 * that no registry serves). Written from the calls MiniPlayer makes: setMaxValue and setValue.
 * It draws a faint full ring and, over it, an arc from twelve o'clock clockwise covering
 * value / maxValue of the circle (nothing while maxValue is 0).
 */
package at.grabner.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float maxValue = 100f;
    private float value = 0f;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    /**
     * The attributes go only to View: the styled attributes the library reads from XML (colours,
     * widths, max and value) are ignored here, and the rim and bar colours and stroke width are
     * fixed.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 2f * getResources().getDisplayMetrics().density;
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        rimPaint.setColor(0x33FFFFFF);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setColor(Color.WHITE);
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = Math.max(0f, maxValue);
        invalidate();
    }

    public void setValue(float value) {
        this.value = Math.max(0f, value);
        invalidate();
    }

    /** Share of the ring drawn, 0 to 1. */
    public float getProgress() {
        return maxValue > 0f ? Math.min(1f, value / maxValue) : 0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = rimPaint.getStrokeWidth() / 2f;
        bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        canvas.drawArc(bounds, 0f, 360f, false, rimPaint);
        canvas.drawArc(bounds, -90f, 360f * getProgress(), false, barPaint);
    }
}
