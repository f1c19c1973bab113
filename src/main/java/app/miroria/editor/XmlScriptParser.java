package app.miroria.editor;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import lib.text.escape.util.TextEscaper;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlScriptParser {
    private Context context;
    private SymbolSink sink;
    private int scriptVersion;
    private String scriptText;
    private boolean unknownSymbols;
    private boolean valid = false;

    public XmlScriptParser(Context context, SymbolSink sink) {
        this.context = context;
        this.sink = sink;
    }

    /**
     * Lines are split by prefix. The XML pieces are joined with no separator, and script lines
     * keep a newline each. Example: "//<a>", "//</a>", "x=1;" give XML "<a></a>" and script
     * "x=1;\n". The bytes are decoded with the platform default charset.
     */
    public boolean parse(InputStream xmlIn) throws IOException, XmlPullParserException {
        StringBuilder xml = new StringBuilder();
        StringBuilder script = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(xmlIn));
        try {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                } else if (line.startsWith("//")) {
                    // commented lines carry the XML description of the script
                    xml.append(line.substring(2));
                } else {
                    script.append(line).append('\n');
                }
            }
        } finally {
            reader.close();
        }
        this.scriptText = script.toString();
        // isValid() stays false if parseXml throws, because this assignment is then skipped.
        this.valid = parseXml(xml.toString());
        return this.valid;
    }

    public int getScriptVersion() {
        return this.scriptVersion;
    }

    public boolean getUnknownSymbols() {
        return this.unknownSymbols;
    }

    public boolean isValid() {
        return this.valid;
    }

    public String getScriptText() {
        return this.scriptText;
    }

    private boolean parseXml(String xml) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
        parser.setInput(new StringReader(xml));
        int eventType = parser.getEventType();
        boolean hasSolvilioMiroRia = false;
        boolean hasTokenBased = false;
        Symbol pendingSymbol = null;
        boolean isInText = false;
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name = parser.getName();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    if ("solvilio_data_formatting".equals(name)) {
                        hasSolvilioMiroRia = true;
                        String attrValue = parser.getAttributeValue(null, "script-version");
                        if (attrValue != null) {
                            // A version that is not a number throws NumberFormatException out of
                            // parse.
                            this.scriptVersion = Integer.valueOf(attrValue).intValue();
                        } else {
                            this.scriptVersion = 0;
                        }
                    } else if ("token_based".equals(name)) {
                        hasTokenBased = true;
                    } else if ("text".equals(name)) {
                        isInText = true;
                    } else if (pendingSymbol == null) {
                        Symbol definedSymbol = SymbolRegistry.getInstance(this.context).findSymbol(name);
                        if (definedSymbol == null) {
                            // A comma tag with no registry entry is written as a literal ","
                            // instead of a symbol.
                            if ("comma".equals(name)) {
                                this.sink.appendText(",");
                                break;
                            }
                            this.unknownSymbols = true;
                            definedSymbol = Symbol.create(name);
                        }
                        pendingSymbol = definedSymbol;
                        break;
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("text".equals(name)) {
                        isInText = false;
                    }
                    // Any end tag flushes the pending symbol, so an empty tag like <foo/> is
                    // inserted right away.
                    if (this.sink != null && pendingSymbol != null) {
                        this.sink.insertSymbol(pendingSymbol);
                        pendingSymbol = null;
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Text outside a text element, such as whitespace between symbol tags, is
                    // dropped.
                    if (isInText && this.sink != null) {
                        this.sink.appendText(TextEscaper.unescape(parser.getText()));
                    }
                    break;
            }
            eventType = parser.next();
        }
        // Both tags may appear anywhere in the document; their order and nesting are not checked.
        if (!hasSolvilioMiroRia || !hasTokenBased) {
            return false;
        }
        return true;
    }
}
