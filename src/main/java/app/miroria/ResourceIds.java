package app.miroria;

import com.solvilio.dataman.quicksetup.R;

/**
 * Raw resource ids. SymbolRegistry reads its symbol table through miroria_symbols.
 */
public final class ResourceIds {
    public static final int dataformatter_template = R.raw.dataformatter_template;
    public static final int miroria_symbols = R.raw.miroria_symbols;
}
