/*
 * Draws a fixed white, anti-aliased, 6-pixel outline arc of 120 degrees. The paint, bounds and
 * sweep are set once in the constructor and only read by onDraw.
 */
package com.solvilio.dataman.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

class CircleView extends View {
    private final Paint paint;
    private final RectF bounds;
    private float sweepAngle;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(0xFFFFFFFF);
        // Bounds are fixed pixel values, 200 across, and do not follow the view's measured size.
        bounds = new RectF(6, 6, 206, 206);
        sweepAngle = 120;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Starts at 0 degrees, the positive x axis, and sweeps 120 degrees clockwise; useCenter
        // false draws the arc without radii.
        canvas.drawArc(bounds, 0, sweepAngle, false, paint);
    }
}
