/*
 * Draws a filled triangle with its apex at the top edge and its base 16dp lower, centred on a
 * horizontal position. The position is clamped so the 24dp-wide triangle stays inside the
 * horizontal padding. The path is rebuilt whenever the position is set and whenever layout changes
 * the view's bounds, because the clamp limits depend on the current width.
 */
package io.eldavik.hover;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.ColorInt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

public class TabSelectorView extends View {
    private int maxPosition;
    private int minPosition;
    private Paint paint;
    private Path path;
    private int position;
    private int selectorHeight;
    private int selectorWidth;

    public TabSelectorView(Context context) {
        this(context, null);
    }

    public TabSelectorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    private void initialize() {
        // Converted to pixels and truncated; at a display density of 2 this gives 48px.
        this.selectorWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24.0f, getResources().getDisplayMetrics());
        this.selectorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics());
        // Runs before any layout, when getWidth() is 0, so the clamp uses provisional bounds;
        // onLayout rebuilds the path once the width is known.
        setSelectorPosition(this.selectorWidth / 2);
        this.paint = new Paint();
        this.paint.setColor(getResources().getColor(R.color.hover_navigator_color));
        this.paint.setStyle(Paint.Style.FILL);
    }

    public void setSelectorColor(@ColorInt int color) {
        this.paint.setColor(color);
        invalidate();
    }

    public void setSelectorPosition(int position) {
        this.position = position;
        updatePath();
    }

    @Override // android.view.View
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width takes whatever the parent offers, while the height is always the triangle's
        // height, whatever the spec says.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), this.selectorHeight);
    }

    @Override // android.view.View
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Only a change of bounds can move maxPosition, so an unchanged layout keeps the existing
        // path.
        if (changed) {
            updatePath();
        }
    }

    @Override // android.view.View
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(this.path, this.paint);
    }

    private void updatePath() {
        // Example: width 200, no padding and a selector width of 48 give limits 24 and 176, so a
        // position of 300 is drawn at 176.
        this.minPosition = getPaddingLeft() + (this.selectorWidth / 2);
        this.maxPosition = (getWidth() - getPaddingRight()) - (this.selectorWidth / 2);
        int clampedPosition = clampPosition(this.position);
        this.path = new Path();
        this.path.moveTo(clampedPosition, 0.0f);
        // The apex sits at the clamped x on the top edge, and the base corners lie half a width to
        // each side at the bottom.
        this.path.lineTo((this.selectorWidth / 2) + clampedPosition, this.selectorHeight);
        this.path.lineTo(clampedPosition - (this.selectorWidth / 2), this.selectorHeight);
        this.path.lineTo(clampedPosition, 0.0f);
        invalidate();
    }

    private int clampPosition(int position) {
        // If the view is narrower than the selector, maxPosition falls below minPosition, and the
        // result depends on which check matches first.
        if (position < this.minPosition) {
            return this.minPosition;
        }
        if (position > this.maxPosition) {
            return this.maxPosition;
        }
        return position;
    }
}
