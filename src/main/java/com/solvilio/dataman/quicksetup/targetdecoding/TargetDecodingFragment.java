/*
 * Drives the target-decoding screen, where an action-bar switch turns target decoding on or off, a
 * list offers the two preset centering windows and an image shows the current mode or the latest
 * read result. State lives in TargetDecodingController. reset() asks it to refresh, and its
 * callbacks setSwitchChecked() and onWindowResult() feed updateView(), which picks the image,
 * message and list state from the cached flags. Switch and list clicks go through the controller's
 * setters and then redraw. Read results arrive as local broadcasts only between onStart() and
 * onStop().
 */
package com.solvilio.dataman.quicksetup.targetdecoding;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.BaseBindingFragment;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.Resettable;
import com.solvilio.dataman.quicksetup.databinding.OptionsListBinding;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.scanresult.ScanResultItem;
import com.solvilio.dataman.quicksetup.scanresult.ScanResultList;

public class TargetDecodingFragment extends BaseBindingFragment<OptionsListBinding,
        TargetDecodingFragment.Callbacks> implements TargetDecodingController.Callbacks,
        Resettable {

    public static final String TAG = TargetDecodingFragment.class.getSimpleName();

    //injected dependencies
    LocalBroadcastManager broadcastManager;
    DeviceSession session;

    private TargetDecodingController controller;
    private SwitchCompat switchView;
    private ResultReceiver resultReceiver;

    /**
     * Acts only when connected and when the switch disagrees with the cached flag, so a click that
     * matches the known state sends nothing. The controller updates its flag at once, so
     * updateView() already draws the new state.
     */
    private View.OnClickListener switchClickListener = new View.OnClickListener() {

        public void onClick(View view) {
            if (session.isConnected()) {
                if (switchView.isChecked() != controller.isTargetDecoding()) {
                    if (switchView.isChecked())
                        controller.setTargetDecoding(true);
                    else
                        controller.setTargetDecoding(false);
                    updateView(controller.getCenteringWindow());
                }
            }
        }
    };

    /**
     * Row ids equal positions and index CenteringWindow.WINDOWS directly in windowClickListener.
     * Position 0 is labelled and drawn as the small window, any other as the normal one.
     */
    private BaseAdapter windowAdapter = new BaseAdapter() {

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public int getCount() {
            return CenteringWindow.WINDOWS.length;
        }

        public View getView(int position, View convertView, final ViewGroup parent) {
            if (convertView == null)
                convertView = getLayoutInflater().
                        inflate(R.layout.target_decoding_item, parent, false);

            controller.getCenteringWindow();

            TextView itemText = convertView.findViewById(R.id.itemtext);
            ImageView itemIcon = convertView.findViewById(R.id.itemicon);

            itemText.setText(position == 0 ? R.string.targetdecoding_small_window :
                    R.string.targetdecoding_normal_window);
            itemIcon.setImageResource(position == 0 ? R.drawable.tg_small_icon :
                    R.drawable.tg_normal_icon);

            // A row is highlighted only when target decoding is on, centering is on and the row's
            // preset has the cached window's size. With target decoding off every row is plain and
            // its text disabled.
            if (controller.isTargetDecoding()) {
                if (CenteringWindow.WINDOWS[position].sameSize(controller.getCenteringWindow())
                        && controller.isUseCentering()) {
                    convertView.setBackgroundResource(R.color.selectedBackgroundColor);
                } else {
                    convertView.setBackgroundResource(android.R.color.transparent);
                }
                itemText.setEnabled(true);
            } else {
                convertView.setBackgroundResource(android.R.color.transparent);
                itemText.setEnabled(false);
            }

            return convertView;
        }
    };

    private AdapterView.OnItemClickListener windowClickListener =
            new AdapterView.OnItemClickListener() {
                // a window item was clicked: apply it to the device
                public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
                    // Takes the preset's size but keeps the current position, so clicking NORMAL
                    // while the window sits at 12,34 gives 12,34 at 10×10.
                    final CenteringWindow window = CenteringWindow.WINDOWS[(int) id].
                            copy(controller.getCenteringWindow());

                    // Moving between presets applies at once. When the current window is
                    // custom-sized or unknown, or centering is off, the user must confirm in a
                    // dialog, since applying turns centering on and replaces the window.
                    if (controller.hasCenteringWindow() && controller.isUseCentering()) {
                        applyWindow(window);
                    } else {
                        new AlertDialog.Builder(getActivity())
                                .setMessage(R.string.targetdecoding_custom_warning)
                                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                            applyWindow(window);
                                        }
                                )
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                }
            };

    public static TargetDecodingFragment newInstance() {
        return new TargetDecodingFragment();
    }

    // update the title and, when connected, the shown values
    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            listener.onTitleChanged(getString(R.string.settings_targetdecoding));
            listener.onTargetDecodingChanged();
        }

        if (session.isConnected()) {
            reset();
        }
    }

    // start receiving read results
    @Override
    public void onStart() {
        super.onStart();
        resultReceiver = new ResultReceiver();
        // Paired with unregistering in onStop(), so results are shown only while the fragment is
        // started.
        broadcastManager.registerReceiver(resultReceiver, new IntentFilter("ACTION_READRESULT_RECEIVED"));
    }

    // stop receiving read results
    @Override
    public void onStop() {
        // The null check and reset make a repeated onStop() without onStart() do nothing.
        if (resultReceiver != null) {
            broadcastManager.unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depends on session, which onAttach() injects before onCreate() runs.
        controller = new TargetDecodingController(session, this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Enables onCreateOptionsMenu(), where switchView is created.
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host does not implement Callbacks, then injects session and
        // broadcastManager before onCreate().
        if (!(context instanceof TargetDecodingFragment.Callbacks)) {
            throw new RuntimeException(context.getClass() + " must implement " +
                    Callbacks.class);
        }

        /* Inject dependencies. */
        QuickSetupApplication.getAppComponent().inject(this);
    }

    /**
     * With target decoding off it shows the off image, hides the message and disables the list.
     * When it is on and the window is null, only the rows are redrawn. With centering on and a 5×5
     * or 10×10 window it shows that preset's image. Any other size, or centering off, clears the
     * image and shows the custom-window message.
     */
    private void updateView(CenteringWindow newWindow) {
        boolean useCentering = controller.isUseCentering();

        if (controller.isTargetDecoding()) {
            if (newWindow != null) {
                if (useCentering && newWindow.sameSize(CenteringWindow.SMALL)) {
                    setImage(R.drawable.tg_small);
                    setMessage(null, false);
                } else if (useCentering && newWindow.sameSize(CenteringWindow.NORMAL)) {
                    setImage(R.drawable.tg_normal);
                    setMessage(null, false);
                } else {
                    setImage(null);
                    setMessage(getString(R.string.targetdecoding_custom), true);
                }
                binding.list.setEnabled(true);
            }
        } else {
            setMessage(null, false);
            setImage(R.drawable.tg_off);
            binding.list.setEnabled(false);
        }

        // Rows depend on the same cached flags, so they are redrawn in every case.
        windowAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup parent,
                  Bundle savedInstanceState) {
        return inflateBinding(inflater, R.layout.target_decoding_fragment, parent);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        binding.list.setAdapter(windowAdapter);
        binding.list.setOnItemClickListener(windowClickListener);
        // Keeps the off image until a refresh reports the device state.
        setImage(R.drawable.tg_off);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.target_decoding_menu, menu);

        MenuItem sw = menu.findItem(R.id.action_target_decoding_onoff);
        View v = getLayoutInflater().inflate(R.layout.switch_action_view, null);
        switchView = v.findViewById(R.id.actionbar_switch);
        switchView.setOnClickListener(switchClickListener);
        sw.setActionView(v);
        // Uses the cached flag, which reads false until the first refresh reply, and
        // setSwitchChecked() updates it then.
        switchView.setChecked(controller.isTargetDecoding());
    }

    @Override
    public void reset() {
        controller.refresh();
    }

    @Override
    public void onWindowResult(CenteringWindow newWindow, Throwable t) {
        // Errors are ignored, leaving the previous display.
        if (t == null) {
            updateView(newWindow);
        }
    }

    @Override
    public void setSwitchChecked(Boolean checked) {
        // A null value leaves the switch unchanged. switchView is assigned only in onCreateOptionsMenu(Menu,
        // MenuInflater), so that must have run first.
        if (checked != null) {
            switchView.setChecked(checked);
            // Turning off shows the off image without waiting for a window result.
            if (!checked)
                setImage(R.drawable.tg_off);
        }
    }

    private void showResultImage(ScanResultList results) {
        // Shows only the first result's image, and only while target decoding is on. An empty list
        // or a failed bitmap lookup leaves the image and message unchanged.
        if (controller.isTargetDecoding() && results.size() > 0) {
            ScanResultItem result = results.getItem(0);
            try {
                Bitmap image = results.getBitmap(result);
                binding.image.setImageBitmap(image);
                setMessage(null, false);
            } catch (Exception ignored) {

            }
        }
    }

    private void setMessage(String message, boolean visible) {
        if (visible) {
            binding.title.setText(message);
            binding.title.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the title keeps its space in the layout.
            binding.title.setVisibility(View.INVISIBLE);
        }
    }

    private void setImage(Integer resId) {
        if (resId != null) {
            binding.image.setImageResource(resId.intValue());
        } else {
            // A null id clears the image, as in the custom-window case.
            binding.image.setImageDrawable(null);
        }
    }

    private void applyWindow(CenteringWindow win) {
        // Redraws only after the device accepts the window, and a failure leaves the display as it
        // was.
        controller.setCenteringWindow(win, error -> {
            if (error == null) {
                updateView(controller.getCenteringWindow());
            }
        });
    }

    public interface Callbacks {
        void onTargetDecodingChanged();

        void onTitleChanged(String title);
    }

    /**
     * Reads the ScanResultList from the "results" extra, and broadcasts without it are ignored.
     */
    private class ResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final ScanResultList results = intent.getParcelableExtra("results");
            if (results != null) {
                showResultImage(results);
            }
        }
    }
}
