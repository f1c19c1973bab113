/*
 * Fetches the device's formatting script and hands it to a listener. It first sends GET
 * FORMAT.MODE; a reply of "0" ends in onNoScript. Any other reply triggers GET FORMAT.SCRIPT,
 * whose data is parsed into the given sink before onScriptLoaded. Both callbacks read the listener
 * field when they run, so reset() between calls mutes any reply still pending.
 */
package app.miroria.editor;

import android.content.Context;
import android.util.Log;

import com.solvilio.dataman.sdk.DataManSession;
import com.solvilio.dataman.sdk.CommandResult;

import java.io.ByteArrayInputStream;

import org.xmlpull.v1.XmlPullParserException;

public class ScriptLoader {
    private Context context;
    private DataManSession device;
    private ScriptListener listener;

    /**
     * onError acts as a gate: it gets the script command's exception, which may be null, and
     * returning true lets loading go on.
     */
    public interface ScriptListener {
        void onNoScript();

        boolean onError(Throwable th);

        void onScriptLoaded(XmlScriptParser xmlScriptParser);
    }

    public ScriptLoader(Context context, DataManSession device) {
        this.context = context;
        this.device = device;
    }

    public void load(final SymbolSink sink, ScriptListener completionListener) {
        this.listener = completionListener;
        this.device.sendCommand("GET FORMAT.MODE", new DataManSession.CommandListener() {
            @Override
            public void onResponse(DataManSession dataManSession, CommandResult result) {
                // Only the exact text "0" means no script; any other reply, including null text,
                // goes on to fetch the script.
                if ("0".equals(result.getText())) {
                    if (ScriptLoader.this.listener != null) {
                        ScriptLoader.this.listener.onNoScript();
                        return;
                    }
                    return;
                }
                dataManSession.sendCommand("GET FORMAT.SCRIPT", null, dataManSession.getCommandTimeout(), true, new DataManSession.CommandListener() {
                    @Override
                    public void onResponse(DataManSession dataManSession, CommandResult result) {
                        // With no listener, for example after reset(), the script is still parsed
                        // into the sink, but nobody is notified.
                        if (ScriptLoader.this.listener == null || ScriptLoader.this.listener.onError(result.getException())) {
                            XmlScriptParser scriptParser = null;
                            // Failed or empty replies skip parsing, so onScriptLoaded then
                            // receives null.
                            if (result.getException() == null && result.getData() != null && result.getData().length > 0) {
                                scriptParser = ScriptLoader.this.parseScript(result.getData(), sink);
                            }
                            if (ScriptLoader.this.listener != null) {
                                ScriptLoader.this.listener.onScriptLoaded(scriptParser);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Parse errors are logged and the parser is still returned; content already pushed into the
     * sink stays there, and isValid() stays false.
     */
    private XmlScriptParser parseScript(byte[] scriptData, SymbolSink sink) {
        XmlScriptParser scriptParser = new XmlScriptParser(this.context, sink);
        try {
            scriptParser.parse(new ByteArrayInputStream(scriptData));
        } catch (XmlPullParserException e) {
            Log.d(ScriptLoader.class.getSimpleName(), "Failed to parse script", e);
        } catch (Exception e2) {
            Log.d(ScriptLoader.class.getSimpleName(), "Failed to parse script", e2);
        }
        return scriptParser;
    }

    public void reset() {
        this.listener = null;
    }
}
