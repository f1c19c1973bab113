package app.miroria.editor;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class Symbol {
    static final int fillColor = Color.argb(255, 235, 235, 235);
    static final int placeholderColor = Color.argb(255, 200, 200, 200);
    /**
     * A second name that SymbolRegistry.findSymbol also matches.
     */
    String altName;
    /**
     * Chooses the fill colour in createDrawable: true gives fillColor, false gives
     * placeholderColor.
     */
    boolean fromScript;
    protected String js;
    String label;
    String name;

    /**
     * Keeps the Symbol with its span, so the Symbol can be found again from styled text.
     */
    public static class SymbolSpan extends DrawableSpan {
        private Symbol symbol;

        public SymbolSpan(Drawable drawable, int verticalAlignment, Symbol symbol) {
            super(drawable, verticalAlignment);
            this.symbol = symbol;
        }

        public Symbol getSymbol() {
            return this.symbol;
        }
    }

    /**
     * Label and name are the same here, and fromScript is false, so the image uses the placeholder
     * fill.
     */
    public static Symbol create(String name) {
        Symbol symbol = new Symbol();
        symbol.name = name;
        symbol.label = name;
        symbol.fromScript = false;
        return symbol;
    }

    protected String getLabel() {
        return this.label;
    }

    public String getJs() {
        return this.js;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Writes the symbol as an empty element named after the symbol's name.
     */
    public void writeXml(ScriptBuilder.XmlWriter xmlWriter) {
        xmlWriter.emptyTag(getName(), null);
    }

    public final BitmapDrawable createDrawable(float cornerPx, float textSize) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        // The margin unit is density cut down to an int, for example 2 at density 2.75.
        int dmarginPx = (int) density;
        String label = getLabel();
        Rect textBounds = new Rect();
        Paint textPaint = new Paint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.getTextBounds(label, 0, label.length(), textBounds);
        Paint fillPaint = new Paint();
        if (this.fromScript) {
            fillPaint.setColor(fillColor);
        } else {
            fillPaint.setColor(placeholderColor);
        }
        // Width is cornerPx*2*margin + text width + 2*margin, and height is textSize + 6*margin.
        // Example: density 2, cornerPx 10, text width 50 and size 30 give 40 + 50 + 4 = 94 by 30 +
        // 12 = 42.
        Bitmap image = Bitmap.createBitmap(((((int) cornerPx) * 2) * dmarginPx) + (textBounds.width() + (dmarginPx * 2)), ((int) textPaint.getTextSize()) + (dmarginPx * 6), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(image);
        // The inset is one density unit on the left and top and two on the right and bottom; in
        // the example above it spans (2, 2) to (90, 38).
        RectF dstRect = new RectF(1.0f * density, 1.0f * density, image.getWidth() - (2.0f * density), image.getHeight() - (2.0f * density));
        canvas.drawRoundRect(dstRect, cornerPx * density, cornerPx * density, fillPaint);
        // Subtracting exactCenterY, which is negative for text above the baseline, lines the
        // middle of the text bounds up with the bitmap's middle.
        canvas.drawText(label, image.getWidth() / 2, (image.getHeight() / 2) - textBounds.exactCenterY(), textPaint);
        BitmapDrawable result = new BitmapDrawable(Resources.getSystem(), image);
        // Full-bitmap bounds from 0 let DrawableSpan.getSize use bounds.right as the width.
        result.setBounds(0, 0, image.getWidth(), image.getHeight());
        return result;
    }
}
