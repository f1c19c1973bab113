package app.miroria.editor;

/**
 * Receives parsed script content in document order, as plain text pieces and symbol tokens.
 */
public interface SymbolSink {
    void appendText(CharSequence charSequence);

    void insertSymbol(Symbol symbol);
}
