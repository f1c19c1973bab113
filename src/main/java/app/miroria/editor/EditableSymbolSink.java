/*
 * Builds script content in memory as a spannable Editable instead of a widget. Each symbol becomes
 * its name text covered by a SymbolSpan. All spans share one ColorDrawable placeholder instead of
 * drawn images, so the result keeps the token structure without rendering anything.
 */
package app.miroria.editor;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;

import app.miroria.editor.Symbol.SymbolSpan;

public class EditableSymbolSink implements SymbolSink {
    private Editable editable = new SpannableStringBuilder();
    /**
     * One instance is shared by every span this sink creates.
     */
    private Drawable placeholder = new ColorDrawable();

    public void insertSymbolAt(Symbol symbol, int offset) {
        String label = symbol.getName();
        this.editable.insert(offset, label);
        this.editable.setSpan(new SymbolSpan(this.placeholder, DynamicDrawableSpan.ALIGN_BOTTOM, symbol), offset, label.length() + offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void insertSymbol(Symbol symbol) {
        insertSymbolAt(symbol, this.editable.length());
    }

    @Override
    public void appendText(CharSequence text) {
        this.editable.append(text);
    }

    public Editable getEditable() {
        return this.editable;
    }
}
