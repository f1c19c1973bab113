/*
 * Loads the formatting script stored on the reader, checks its version against the editor's
 * format, and then re-uploads it, asks the user what to do, or leaves it alone. start must be
 * called first: it stores the session and callback and keeps the editable of the sink handed to
 * the loader as scriptText, which the upload methods later read. The load result picks the path: a
 * newer version hands off to UpdateCallback, version 0 offers regeneration or re-sending the
 * stored text trimmed, and a changed version 1 script is regenerated and sent.
 */
package script.formatting;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Editable;
import android.widget.Toast;

import app.scanner.miroria.ResourceStrings;
import app.miroria.editor.EditableSymbolSink;
import app.miroria.editor.ScriptLoader;
import app.miroria.editor.XmlScriptParser;

import com.solvilio.dataman.sdk.DataManSession;
import com.solvilio.dataman.sdk.CommandResult;

public class ScriptUpdateController {
	/**
	 * Editable of the sink given to the loader; regenerated scripts are built from it.
	 */
	private Editable scriptText;
	/**
	 * Parser of the last loaded script, which can be null when loading gives no parser.
	 */
	private XmlScriptParser storedScript;
	private DataManSession client;
	private Activity activity;
	private UpdateCallback callback;

	public ScriptUpdateController(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Regenerates the script with the version included and sends it. Nothing is sent if generation
	 * returns null, there is no client, or client.isConnected() is false. Only a failed result shows a
	 * toast.
	 */
	private void uploadScript() {
		String script = ScriptFormatter.generateScript(activity, scriptText, true);
		if (script == null || client == null || !client.isConnected()) {
			return;
		}
		ScriptFormatter.sendScript(client, script, new DataManSession.CommandListener() {
			@Override
			public void onResponse(DataManSession session, CommandResult result) {
				if (result.getException() != null) {
					Toast.makeText(activity, ResourceStrings.miroria_script_update_failed, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void uploadTrimmedScript() {
		// Re-sends the script text as loaded, with only outer whitespace removed and no
		// regeneration; it runs only from the older-version dialog, which is shown only after a
		// valid parser was stored.
		String script = storedScript.getScriptText();
		if (script == null || client == null || !client.isConnected()) {
			return;
		}
		ScriptFormatter.sendScript(client, script.trim(), new DataManSession.CommandListener() {
			@Override
			public void onResponse(DataManSession session, CommandResult result) {
				if (result.getException() != null) {
					Toast.makeText(activity, ResourceStrings.miroria_script_update_failed, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * Fix regenerates the script from the editor text with the version included; cancel still
	 * re-sends the stored text trimmed, so either choice uploads something.
	 */
	private void showOlderVersionDialog() {
		DialogHelper.createDialog(activity, null, activity.getString(ResourceStrings.miroria_script_generated_by_olderversion), 
				activity.getString(ResourceStrings.dialog_fix), 
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				uploadScript();
			}
		},
		activity.getString(ResourceStrings.dialog_cancel),
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				uploadTrimmedScript();
			}
		}).show();
	}

	/**
	 * Update hands off to the caller's UpdateCallback if one was given; cancel does nothing.
	 */
	private void showNewerVersionDialog() {
		DialogHelper.createDialog(activity, null, activity.getString(ResourceStrings.miroria_newer_version), activity.getString(ResourceStrings.dialog_update), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (callback != null) {
							callback.onFixRequested();
						}
					}
				}, activity.getString(ResourceStrings.dialog_cancel),new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * Upload methods check the stored client later and do nothing when it is null or disconnected.
	 */
	public void start(DataManSession client, UpdateCallback callback) {
		ScriptLoader loader = new ScriptLoader(activity, client);
		EditableSymbolSink sink = new EditableSymbolSink();

		this.callback = callback;
		this.client = client;
		this.scriptText = sink.getEditable();

		loader.load(sink, new ScriptLoader.ScriptListener() {

			@Override
			public void onScriptLoaded(XmlScriptParser parser) {
				storedScript = parser;
				// A null or invalid parser stops here with nothing sent, though storedScript is
				// still replaced.
				if (parser == null || !parser.isValid()) {
					return;
				}
				// Version 1 is the current script format; 0 marks a script from an older editor
				if (1 < parser.getScriptVersion()) {
					showNewerVersionDialog();
				} else if (parser.getScriptVersion() == 0) {
					showOlderVersionDialog();
				} else if (1 == parser.getScriptVersion()
						&& !ScriptFormatter.isScriptUpToDate(activity, scriptText, parser)) {
					// A version 1 script is replaced only when its content differs from what the
					// editor text now generates; identical content sends nothing.
					uploadScript();
				}
				else if (1 > parser.getScriptVersion()) {
					// Reached only for negative versions, because 0 is handled above.
					uploadScript();
				}
			}

			@Override
			public void onNoScript() {
			}

			// Load errors and a missing script both end without a message or an upload.
			@Override
			public boolean onError(Throwable error) {
				return true;
			}
		});
	}


	/**
	 * Lets the owner react when the reader holds a script newer than this editor's format; called
	 * only from the newer-version dialog's update button.
	 */
	public interface UpdateCallback {
		void onFixRequested();
	}
}
