/*
 * Each escaper walks the text once, switching on the character; both send line breaks, tabs and
 * other control characters through appendControl, so their output never contains a raw line break.
 * Null input gives null from all three methods.
 */
package lib.text.escape.util;

/**
 * Escapes text for the editor's script: as XML character data that stays on one line, and as
 * the body of a double-quoted JS string literal. unescape reverses the backslash escapes that
 * escapeXml adds; the XML entities are already decoded by the XML parser.
 */
public class TextEscaper {

    public static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                // Doubling lets unescape tell added escapes from literal backslashes: a backslash
                // followed by n becomes two backslashes and n, which unescape turns back into a
                // backslash and n, not a newline.
                case '\\': out.append("\\\\"); break;
                default: appendControl(out, c);
            }
        }
        return out.toString();
    }

    public static String escapeJs(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\'': out.append("\\'"); break;
                case '\\': out.append("\\\\"); break;
                // U+2028 and U+2029 end a line in JavaScript source, so left raw they would break
                // the string literal.
                case '\u2028':
                case '\u2029': out.append(String.format("\\u%04x", (int) c)); break;
                default: appendControl(out, c);
            }
        }
        return out.toString();
    }

    public static String unescape(String text) {
        // Text without a backslash is returned as the same instance.
        if (text == null || text.indexOf('\\') < 0) {
            return text;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A backslash as the last character has nothing to escape and is kept.
            if (c != '\\' || i + 1 >= text.length()) {
                out.append(c);
                continue;
            }
            char next = text.charAt(++i);
            switch (next) {
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u':
                    // Four hex digits must follow the u: for backslash u0041 the digits sit at i+1
                    // to i+4 and give 'A'.
                    if (i + 4 < text.length()) {
                        try {
                            out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                            i += 4;
                            break;
                        } catch (NumberFormatException e) {
                            // not an escape: kept as written
                        }
                    }
                    // Short or non-hex input keeps the backslash and the u, and the characters
                    // after them are copied as ordinary text.
                    out.append('\\').append(next);
                    break;
                // Any other escaped character loses its backslash, so two backslashes give one and
                // an escaped quote gives the quote, which also undoes the quote escapes of
                // escapeJs.
                default: out.append(next);
            }
        }
        return out.toString();
    }

    private static void appendControl(StringBuilder out, char c) {
        switch (c) {
            case '\n': out.append("\\n"); break;
            case '\r': out.append("\\r"); break;
            case '\t': out.append("\\t"); break;
            default:
                // Remaining controls below 0x20 and DEL become four-digit escapes, for example
                // 0x01 as backslash u0001.
                if (c < 0x20 || c == 0x7f) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
        }
    }
}
