package com.solvilio.dataman.quicksetup.miroria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.miroria.editor.EditTextSymbolSink;
import app.miroria.editor.ScriptLoader;
import app.miroria.editor.Symbol;
import app.miroria.editor.SymbolRegistry;
import app.miroria.editor.XmlScriptParser;

import script.formatting.ScriptFormatter;

import com.solvilio.dataman.quicksetup.BaseBindingFragment;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.databinding.FlexInputBinding;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.scanresult.ScanResultItem;
import com.solvilio.dataman.quicksetup.scanresult.ScanResultList;
import com.solvilio.dataman.quicksetup.util.DialogUtils;
import com.solvilio.dataman.quicksetup.util.DisplayUtils;
import com.solvilio.dataman.quicksetup.util.MxConnectUtils;
import com.solvilio.dataman.quicksetup.util.ReadFormatter;
import com.solvilio.dataman.quicksetup.util.SimpleTextWatcher;
import com.solvilio.dataman.sdk.DataManSession;

import javax.inject.Inject;

/**
 * Edits the reader's format script as a row of symbols in a text field and sends changes to the
 * reader. The hosting context must implement Callbacks.
 */
public class MiroRiaFragment extends BaseBindingFragment<FlexInputBinding, MiroRiaFragment.Callbacks> implements TextView.OnEditorActionListener
{
	public final static String TAG = MiroRiaFragment.class.getSimpleName();

	@Inject
	LocalBroadcastManager broadcastManager;
	private ResultsReceiver resultsReceiver;

	@Inject
	DeviceSession session;

	private AlertDialog dialog = null;
	private EditTextSymbolSink tagInserter;
	/**
	 * True while ScriptLoader fills the input, so the text watcher does not send those inserts
	 * back as edits.
	 */
	private boolean formatting = false;
	/**
	 * True while a dialog asks the user about the loaded script. While set, onStop() does not insert
	 * the default code symbol.
	 */
	private boolean awaitingUser = false;
	/**
	 * True while an edit waits out the 600 ms delay before its script is sent.
	 */
	private boolean sendPending = false;

	private ScriptLoader formattingTask;


	public interface Callbacks
	{
		/**
		 * Sets the title shown for this fragment.
		 */
		void setTitle(String title);

		/**
		 * Indicates that the fragment is initialized
		 */
		void onReady();
	}

	private Handler handler;

