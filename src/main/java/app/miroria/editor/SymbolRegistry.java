/*
 * Holds the table of known symbols, read once from a raw XML resource into a process-wide
 * singleton. Each symbol element becomes a Symbol marked fromScript, with its js attribute
 * unescaped. If loading fails, isLoaded() stays false and getSymbols() returns null. findSymbol
 * searches the list in file order, so the first match wins.
 */
package app.miroria.editor;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import app.miroria.ResourceIds;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import lib.text.escape.util.TextEscaper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class SymbolRegistry {
    private static SymbolRegistry instance;
    private boolean loaded = false;
    private List<Symbol> symbols;

    /**
     * The context is used only on the first call, when the table is loaded; later calls ignore it.
     */
    public static synchronized SymbolRegistry getInstance(Context context) {
        synchronized (SymbolRegistry.class) {
            if (instance == null) {
                instance = new SymbolRegistry(context);
            }
            return instance;
        }
    }

    private SymbolRegistry(Context context) {
        try (InputStream in = context.getResources().openRawResource(ResourceIds.miroria_symbols)) {
            this.symbols = parseSymbols(in);
            this.loaded = true;
        } catch (Exception e) {
            Log.w(SymbolRegistry.class.getSimpleName(), "Failed to load symbols", e);
        }
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public List<Symbol> getSymbols() {
        return this.symbols;
    }

    public Symbol findSymbol(String name) {
        // Each entry is checked against its name and then its altName before moving on, so an
        // earlier entry's altName beats a later entry's name.
        for (Symbol symbol : this.symbols) {
            if (symbol.name.equals(name)) {
                return symbol;
            }
            if (symbol.altName != null && symbol.altName.equals(name)) {
                return symbol;
            }
        }
        return null;
    }

    private final List<Symbol> parseSymbols(InputStream xmlIn) throws IOException, XmlPullParserException {
        List<Symbol> symbols = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing is off, so attributes are looked up with a null namespace.
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
        parser.setInput(xmlIn, null);
        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            String name = parser.getName();
            // A Symbol is built when a symbol element closes, not when it opens.
            if (eventType == XmlPullParser.END_TAG && "symbol".equals(name)) {
                Symbol symbol = new Symbol();
                symbol.name = parser.getAttributeValue(null, "name");
                symbol.altName = parser.getAttributeValue(null, "alt_name");
                symbol.label = parser.getAttributeValue(null, "label");
                parser.getAttributeValue(null, "value");
                symbol.js = TextEscaper.unescape(parser.getAttributeValue(null, "js"));
                symbol.fromScript = true;
                symbols.add(symbol);
            }
        }
        return symbols;
    }
}
