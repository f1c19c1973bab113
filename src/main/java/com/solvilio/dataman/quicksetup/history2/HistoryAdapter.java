/*
 * Fills a RecyclerView with history items, each row showing three texts: the formatted read result
 * in its colour, the device name and the read time. onCreateViewHolder inflates a data-bound row,
 * onBindViewHolder passes the item at that position to the holder's bind, and setItems replaces
 * the whole list and redraws every row.
 */
package com.solvilio.dataman.quicksetup.history2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.databinding.ThreeTextBinding;
import com.solvilio.dataman.quicksetup.model.history.model.CDMHistoryItem;
import com.solvilio.dataman.quicksetup.util.DateFormats;
import com.solvilio.dataman.quicksetup.util.ReadFormatter;

import java.util.ArrayList;
import java.util.List;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryItemViewHolder> {

    private Context context;
    /**
     * Starts empty, so the list shows no rows until setItems is called.
     */
    private List<CDMHistoryItem> items = new ArrayList<>();

    public HistoryAdapter(Context context){
        this.context = context;
    }

    /**
     * The given list is kept as is, not copied, so later changes to it show on the next bind. It
     * must not be null, because getItemCount() reads its size.
     */
    public void setItems(List<CDMHistoryItem> items){
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public HistoryItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToParent is false because the RecyclerView adds the row view itself.
        final ThreeTextBinding binding = DataBindingUtil.inflate(LayoutInflater.from(context), R.layout.history_item, parent, false);

        return new HistoryItemViewHolder(binding);
    }

    @Override
    public void onBindViewHolder(HistoryItemViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class HistoryItemViewHolder extends RecyclerView.ViewHolder {
        private ThreeTextBinding binding;

        public HistoryItemViewHolder(ThreeTextBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        public void bind(CDMHistoryItem item){
            // The text and its colour come from one formatter call, which also gets whether the
            // read was good.
            final ReadFormatter.FormattedText formattedText = ReadFormatter.formatReadResult(item.getReadResult(), item.isGoodRead(), context.getResources());
            binding.readStringView.setTextColor(formattedText.getColor());
            binding.readStringView.setText(formattedText.getText());
            binding.readDeviceView.setText(item.getDeviceName());
            // A missing read time clears the date text. Without the else branch, a recycled row
            // would keep the previous item's date.
            if (item.getReadTime() != null){
                binding.readDateView.setText(DateFormats.getDisplayFormat().format(item.getReadTime()));
            } else {
                binding.readDateView.setText(null);
            }
            // Applies the pending binding changes now rather than on the next frame, so the row
            // has its final content when it is measured.
            binding.executePendingBindings();
        }
    }
}
