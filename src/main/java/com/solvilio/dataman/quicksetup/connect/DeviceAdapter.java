/*
 * Feeds a RecyclerView with two sections: a header, the configured devices, a second header, then
 * the misconfigured devices. Positions are derived arithmetically from the two list sizes, so
 * getItemCount, getItemViewType, onBindViewHolder and getDeviceAt must all agree on that layout.
 * Row and info-button taps report the adapter position to the DeviceClickListener, which maps it
 * back through getDeviceAt.
 */
package com.solvilio.dataman.quicksetup.connect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.model.cognamer.model.CogNamerDevice;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    public interface DeviceClickListener {
        void onItemClicked(int position);
        void onInfoClicked(int position);
    }

    private DeviceClickListener listener;
    private Context context;
    private List<CogNamerDevice> configuredDevices = new ArrayList<>();
    private List<CogNamerDevice> misconfiguredDevices = new ArrayList<>();

    public DeviceAdapter(Context context) {
        this.context = context;
    }

    // Position 0 and configuredDevices.size() + 1 hold the section headers.
    public CogNamerDevice getDeviceAt(int position) {
        // Example with 3 configured and 2 misconfigured devices: positions 1 to 3 map to
        // configured 0 to 2, position 4 is the second header, positions 5 and 6 map to
        // misconfigured 0 and 1, and position 7 or higher gives null.
        if (position < configuredDevices.size() + 1) {
            return configuredDevices.get(position - 1);
        } else if (position > configuredDevices.size() + 1 && position < configuredDevices.size() + 2 + misconfiguredDevices.size()) {
            return misconfiguredDevices.get(position - configuredDevices.size() - 2);
        }

        return null;
    }

    public List<CogNamerDevice> getConfiguredDevices() {
        return configuredDevices;
    }

    public List<CogNamerDevice> getMisconfiguredDevices() {
        return misconfiguredDevices;
    }

    void setDevices(List<CogNamerDevice> configuredDevices, List<CogNamerDevice> misconfiguredDevices) {
        // Keeps the given list objects without copying, so the caller's later changes show up
        // after the next notify.
        this.configuredDevices = configuredDevices;
        this.misconfiguredDevices = misconfiguredDevices;
        // Refreshes the whole list, since both sections and the second header position may shift.
        notifyDataSetChanged();
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // View type 0 is a section header and 1 is a device row, as getItemViewType decides.
        if (viewType == 0) {
            //Create a TextView
            v = LayoutInflater.from(context)
                    .inflate(R.layout.connect_cognamer_selector_section, parent, false);
        } else {
            //Create an item view
            v = LayoutInflater.from(context)
                    .inflate(R.layout.connect_cognamer_selector_item, parent, false);
        }

        return new DeviceViewHolder(v);
    }

    public void setListener(DeviceClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {

        if (getItemViewType(position) == 0) {
            //Section item
            if (position == 0) {
                holder.bindSectionTitle(context.getString(R.string.connect_section_configured));
            } else {
                holder.bindSectionTitle(context.getString(R.string.connect_section_misconfigured));
            }
        } else {
            // Same arithmetic as getDeviceAt: subtracting the configured size plus 2 skips both
            // headers and the configured rows.
            CogNamerDevice device = position < configuredDevices.size() + 1 ? configuredDevices.get(position - 1) : misconfiguredDevices.get(position - configuredDevices.size() - 2);
            holder.bindDevice(device);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // With no configured devices, the two headers sit at positions 0 and 1.
        if (position == 0 || position == configuredDevices.size() + 1) {
            return 0;
        }

        return 1;
    }

    @Override
    public int getItemCount() {
        int extra = configuredDevices.size() + misconfiguredDevices.size();
        // Headers are added only when some device exists, so an empty result shows no rows. With 3
        // configured and 0 misconfigured devices there are 5 rows, and the last one is the
        // misconfigured header.
        if (extra > 0) {
            extra += 2;
        }

        return extra;
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        public DeviceViewHolder(View itemView) {
            super(itemView);

            // Header rows whose root is a TextView need no child lookups or click listeners.
            if (itemView instanceof TextView) {
                return;
            }

            nameText = itemView.findViewById(R.id.deviceName);
            descriptorText = itemView.findViewById(R.id.deviceDescriptor);
            infoButton = itemView.findViewById(R.id.infobutton);

            infoButton.setOnClickListener(v -> {
                if (DeviceAdapter.this.listener != null) {
                    // getAdapterPosition gives the position at click time, which can be
                    // NO_POSITION (-1) during a layout update.
                    DeviceAdapter.this.listener.onInfoClicked(getAdapterPosition());
                }
            });

            itemView.setOnClickListener(v -> {
                if (DeviceAdapter.this.listener != null) {
                    DeviceAdapter.this.listener.onItemClicked(getAdapterPosition());
                }
            });
        }

        private TextView nameText;
        private TextView descriptorText;
        private ImageButton infoButton;

        public void bindSectionTitle(String title) {
            if (itemView instanceof TextView) {
                TextView v = (TextView) itemView;
                v.setText(title);
            }
        }

        public void bindDevice(CogNamerDevice device) {
            nameText.setText(device.getName());
            descriptorText.setText(device.getDeviceTypeName() + " - " + device.getIpAddress().getHostAddress());
        }
    }
}
