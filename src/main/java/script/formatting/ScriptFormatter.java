/*
 * Generates a formatting script from editor text and a raw-resource template, compares it with a
 * loaded script, and sends the script or the format-mode command through the session.
 * generateScript feeds both the comparison and uploads.
 */
package script.formatting;

import android.content.Context;
import android.text.Editable;
import android.util.Log;

import app.miroria.ResourceIds;
import app.miroria.editor.ScriptBuilder;
import app.miroria.editor.XmlScriptParser;

import com.solvilio.dataman.sdk.DataManSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ScriptFormatter {
	/**
	 * Lines are trimmed before comparing, so indentation and trailing spaces are ignored; only
	 * lines present in both texts are compared, so extra lines in either one still count as up to
	 * date, and a null on either side also returns true.
	 */
	public static boolean isScriptUpToDate(Context context, Editable text, XmlScriptParser parser) {
		String newText = generateScript(context, text, false);
		String oldText = parser.getScriptText();
		if (oldText != null && newText != null) {
			String[] newLines = newText.trim().split("\n");
			String[] oldLines = oldText.trim().split("\n");
			for (int i = 0; i < newLines.length && i < oldLines.length; i++) {
				if (!newLines[i].trim().equals(oldLines[i].trim())) {
					return false;
				}
			}

		}
		return true;
	}

	/**
	 * Returns null when the template cannot be read, so callers must check for null before
	 * sending.
	 */
	public static String generateScript(Context context, Editable text, boolean includeVersion) {
		String template = null;
		try {
			template = new String(readAll(context.getResources().openRawResource(
					ResourceIds.dataformatter_template)), "UTF-8");
		} catch (Exception e) {
			Log.w(ScriptFormatter.class.getSimpleName(), "Failed to load DFJSscript", e);
			return null;
		}

		ScriptBuilder builder = new ScriptBuilder(context, template);
		builder.toScript(text);
		return builder.buildScript(includeVersion);
	}

	public static void sendScript(DataManSession client, String script, DataManSession.CommandListener listener) {
		// The command header carries the payload's byte length; getBytes uses the platform default
		// charset, which on Android is UTF-8.
		byte[] bytes = script.getBytes();
		client.sendCommand("SET FORMAT.SCRIPT " + bytes.length, bytes, client.getCommandTimeout(),
				false, listener);
	}

	public static void enableFormatMode(DataManSession client) {
		client.sendCommand("SET FORMAT.MODE 1");
	}

	private static byte[] readAll(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[2048];

		try {
			int read = 0;
			// Stops at the first read returning 0 or fewer bytes; the finally block closes the
			// stream even when a read throws.
			while ((read = input.read(buffer)) > 0) {
				output.write(buffer, 0, read);
			}
		} finally {
			input.close();
		}

		return output.toByteArray();
	}
}