	/**
	 * Create a click listener for buttons pressed to insert symbols.
	 * Note that this expects the button to have its tag set to the relevant
	 * Symbol when it was placed in the layout.
	 */
	private View.OnClickListener tagClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Symbol symbol = (Symbol) v.getTag();
			if (symbol != null)
			{
				// The symbol goes in at the start of the current selection.
				int dot = binding.input.getSelectionStart();
				tagInserter.insertSymbolAt(symbol, dot);
			}
		}
	};

	/**
	 * This TextWatcher sends the updated script to the reader shortly after the input changes
	 */
	private TextWatcher textWatcher = new SimpleTextWatcher()
	{
		@Override
		public void afterTextChanged(Editable editable)
		{
			// Each change restarts a 600 ms wait, so a burst of typing sends one script. Empty
			// input or an ongoing load cancels any pending send.
			if (!formatting && editable.length() > 0)
			{
				handler.removeCallbacks(formatRunnable);

				// Wait a moment before sending update to reader
				handler.postDelayed(formatRunnable, 600);
				sendPending = true;
			}
			else
			{
				handler.removeCallbacks(formatRunnable);
				sendPending = false;
			}
		}
	};

	// Send the format script
	private Runnable formatRunnable = () ->
	{
		sendPending = false;
		// A null script means there is nothing to send.
		String script = ScriptFormatter.generateScript(getActivity(), binding.input.getText(), true);
		if (script == null)
		{
			return;
		}

		if (session.isConnected())
		{
			ScriptFormatter.sendScript(session.getSession(), script, (sender, result) ->
			{
				if (result.getException() != null)
				{
					try
					{
						Toast.makeText(getActivity(), R.string.miroria_script_update_failed, Toast.LENGTH_SHORT).show();
					}
					catch (Exception e)
					{

						// Fragment is not attached anymore, in which case we don't care
					}
				}
			});
		}
	};


	private void addTagButtons()
	{
		SymbolRegistry registry = SymbolRegistry.getInstance(getActivity());

		for (Symbol symbol : registry.getSymbols())
		{
			// The tag set below lets tagClickListener find the symbol for this button.
			BitmapDrawable drawable = symbol.createDrawable(10, binding.input.getTextSize());
			ImageView v = new ImageView(getActivity());
			v.setPadding(DisplayUtils.dpToPx(3), 0, DisplayUtils.dpToPx(3), 0);
			v.setImageDrawable(drawable);
			v.setTag(symbol);
			v.setOnClickListener(tagClickListener);
			binding.flexLayout.addView(v);
		}
	}


	public MiroRiaFragment()
	{
	}


	public static MiroRiaFragment newInstance()
	{
		return new MiroRiaFragment();
	}


	/**
	 * Begin the format script load task.
	 */
	private void startFormatting()
	{
		// Set before loading so the text watcher ignores the inserts the loader makes.
		this.formatting = true;
		this.formattingTask = new ScriptLoader(getActivity(), session.getSession());
		this.formattingTask.load(tagInserter, new ScriptLoader.ScriptListener()
		{
			@Override
			public void onNoScript()
			{
				formatting = false;
				binding.progress.setVisibility(View.INVISIBLE);
				showEnableFormattingDialog();
			}


			@Override
			public void onScriptLoaded(XmlScriptParser parser)
			{
				formatting = false;

				if (parser != null)
				{
					// Unknown symbols are checked first. An invalid script with text longer than
					// one character asks the user; shorter or null text continues with no dialog.
					if (!parser.isValid() || parser.getUnknownSymbols())
					{
						// The script can not be used as it is, ask the user how to proceed
						if (parser.getUnknownSymbols())
						{
							awaitingUser = true;
							showInvalidXmlDialog();
						}
						else if (parser.getScriptText() != null && parser.getScriptText().length() > 1)
						{
							awaitingUser = true;
							showAlreadyAvailableDialog();
						}
					}
					else
					{
						// Compare the input symbols of the script with the tags in layout.
						// If those don't match the format string has been changed elsewhere,
						// prompt the user how to proceed
						if (!ScriptFormatter.isScriptUpToDate(getActivity(), binding.input.getText(), parser))
						{
							awaitingUser = true;

							// A script version above 1 leads to the update dialog. Otherwise the
							// script differs from the input, and the user chooses how to proceed.
							if (1 < parser.getScriptVersion())
							{
								showNewerVersionDialog();
							}
							else
							{
								showScriptModifiedDialog();
							}
						}
					}
				}
			}


			@Override
			public boolean onError(Throwable th)
			{
				binding.progress.setVisibility(View.INVISIBLE);
				tagInserter.clear();

				// A null throwable returns true with no dialog. A non-null one shows the failure
				// dialog and returns false.
				if (th != null)
				{
					awaitingUser = true;
					showObtainFailedDialog();
					return false;
				}

				return true;
			}
		});
	}


	private void showEnableFormattingDialog()
	{
		// The session is taken when the dialog is built, and Yes uses that same instance.
		DataManSession sdkSession = this.session.getSession();
		AlertDialog.Builder builder = DialogUtils.createTwoButtonDialog(
				getActivity(),
				null,
				getString(R.string.miroria_enable_formatting),
				getString(R.string.dialog_yes),
				(dialog, which) ->
						{
							awaitingUser = false;

							// Enable format mode and load the script again
							ScriptFormatter.enableFormatMode(sdkSession);
							restartFormatting();
						},
				getString(R.string.dialog_no),
				(dialog, which) ->
				{

					// Return back up to where we came from
					if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
				});

		builder.setCancelable(false);
		// Clearing the field on dismiss keeps onPause() from dismissing a dialog that is already closed.
		builder.setOnDismissListener((dialog) -> this.dialog = null);

		this.dialog = builder.show();
	}


	private void showScriptModifiedDialog()
	{
		AlertDialog.Builder builder = DialogUtils.createThreeButtonDialog(
				getActivity(),
				null,
				getString(R.string.miroria_script_modified_externally),
				getString(R.string.dialog_fix),
				(dialog, which) ->
				{
					awaitingUser = false;
					// Posted at once rather than waiting out the 600 ms delay.
					handler.post(formatRunnable);
				},
				getString(R.string.dialog_clear),
				(dialog, which) ->
				{
					awaitingUser = false;
					// Replaces the script with only the code symbol before sending it.
					tagInserter.clear();
					tagInserter.insertSymbol(SymbolRegistry.getInstance(getActivity()).findSymbol("code"));
					handler.post(formatRunnable);
				},
				getString(R.string.dialog_cancel),
				(dialog, which) ->
				{

					// Return back up to where we came from
					if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
				});

		builder.setCancelable(false);

		builder.setOnDismissListener((dialog) -> this.dialog = null);

		this.dialog = builder.show();
	}


	private void showInvalidXmlDialog()
	{
		AlertDialog.Builder builder = DialogUtils.createTwoButtonDialog(
				getActivity(),
				null,
				getString(R.string.miroria_script_invalid_xml),
				getString(R.string.dialog_create),
				(dialog, which) ->
						{
							awaitingUser = false;
							tagInserter.clear();
							tagInserter.insertSymbol(SymbolRegistry.getInstance(getActivity()).findSymbol("code"));
							handler.post(formatRunnable);
						},
				getString(R.string.dialog_cancel),
				(dialog, which) ->
				{

					// Return back up to where we came from
					if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
				});

		builder.setCancelable(false);

		builder.setOnDismissListener((dialog) -> this.dialog = null);

		this.dialog = builder.show();
	}


	private void showAlreadyAvailableDialog()
	{
		AlertDialog.Builder builder = DialogUtils.createTwoButtonDialog(
				getActivity(),
				null,
				getString(R.string.miroria_script_alreadyavailable),
				getString(R.string.dialog_continue),
				(dialog, which) ->
				{
					awaitingUser = false;
				},
				getString(R.string.dialog_cancel),
				(dialog, which) ->
				{
					// Return back up to where we came from
					if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
				});

		builder.setCancelable(false);

		builder.setOnDismissListener((dialog) -> this.dialog = null);

		this.dialog = builder.show();
	}


	private void showNewerVersionDialog()
	{
		AlertDialog.Builder builder = DialogUtils.createTwoButtonDialog(
				getActivity(),
				null,
				getString(R.string.miroria_newer_version),
				getString(R.string.dialog_update),
				(dialog, which) ->
				{
					if (getActivity() != null)
					{
						MxConnectUtils.openPlayStore(getActivity());
						getActivity().getSupportFragmentManager().popBackStack();
					}

				},
				getString(R.string.dialog_cancel),
				(dialog, which) ->
				{
					if (getActivity() != null) getActivity().getSupportFragmentManager().popBackStack();
				});

		builder.setCancelable(false);

		builder.setOnDismissListener((dialog) -> this.dialog = null);

		this.dialog = builder.show();
	}


	private void showObtainFailedDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(R.string.miroria_script_obtain_failed);

		builder.setPositiveButton(R.string.dialog_ok, (dialog, which) ->
		{
			if (getActivity() != null)
			{
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});

		builder.setCancelable(false);

		builder.setOnDismissListener((dialog) -> this.dialog = null);

		this.dialog = builder.show();
	}


	/**
	 * Does nothing while disconnected.
	 */
	private void restartFormatting()
	{
		if (session.isConnected())
		{
			startFormatting();
			binding.input.requestFocus();
		}
	}


	@Override
	public void onPause()
	{
		if (getFragmentManager() != null)
		{
			MxConnectUtils.dismissDialogFragments(getFragmentManager());
		}
		// Dismisses any open dialog along with the fragment.
		if (dialog != null)
		{
			dialog.dismiss();
		}
		super.onPause();
	}


	@Override
	public void onResume()
	{
		super.onResume();

		// With no listener, neither the title nor onReady is sent.
		if (listener != null)
		{
			listener.setTitle(getString(R.string.settings_miroria));
			listener.onReady();
		}

	}


	@Override
	public void onStart()
	{
		super.onStart();

		// Show incoming read results in the label
		resultsReceiver = new ResultsReceiver();
		// Registered here and removed in onStop().
		broadcastManager.registerReceiver(resultsReceiver, new IntentFilter("ACTION_READRESULT_RECEIVED"));

		restartFormatting();
	}


	@Override
	public void onStop()
	{
		// Dismiss the keyboard
		if (getView() != null && getActivity() != null)
		{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
			{
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
			}
		}

		if (formattingTask != null)
		{
			// Resets the loader before the default script check and the save.
			formattingTask.reset();
		}

		// If there is no format script, set the default script with only the code field
		if (binding.input.length() == 0 && !awaitingUser)
		{
			// The insert triggers the text watcher. So the send runs now, and the delayed copy the
			// watcher posted is cancelled.
			tagInserter.insertSymbolAt(SymbolRegistry.getInstance(getActivity()).findSymbol("code"), 0);
			formatRunnable.run();
			handler.removeCallbacks(formatRunnable);
		}
		else if (sendPending)
		{
			// An edit still waiting out the delay is sent now, so the save below keeps it.
			handler.removeCallbacks(formatRunnable);
			formatRunnable.run();
		}

		// Save the settings
		session.getSession().sendCommand("CONFIG.SAVE");

		if (resultsReceiver != null)
		{
			broadcastManager.unregisterReceiver(resultsReceiver);
			// Nulling the field stops a second onStop() from unregistering the receiver twice.
			resultsReceiver = null;
		}

		super.onStop();
	}



	/*
		Implement TextView.OnEditorActionListener so that when a carriage return is entered we insert a CR/LF symbol
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean handled = false;
		// Only the key-down of Enter is handled. Returning true consumes it, so a crlf symbol is
		// inserted at the cursor.
		if (
				event != null &&
						event.getAction() == KeyEvent.ACTION_DOWN &&
						event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
		{
			int dot = binding.input.getSelectionStart();
			SymbolRegistry registry = SymbolRegistry.getInstance(getContext());
			tagInserter.insertSymbolAt(registry.findSymbol("crlf"), dot);
			handled = true;
		}

		return handled;
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Created here because textWatcher, formatRunnable and the dialogs post to it.
		handler = new Handler();
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		// Ensure the containing Activity has implemented the callback interface
		if (!(context instanceof Callbacks))
		{
			// Fails at attach time when the context lacks Callbacks.
			throw new RuntimeException(context.getClass() + " must implement " + Callbacks.class);
		}

		QuickSetupApplication.getAppComponent().inject(this);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflateBinding(inflater, R.layout.data_formatting_fragment, container);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		// tagInserter must exist before the watcher and the editor listener can fire.
		this.tagInserter = new EditTextSymbolSink(binding.input);
		binding.input.setOnEditorActionListener(this);

		binding.input.addTextChangedListener(textWatcher);

		// If symbols are already loaded add the symbol buttons
		if (SymbolRegistry.getInstance(getActivity()).isLoaded())
		{
			addTagButtons();
		}
	}


	private void showResults(ScanResultList results)
	{
		int count = results.size();

		// Only the first result is shown; an empty list leaves the label as it was.
		if (count > 0)
		{
			// Display the first result
			ScanResultItem result = results.getItem(0);

			ReadFormatter.FormattedText formatted = ReadFormatter.formatReadResult(result.getData(), result.isGood(), getResources());
			binding.label.setTextColor(formatted.getColor());
			binding.label.setText(formatted.getText());
		}
	}


	private class ResultsReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			ScanResultList results = intent.getParcelableExtra("results");
			// Intents without a results extra are ignored.
			if (results != null)
			{
				MiroRiaFragment.this.showResults(results);
			}
		}
	}
}
