/*
 * Writes parsed script content straight into an EditText, showing each symbol as a rendered image
 * over its name text. Symbol images are drawn at the field's current text size and cached per
 * Symbol behind soft references, so memory pressure can free them and they are redrawn on demand.
 * Inserting a symbol places its name text, covers that range with a SymbolSpan, and moves the
 * caret after it.
 */
package app.miroria.editor;

import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.widget.EditText;
import android.widget.TextView;

import app.miroria.editor.Symbol.SymbolSpan;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class EditTextSymbolSink implements SymbolSink {
    /**
     * Symbol does not override equals or hashCode, so entries are keyed by object identity.
     */
    private final HashMap<Symbol, SoftReference<Drawable>> drawableCache = new HashMap<>();
    private EditText editText;

    public EditTextSymbolSink(EditText editText) {
        this.editText = editText;
    }

    private Drawable getDrawable(Symbol symbol) {
        Drawable drawable;
        SoftReference<Drawable> ref = this.drawableCache.get(symbol);
        if (ref != null) {
            drawable = ref.get();
        } else {
            drawable = null;
        }
        if (drawable == null) {
            // 10 is the corner value passed to createDrawable, which scales it by screen density.
            drawable = symbol.createDrawable(10.0f, this.editText.getTextSize());
            this.drawableCache.put(symbol, new SoftReference<>(drawable));
        }
        return drawable;
    }

    public void clear() {
        this.editText.setText("");
    }

    @Override
    public void appendText(CharSequence text) {
        this.editText.append(text);
    }

    public void insertSymbolAt(Symbol symbol, int offset) {
        Drawable drawable = getDrawable(symbol);
        String label = symbol.toString();
        // The name text goes in first so that the span below covers real characters.
        this.editText.getText().insert(offset, label);
        // The span is set on a copy of the whole text, and that copy then replaces the field's
        // content as spannable.
        SpannableStringBuilder str = new SpannableStringBuilder(this.editText.getText());
        // Exclusive at both ends, so text typed at either edge stays outside the symbol.
        str.setSpan(new SymbolSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM, symbol), offset, label.length() + offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.editText.setText(str, TextView.BufferType.SPANNABLE);
        // Puts the caret right after the symbol's text, so the next typing follows it.
        this.editText.setSelection(label.length() + offset);
    }

    @Override
    public void insertSymbol(Symbol symbol) {
        insertSymbolAt(symbol, this.editText.getText().length());
    }
}
