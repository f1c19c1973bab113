/*
 * Shows LogEntry items in a RecyclerView, one two-text row per entry with the message and the
 * formatted timestamp. setEntries() keeps the caller's list itself and redraws every row, so rows
 * follow that list's order and any later change made to it outside the adapter shows on the next
 * bind.
 */
package com.solvilio.dataman.quicksetup.devicelog;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.databinding.TwoTextBinding;
import com.solvilio.dataman.quicksetup.util.DateFormats;

import java.util.ArrayList;

public class LogEntryAdapter extends RecyclerView.Adapter<LogEntryAdapter.LogViewHolder> {
    /**
     * Starts empty so that getItemCount() returns 0 before the first setEntries() call.
     */
    private ArrayList<LogEntry> entries = new ArrayList<>();

    public void setEntries(ArrayList<LogEntry> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(LogViewHolder holder, int position) {
        holder.bind(entries.get(position));
    }

    @Override
    public LogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it, because RecyclerView attaches the holder's
        // root itself.
        TwoTextBinding binding = DataBindingUtil.inflate(LayoutInflater.from(parent.getContext()), R.layout.device_log_item, parent, false);
        return new LogViewHolder(binding);
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    public class LogViewHolder extends RecyclerView.ViewHolder {
        private TwoTextBinding binding;

        public LogViewHolder(TwoTextBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void bind(LogEntry entry) {
            binding.messageView.setText(entry.getText());
            // The timestamp shown is the time-shifted one, formatted with the full date-time
            // format.
            binding.dateView.setText(entry.getTimestamp().format(DateFormats.getDateTimeFormat()));
        }
    }
}
