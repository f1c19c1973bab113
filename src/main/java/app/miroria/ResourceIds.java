package app.miroria;

/**
 * Raw resource ids. SymbolRegistry reads its symbol table through miroria_symbols.
 */
public final class ResourceIds {
    public static final int dataformatter_template = 2131689472;
    public static final int miroria_symbols = 2131689473;
}
