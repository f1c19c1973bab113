/*
 * Draws a drawable inline in text and keeps it off the font's baseline. The drawable is fetched
 * from ImageSpan once and then reused through a weak reference, so draw and getSize share one
 * instance until it is collected. getSize reports the drawable's width but keeps the paint's own
 * font metrics, so the span does not change the line height.
 */
package app.miroria.editor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public class DrawableSpan extends ImageSpan {
    /**
     * Weak, so the cache never keeps a drawable alive on its own; obtainDrawable refills it when
     * it has been cleared.
     */
    private WeakReference<Drawable> cachedDrawable;

    public DrawableSpan(Drawable drawable, int verticalAlignment) {
        super(drawable, verticalAlignment);
    }

    private Drawable obtainDrawable() {
        WeakReference<Drawable> weakReference = this.cachedDrawable;
        Drawable drawable = weakReference != null ? weakReference.get() : null;
        if (drawable == null) {
            drawable = getDrawable();
            this.cachedDrawable = new WeakReference<>(drawable);
        }
        return drawable;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = obtainDrawable();
        canvas.save();
        int imageHeight = drawable.getIntrinsicHeight();
        FontMetricsInt metrics = paint.getFontMetricsInt();
        int fontAscent = metrics.ascent;
        int fontDescent = metrics.descent;
        int imageBottom = drawable.getBounds().bottom;
        // The shift puts the image bottom at the line bottom, then moves it by half the gap
        // between image height and font height (ascent is negative). Example: bottom 100, bounds
        // bottom 40, height 40, ascent -30, descent 8 gives 60 + (40 - 8 - 30) / 2 = 61.
        canvas.translate(x, (bottom - imageBottom) + (((imageHeight - fontDescent) + fontAscent) / 2));
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, FontMetricsInt fm) {
        Rect rect = obtainDrawable().getBounds();
        // The font metrics are copied instead of the image height, so a tall symbol image does not
        // enlarge the line.
        if (fm != null) {
            FontMetricsInt paintMetrics = paint.getFontMetricsInt();
            fm.ascent = paintMetrics.ascent;
            fm.descent = paintMetrics.descent;
            fm.top = paintMetrics.top;
            fm.bottom = paintMetrics.bottom;
        }
        // This equals the drawable's width only when its bounds start at x = 0, as the bounds set
        // by Symbol.createDrawable do.
        return rect.right;
    }
}
