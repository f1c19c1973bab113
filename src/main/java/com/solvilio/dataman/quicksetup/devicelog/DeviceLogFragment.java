/*
 * Fetches the connected device's log, parses it off the main thread into timestamped entries and
 * lists them newest first, with progress and empty states. reset() switches the view to loading
 * and sends "GET DEVICE.LOG". A successful reply is kept as raw text for the share menu and handed
 * to LoadLogTask, whose result returns to showLogs() to fill the adapter. deviceSession is filled
 * when onAttach asks the application component to inject this fragment, and it must be set before
 * onResume() or reset() runs. onResume() starts a fetch only while the session is connected.
 */
package com.solvilio.dataman.quicksetup.devicelog;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solvilio.dataman.quicksetup.BaseBindingFragment;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.Resettable;
import com.solvilio.dataman.quicksetup.databinding.ProgressRecyclerBinding;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.util.DateFormats;
import com.solvilio.dataman.sdk.CommandResult;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.temporal.ChronoUnit;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceLogFragment extends BaseBindingFragment<ProgressRecyclerBinding, DeviceLogFragment.DeviceLogListener> implements Resettable {
    public static final String TAG = DeviceLogFragment.class.getSimpleName();
    /**
     * Raw log text from the last successful fetch; it stays null until then, and sharing does
     * nothing while it is null.
     */
    private String logText;
    private RecyclerView.LayoutManager layoutManager;
    private LogEntryAdapter logAdapter;
    DeviceSession deviceSession;

    public static DeviceLogFragment newInstance() {
        return new DeviceLogFragment();
    }

    public interface DeviceLogListener {
        void setTitle(String title);
        void onReady();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Title and readiness are reported only when a listener is attached, but the fetch below
        // does not depend on one.
        if (this.listener != null) {
            listener.setTitle(getString(R.string.settings_device_log));
            listener.onReady();
        }
        // When the session is not connected no command is sent, and the view keeps whatever state
        // it already had.
        if (deviceSession.isConnected()) {
            reset();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement DeviceLogListener makes attaching fail before injection,
        // so deviceSession is never set for it.
        if (context instanceof DeviceLogListener) {
            QuickSetupApplication.getAppComponent().inject(this);
        } else {
            throw new RuntimeException(context.getClass() + " must implement " + DeviceLogListener.class);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.sharelog:
                // The share chooser carries the raw text as received, not the parsed and
                // time-shifted entries.
                if (logText != null) {
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, logText);
                    startActivity(Intent.createChooser(share, "Share Device Log"));
                }
                break;
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateBinding(inflater, R.layout.device_log_fragment, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());
        binding.recyclerView.setLayoutManager(layoutManager);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        binding.recyclerView.addItemDecoration(itemDecoration);

        // The adapter starts empty; showLogs() later replaces its list.
        logAdapter = new LogEntryAdapter();
        binding.recyclerView.setAdapter(logAdapter);
    }

    /**
     * Reads the bytes line by line and keeps only lines that match the pattern below, then shifts
     * all timestamps by one shared offset. Only lines that match the pattern can be logged as
     * failures; other lines are skipped silently. IOException from the readers propagates to the
     * caller.
     */
    private static ArrayList<LogEntry> parseLog(byte[] data) throws IOException {
        LocalDateTime now = LocalDateTime.now();
        ArrayList<LogEntry> entries = new ArrayList<>();

        try (ByteArrayInputStream bais = new ByteArrayInputStream(data)) {
            try (InputStreamReader isr = new InputStreamReader(bais)) {
                try (BufferedReader br = new BufferedReader(isr)) {
                    String line;
                    // Group 1 is a slash-separated date and group 2 is an h:m:s time. The
                    // fractional digits after the dot are matched but not captured, so sub-second
                    // precision is lost. Group 3 is the rest of the line after whitespace.
                    Pattern pattern = Pattern.compile("([0-9]+\\/[0-9]+\\/[0-9]+)\\s([0-9]+\\:[0-9]+\\:[0-9]+)\\.[0-9]+\\s(.+)");
                    while ((line = br.readLine()) != null) {
                        Matcher matcher = pattern.matcher(line);
                        if (matcher.matches()) {
                            try {
                                // Date and time are rejoined with one space so that the short
                                // format can parse them; a failure goes to the catch below.
                                LocalDateTime dateTime = LocalDateTime.parse(matcher.group(1)
                                                + " " + matcher.group(2),
                                        DateFormats.getShortFormat());
                                String text = matcher.group(3);
                                // Entries dated after the current time get a fixed fallback date
                                if (dateTime.isAfter(now)) {
                                    // The fallback entry is still shifted by the common offset
                                    // below, so it keeps its place relative to the other entries.
                                    dateTime = LocalDateTime.parse("2000-01-01 00:00:00", DateFormats.getDateTimeFormat());
                                }
                                entries.add(new LogEntry(text, dateTime));
                            } catch (Exception ex) {
                                // Catching per line means one bad line only drops itself, and the
                                // rest of the log is still parsed.
                                Log.w(DeviceLogFragment.class.getSimpleName(), "Failed to parse log entry line", ex);
                            }
                        }
                    }
                }
            }
        }

        // Shift all entries so that the last one lines up with the current time
        if (entries.size() > 0) {
            LogEntry lastEntry = entries.get(entries.size() - 1);
            // Example: if the last entry reads 5 seconds before now, the offset is 5,000,000,000
            // ns and every entry moves 5 seconds later. The gaps between entries do not change.
            long offset = ChronoUnit.NANOS.between(lastEntry.getTimestamp(), now);
            for (LogEntry entry : entries) {
                entry.applyOffset(offset);
            }
        }
        return entries;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps earlier menu items from remaining next to this fragment's share
        // item.
        menu.clear();
        inflater.inflate(R.menu.device_log_menu, menu);
    }

    @Override
    public void reset() {
        // Shows only the progress bar until the command callback calls showLogs() or starts the
        // parse task.
        binding.emptyMessage.setVisibility(View.GONE);
        binding.recyclerView.setVisibility(View.INVISIBLE);
        binding.progressBar.setVisibility(View.VISIBLE);
        deviceSession.getSession().sendCommand("GET DEVICE.LOG", null, 10000, true, (sender, result) -> {
            // Only data without an exception is parsed; otherwise the empty message replaces the
            // loading state set above.
            if (result.getData() != null && result.getException() == null) {
                // The text is stored before parsing, so it can be shared even when parsing yields
                // no entries. It is decoded with the platform default charset.
                logText = new String(result.getData());
                // The whole result goes to the task so that parsing runs in the background rather
                // than in this callback.
                new LoadLogTask(DeviceLogFragment.this).execute(result);
            } else {
                showLogs(null);
            }
        });
    }

    /**
     * Null and an empty list both end in the empty message. The progress bar is hidden in every
     * case, which ends the loading state that reset() set.
     */
    public void showLogs(ArrayList<LogEntry> result) {
        if (result != null) {
            // The reversal mutates the given list in place so the last log line shows first, and
            // the adapter then holds that same list.
            Collections.reverse(result);
            logAdapter.setEntries(result);
        } else {
            logAdapter.setEntries(new ArrayList<>());
        }

        if (logAdapter.getItemCount() == 0) {
            binding.emptyMessage.setVisibility(View.VISIBLE);
            binding.recyclerView.setVisibility(View.INVISIBLE);
        } else {
            binding.emptyMessage.setVisibility(View.GONE);
            binding.recyclerView.setVisibility(View.VISIBLE);
        }

        binding.progressBar.setVisibility(View.GONE);
    }

    /**
     * The fragment is held weakly so a pending parse does not keep a destroyed fragment alive; if
     * it has been collected, the result is dropped.
     */
    private static class LoadLogTask extends AsyncTask<CommandResult, Void, ArrayList<LogEntry>> {

        private WeakReference<DeviceLogFragment> fragmentRef;

        public LoadLogTask(DeviceLogFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<LogEntry> doInBackground(CommandResult... results) {
            CommandResult result = results[0];
            ArrayList<LogEntry> entries = new ArrayList<>();
            if (result != null) {
                try {
                    // If parsing throws, the initial empty list is returned instead of null, so
                    // showLogs() shows the empty message.
                    entries = parseLog(result.getData());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return entries;
        }

        @Override
        protected void onPostExecute(ArrayList<LogEntry> entries) {
            DeviceLogFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.showLogs(entries);
            }
        }
    }
}
