/*
 * Displays the device's read statistics as a total count, read and no-read rates, and several raw
 * counters. Data comes from two sources: reset() shows the session's cached stats on resume, and
 * ACTION_STAT_RECEIVED local broadcasts carry JSON that Gson parses. The broadcast receiver exists
 * only between onStart and onStop. The reset menu item, when connected, asks for confirmation,
 * sends STATISTICS.RESET, clears the session's stats and shows a zeroed CDMStatData. The host
 * context must implement StatisticsListener.
 */
package com.solvilio.dataman.quicksetup.statistics;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.BaseBindingFragment;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.Resettable;
import com.solvilio.dataman.quicksetup.databinding.StatisticsBaseBinding;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.model.parser.model.CDMStatData;
import com.google.gson.Gson;

import java.text.DecimalFormat;

public class StatisticsFragment extends BaseBindingFragment<StatisticsBaseBinding, StatisticsFragment.StatisticsListener> implements Resettable {
    public static final String TAG = StatisticsFragment.class.getSimpleName();

    @Inject
    Gson gson;

    @Inject
    LocalBroadcastManager broadcastManager;

    @Inject
    DeviceSession session;

    /**
     * Non-null only while the fragment is started; onStop sets it back to null so it is never
     * unregistered twice.
     */
    private StatisticsReceiver receiver;

    /**
     * Implemented by the host activity; onResume uses it to set the title and refresh the toolbar.
     */
    public interface StatisticsListener {
        void setTitle(String text);
        void refreshToolbar();
    }

    public StatisticsFragment() {

    }

    /**
     * Creates a new instance of this fragment.
     *
     * @return A new instance of fragment StatisticsFragment.
     */
    public static StatisticsFragment newInstance() {
        return new StatisticsFragment();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (listener != null) {
            listener.setTitle(getString(R.string.item_statistics));
            listener.refreshToolbar();
        }

        // Only when connected: reset() shows cached stats or asks the session for them.
        if (session.isConnected()) {
            reset();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A fresh receiver is created on each start and paired with the unregister in onStop.
        receiver = new StatisticsReceiver();
        broadcastManager.registerReceiver(receiver, new IntentFilter("ACTION_STAT_RECEIVED"));
    }

    @Override
    public void onStop() {
        super.onStop();

        if (receiver != null) {
            broadcastManager.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private class StatisticsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the action by suffix and ignores a null action, on top of the filter given
            // at registration.
            if (intent.getAction() != null && intent.getAction().endsWith("ACTION_STAT_RECEIVED")) {
                // The stat extra holds the JSON payload; broadcasts without it are dropped.
                final String statEvent = intent.getStringExtra("stat");
                if (statEvent != null) {
                    parseStatistics(statEvent);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.menu_reset) {

            // When disconnected, no confirmation dialog is shown and the menu item falls through
            // to default handling.
            if (!session.isConnected()) {
                return super.onOptionsItemSelected(item);
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(R.string.stat_reset_confirm);
            // In order, this tells the device to reset, clears the session's cache and immediately
            // shows all zeros, without waiting for new data.
            dialog.setPositiveButton(R.string.stat_reset_button, (dialog1, which) -> {
                session.getSession().sendCommand("STATISTICS.RESET");

                session.resetStats();

                showStatistics(new CDMStatData());
            });
            dialog.setNegativeButton(R.string.dialog_cancel, (dialog1, which) -> dialog1.dismiss());
            dialog.show();

        }

        // The superclass result is returned even after the dialog is shown.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Need to setHasOptionMenu in order to use onCreateOptionsMenu
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails on attach if the host cannot act as the listener; injection runs only after this
        // check.
        if (!(context instanceof StatisticsListener)) {
            throw new RuntimeException(context.getClass() + " must implement " + StatisticsListener.class);
        }
        QuickSetupApplication.getAppComponent().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateBinding(inflater, R.layout.stat_fragment, container);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The menu is cleared first so only the stat_menu items are shown.
        menu.clear();
        inflater.inflate(R.menu.stat_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void parseStatistics(String json) {
        // Parsed data is shown at once and is not stored in the session.
        CDMStatData data = gson.fromJson(json, CDMStatData.class);
        showStatistics(data);
    }

    @Override
    public void reset() {
        // Cached stats are preferred. If there are none, the screen keeps its current values and
        // the session is asked for stats.
        CDMStatData stats = session.getStats();
        if (stats != null)
            showStatistics(stats);
        else
            session.requestStats();
    }

    private void showStatistics(CDMStatData data) {

        // Missed triggers count toward the total, so they lower both rates. For example, 80 reads,
        // 15 no-reads and 5 missed give a total of 100, a read rate of 80.00% and a no-read rate
        // of 15.00%.
        int totalCount = data.getTotalReads() + data.getTotalNoReads() + data.getMissedTriggers();

        // The percent pattern multiplies by 100 and keeps two decimals, so 0.8 is shown as 80.00%.
        DecimalFormat format = new DecimalFormat("##0.00%");

        binding.totalCount.setText(Integer.toString(totalCount));

        // A zero total would divide 0 by 0 and give NaN, so both rates are left blank.
        if (totalCount == 0) {
            binding.readRate.setText("");
            binding.noReadRate.setText("");
        } else {
            binding.readRate.setText(format.format((float) data.getTotalReads() / (float) totalCount));
            binding.noReadRate.setText(format.format((float) data.getTotalNoReads() / (float) totalCount));
        }

        // The remaining counters are shown as plain integers with no rate.
        binding.totalReads.setText(Integer.toString(data.getTotalReads()));
        binding.totalNoReads.setText(Integer.toString(data.getTotalNoReads()));
        binding.bufferOverflow.setText(Integer.toString(data.getBufferOverflow()));
        binding.triggerOverrun.setText(Integer.toString(data.getTriggerOverrun()));
        binding.passedValidations.setText(Integer.toString(data.getPassedValidations()));
        binding.failedValidations.setText(Integer.toString(data.getFailedValidations()));
    }
}
