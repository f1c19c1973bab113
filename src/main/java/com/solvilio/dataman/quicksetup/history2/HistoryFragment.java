/*
 * Shows the stored scan history in a list, or an empty-state view when there is none, and offers a
 * menu action that clears it. The store and the broadcast manager are injected in onAttach, and
 * the adapter is built in onViewCreated. refreshViews copies the store's list into the adapter and
 * switches visibility. It runs on resume, when the fragment is unhidden, after a clear, and on
 * each "history_changed" local broadcast received between onStart and onStop. The host context
 * must implement HistoryListener.
 */
package com.solvilio.dataman.quicksetup.history2;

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

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.BaseBindingFragment;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.databinding.RecyclerTextBinding;
import com.solvilio.dataman.quicksetup.history.HistoryStore;
import com.solvilio.dataman.quicksetup.model.history.model.CDMHistoryItem;

import java.util.List;

import javax.inject.Inject;

public class HistoryFragment extends BaseBindingFragment<RecyclerTextBinding, HistoryFragment.HistoryListener> {

    public interface HistoryListener{
        void onTitleChanged(String title);
        void onDataLoaded();
    }

    public final static String TAG = HistoryFragment.class.getSimpleName();

    public static HistoryFragment newInstance(){
        return new HistoryFragment();
    }

    @Inject
    HistoryStore repository;

    @Inject
    LocalBroadcastManager broadcastManager;

    private HistoryAdapter adapter;

    private HistoryChangeReceiver changeReceiver;

    /**
     * Created and registered in onStart() and unregistered in onStop(). In between, each matching broadcast
     * reloads the list.
     */
    private class HistoryChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadHistory();
        }
    }

    /**
     * setItems already calls notifyDataSetChanged. This second call only adds a redraw when the
     * store returned null and the adapter kept its old list.
     */
    private void reloadHistory(){
        refreshViews();

        adapter.notifyDataSetChanged();
    }

    private void refreshViews() {
        // A null result leaves the adapter's current list in place, and the visibility check below
        // then uses that old count.
        List<CDMHistoryItem> items = repository.getHistory();
        if (items != null){
            adapter.setItems(items);
        }

        // Zero rows hides the list and shows the empty view; any other count does the reverse.
        if (adapter.getItemCount() == 0){
            binding.historyList.setVisibility(View.GONE);
            binding.emptyHistoryView.setVisibility(View.VISIBLE);
        }else {
            binding.historyList.setVisibility(View.VISIBLE);
            binding.emptyHistoryView.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        refreshViews();

        // The title and the data-loaded signal reach the listener only when one is set.
        if (listener != null) {
            listener.onTitleChanged(getString(R.string.item_result_history));
            listener.onDataLoaded();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Creates a new receiver on each start. The filter matches only the action
        // "history_changed".
        changeReceiver = new HistoryChangeReceiver();
        broadcastManager.registerReceiver(changeReceiver, new IntentFilter("history_changed"));
    }

    @Override
    public void onStop() {
        super.onStop();

        // The null check skips an onStop that has no registered receiver. Clearing the field lets
        // the next onStart register a fresh one.
        if (changeReceiver != null) {
            broadcastManager.unregisterReceiver(changeReceiver);
            changeReceiver = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_clear_history){
            // After clearing, the store is read again at once, so the empty view appears without
            // waiting for a broadcast.
            repository.clearHistory();
            refreshViews();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The empty branch means the check only fails fast when the host does not implement the
        // interface; the exception message names both types.
        if (context instanceof HistoryListener){
        }else{
            throw new RuntimeException(context.getClass() + " must implement " + HistoryListener.class);
        }

        // Injection happens here, before onStart, onResume or any menu action reads repository or
        // broadcastManager.
        QuickSetupApplication.getAppComponent().inject(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateBinding(inflater, R.layout.history_fragment, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.historyList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        binding.historyList.setLayoutManager(layoutManager);

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
        binding.historyList.addItemDecoration(dividerItemDecoration);

        // specify an adapter
        adapter = new HistoryAdapter(getActivity());
        // The adapter is created here so it exists before onStart and onResume call refreshViews.
        // It uses the activity for inflation and resources.
        binding.historyList.setAdapter(adapter);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Showing the fragment through a hide/show transaction does not call onResume, so the list
        // is refreshed here instead.
        if (!hidden){
            refreshViews();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any items already in the menu before inflating the history menu, so only its
        // entries appear.
        menu.clear();
        inflater.inflate(R.menu.history_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
}
