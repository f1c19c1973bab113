/*
 * Shows scan results and camera images from the connected device in one area, and the device's
 * camera settings in a second pager. Read results arrive as local broadcasts; the receivers are
 * registered in onResume and unregistered in onPause. Each new result list recycles the old
 * bitmaps, replaces readResults and is paged through pagerAdapter. Live, sent or fetched images go
 * through showBitmap or showLiveView into resultsImage, which swaps visibility with the results
 * pager. reset(), run from onResume when the session is connected, rebuilds the settings pager
 * from the device config. The hosting context must implement CameraHost, and dependencies are
 * injected in onAttach.
 */
package com.solvilio.dataman.quicksetup.camera;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.BaseBindingFragment;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.Resettable;
import com.solvilio.dataman.quicksetup.panels.AcquisitionPanel;
import com.solvilio.dataman.quicksetup.panels.LightPanel;
import com.solvilio.dataman.quicksetup.panels.LightSettingsController;
import com.solvilio.dataman.quicksetup.panels.TriggerController;
import com.solvilio.dataman.quicksetup.panels.TriggerPanel;
import com.solvilio.dataman.quicksetup.binding.ExpandableText;
import com.solvilio.dataman.quicksetup.customview.QsaImageViewTouch;
import com.solvilio.dataman.quicksetup.databinding.ResultsPagerBinding;
import com.solvilio.dataman.quicksetup.device.DeviceConfig;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.device2.PreferencesUtil;
import com.solvilio.dataman.quicksetup.device.readsetup.ReadSetup;
import com.solvilio.dataman.quicksetup.device.readsetup.ReadSetupManager;
import com.solvilio.dataman.quicksetup.scanresult.ScanResultItem;
import com.solvilio.dataman.quicksetup.scanresult.ScanResultList;
import com.solvilio.dataman.quicksetup.readsetup.ReadSetupsDialog;
import com.solvilio.dataman.quicksetup.util.ReadFormatter;
import com.solvilio.dataman.sdk.DataManSession;
import com.solvilio.dataman.sdk.ImageFormat;
import com.solvilio.dataman.sdk.ImageScale;
import com.solvilio.dataman.sdk.JpegQuality;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Implements Resettable through reset(), which rebuilds the settings pages and restarts the image
 * or result display.
 */
public class CameraFragment extends BaseBindingFragment<ResultsPagerBinding, CameraFragment.CameraHost> implements Resettable
{
    public static final String TAG = CameraFragment.class.getSimpleName();

    @Inject
    DeviceSession sessionManager;

    @Inject
    LocalBroadcastManager broadcastManager;

    /**
     * Copied from the device config in reset() before each CameraPagerAdapter is built. A value of
     * 0 gives four settings pages; any other value gives three.
     */
    private int mountType;
    /**
     * Both receivers are non-null only between registerReceivers and unregisterReceivers, so
     * unregisterReceivers can run more than once without unregistering twice.
     */
    private ReadResultReceiver readResultReceiver;
    private ImageSendReceiver imageSendReceiver;

    /**
     * onAttach throws if the attaching context does not implement this interface.
     */
    public interface CameraHost
    {
        void setTitle(String title);
        void resetView();
        void setCurrentPage(int pageIndex);
    }

    /**
     * Given to each settings panel. In CameraPagerAdapter it fetches a single still image when
     * live image is off.
     */
    public interface RetryCallback
    {
        void onRequestFetch();
    }

    /**
     * Each settings page controller is non-null only while its page is instantiated.
     * CameraPagerAdapter.destroyItem releases it and sets it back to null.
     */
    private TriggerController roadrunnerPage = null;
    private TriggerPanel optimizationsPage = null;
    private AcquisitionPanel acquisitionPage = null;
    private LightPanel illuminationPage = null;
    private LightSettingsController illuminationSecondPage = null;

    /**
     * Replaced by every incoming result list, and saved to and restored from the instance state
     * bundle under "readResults".
     */
    private ScanResultList readResults = new ScanResultList();
    /**
     * Set in reset() from isDeviceConfigLoaded and copied once by each new CameraPagerAdapter,
     * which uses it to choose the kind of page 0.
     */
    private boolean roadrunnerEnabled = false;

    /**
     * Created without a looper argument, so it posts to the thread that constructs the fragment.
     */
    private Handler handler = new Handler();
    /**
     * Posted by keepScreenOn with a 60 s delay and removed in onStop.
     */
    private Runnable screenOnReset = () -> getActivity().getWindow().clearFlags(
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    );

    /**
     * Results pager with one page per item in readResults. Because getItemPosition returns
     * POSITION_NONE, each notifyDataSetChanged rebuilds every page from the current list.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter()
    {
        // With 3 results, position 0 gives true and positions 1 and 2 give false. With a single
        // result every position gives false, so that result gets the full layout.
        private boolean isFirstOfMultiple(int pos)
        {
            return pos == 0 && readResults.size() > 1;
        }

        // With no display matrix yet, the bitmap is fitted with a zoom range of 1 to 6. Otherwise
        // the current matrix is passed back, so the user's zoom and pan survive a bitmap change.
        private void fitBitmap(ImageViewTouch view, Bitmap bitmap)
        {
            if (view.getDisplayMatrix() == null)
                view.setImageBitmap(bitmap, null, 1.0f, 6.0f);
            else
                view.setImageBitmap(bitmap, view.getDisplayMatrix(), -1.f, -1.f);
        }

        // When multiple is true, the read-string layout is used. scan_image may then be absent,
        // which is why image is checked for null below.
        public View createView(ScanResultItem item, boolean multiple, ViewPager parent)
        {
            View view;
            String readString = item.getData();

            if (multiple)
                view = getLayoutInflater().inflate(R.layout.camera_result_read_string_view, parent, false);
            else
                view = getLayoutInflater().inflate(R.layout.camera_result_view, parent, false);

            TextView readText = view.findViewById(R.id.read_string);
            QsaImageViewTouch image = view.findViewById(R.id.scan_image);

            // If graphics are present, a rendering failure is swallowed, so the page still shows
            // the read text without an image.
            if (image != null) {
                if (item.getGraphics() != null) {
                    try {
                        fitBitmap(image, readResults.getRenderedBitmap(item));
                    } catch (Exception e)
                    {
                    }
                } else {
                    fitBitmap(image, readResults.getBitmap(item));
                }
            }

            // ReadFormatter supplies both the text and its colour from the read string and whether
            // the read was good.
            ReadFormatter.FormattedText text = ReadFormatter.formatReadResult(readString, item.isGood(), getResources());
            readText.setTextColor(text.getColor());
            readText.setText(text.getText());

            // Only a good read on a full single-result page gets the expandable text check.
            if (item.isGood() && !multiple)
                new ExpandableText(view, readString).scheduleCheck();

            return view;
        }

        @Override
        public int getCount()
        {
            // Returns 0 when readResults is null, so a null list shows an empty pager instead of
            // failing.
            return readResults != null ? readResults.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        // POSITION_NONE makes ViewPager destroy and recreate all pages on notifyDataSetChanged, so
        // views never show a replaced result list.
        @Override
        public int getItemPosition(Object object)
        {
            return POSITION_NONE;
        }

        // The page view itself is returned as the key, which matches isViewFromObject's identity
        // check and the cast in destroyItem.
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewPager pager = ((ViewPager) container);
            View pageV = createView(readResults.getItem(position), isFirstOfMultiple(position), pager);
            pager.addView(pageV);

            return pageV;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };

    /**
     * Sends IMAGE.SEND with the session's default command timeout. A response with no exception
     * and non-null data is decoded and shown. Errors and empty data are ignored.
     */
    private void subscribeImages()
    {
        DataManSession session = sessionManager.getSession();

        session.sendCommand("IMAGE.SEND",
            null,
            session.getCommandTimeout(),
            true,
            (s, response) -> {
                if (response.getException() == null) {
                    byte[] data = response.getData();
                    if (data != null)
                        showBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                }
            }
        );
    }

    /**
     * Requests one still image at sixteenth scale, as medium-quality JPEG, with a 10 s timeout. If
     * the command fails, it falls back to the live image stream and takes a single frame.
     */
    private void fetchImage()
    {
        DataManSession session = sessionManager.getSession();
        String cmd = String.format(
            "IMAGE.FETCH %s %s %s",
            ImageScale.SIXTEENTH.getValue(),
            ImageFormat.JPEG.getValue(),
            JpegQuality.MEDIUM.getValue()
        );

        session.sendCommand(
            cmd,
            null,
            10000, // timeout: 10 seconds
            true,
            (s, response) -> {
                if (response.getException() == null)
                {
                    byte[] data = response.getData();
                    if (data != null)
                        showBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                } else {
                    // Failed, try live image
                    session.startLiveImage(ImageFormat.JPEG, ImageScale.SIXTEENTH, JpegQuality.MEDIUM, (session1, result) -> {
                        if (result != null)
                            showBitmap(result);

                        // Stopping after the first callback limits the fallback to one frame
                        // instead of a continuous stream.
                        session.stopLiveImage();
                    });
                }
            }
        );
    }

    /**
     * Settings pager. Its page set depends on mountType and roadrunnerEnabled, which
     * reset() reads before creating the adapter.
     */
    private class CameraPagerAdapter extends PagerAdapter
    {
        /**
         * The fetch is skipped when live image is enabled.
         */
        private RetryCallback retryCallback = () -> {
            if (!sessionManager.getSession().isLiveImageEnabled())
                fetchImage();
        };

        /**
         * One LightController is shared by the acquisition page and both illumination pages of
         * this adapter, so a light change made on one page reaches the others through its
         * listeners.
         */
        private LightController lightSettings =
            new LightController(sessionManager.getDeviceConfig());

        /**
         * Fixed when the adapter is constructed, so instantiateItem and destroyItem agree on which
         * kind of page 0 exists even if roadrunnerEnabled changes later.
         */
        private final boolean roadrunner = roadrunnerEnabled;

        @Override
        public int getCount()
        {
            DeviceConfig config = sessionManager.getDeviceConfig();

            // With mount type 0 there are 4 pages, including the second illumination page at
            // position 3. Any other mount type gives 3 pages. With no device config there are none.
            if (null != config)
                return mountType == 0 ? 4 : 3;
            else
                return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // config may be null here; getCount returns 0 in that case, so no pages are requested.
            DeviceConfig config = sessionManager.getDeviceConfig();
            View pageV = null;

            // Position 0 is the trigger page, and its type depends on roadrunner. Position 1 is
            // acquisition, position 2 is illumination and position 3 is the second illumination
            // page. Page 0 also listens to settingsPager page changes, and destroyItem removes
            // that listener.
            if (position == 0) {
                if (!roadrunner) {
                    pageV = getActivity().getLayoutInflater().inflate(
                        R.layout.camera_optimizations_page, container, false);
                    optimizationsPage = new TriggerPanel(pageV, sessionManager, retryCallback, CameraFragment.this);
                    binding.settingsPager.addOnPageChangeListener(optimizationsPage.pageChangeListener);
                } else {
                    pageV = getActivity().getLayoutInflater().inflate(
                        R.layout.camera_roadrunner_page, container, false);
                    roadrunnerPage = new TriggerController(pageV, sessionManager, retryCallback, CameraFragment.this);
                    binding.settingsPager.addOnPageChangeListener(roadrunnerPage.pageChangeListener);
                }
            } else if (position == 1) {
                pageV = getActivity().getLayoutInflater().inflate(
                    R.layout.camera_acquisition_page, container, false);
                acquisitionPage = new AcquisitionPanel(pageV, config, lightSettings, retryCallback);
            } else if (position == 2) {
                pageV = getActivity().getLayoutInflater().inflate(
                    R.layout.camera_illumination_settings_page1, container, false);
                illuminationPage = new LightPanel(pageV, config, lightSettings, retryCallback);
            } else if (position == 3) {
                pageV = getActivity().getLayoutInflater().inflate(
                    R.layout.camera_illumination_settings_page2, container, false);
                illuminationSecondPage = new LightSettingsController(pageV, config, lightSettings, retryCallback);
            }

            // getCount limits positions to 0 to 3 (or 0 to 2), so one of the branches above always
            // sets pageV.
            container.addView(pageV);

            return pageV;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Mirrors instantiateItem: it removes the page change listener for page 0, releases
            // the controller and nulls the field, so setStreaming and reset() stop using a
            // destroyed page.
            if (position == 0) {
                if (!roadrunner) {
                    if(optimizationsPage != null) {
                        binding.settingsPager.removeOnPageChangeListener(optimizationsPage.pageChangeListener);
                        optimizationsPage.unbind();
                        optimizationsPage = null;
                    }
                } else {
                    if (roadrunnerPage != null) {
                        binding.settingsPager.removeOnPageChangeListener(roadrunnerPage.pageChangeListener);
                        roadrunnerPage.dispose();
                        roadrunnerPage = null;
                    }
                }
            } else if (position == 1) {
                if(acquisitionPage != null) {
                    acquisitionPage.release();
                    acquisitionPage = null;
                }
            } else if (position == 2) {
                if(illuminationPage != null) {
                    illuminationPage.release();
                    illuminationPage = null;
                }
            } else if (position == 3) {
                if(illuminationSecondPage != null) {
                    illuminationSecondPage.release();
                    illuminationSecondPage = null;
                }
            }

            container.removeView((View) object);
        }
    };

    /**
     * Turning streaming on hides the disabled notice and subscribes to device images. Turning it
     * off shows the notice and clears the image through showBitmap(null). Either way, the trigger
     * page is refreshed if it exists.
     */
    private void setStreaming(boolean streaming)
    {
        if(streaming)
        {
            binding.imageDisabledText.setVisibility(View.GONE);
            subscribeImages();
        } else {
            binding.imageDisabledText.setVisibility(View.VISIBLE);
            showBitmap(null);
        }
        if (optimizationsPage != null) {
            optimizationsPage.refresh();
        }
    }

    private class ImageSendReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            // A missing "enabled" extra reads as false and turns streaming off.
            boolean enabled = intent.getBooleanExtra("enabled", false);
            setStreaming(enabled);
        }
    }

    private class ReadResultReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context ctx, Intent intent)
        {
            // The "results" extra is passed on as is to onReadResult.
            ScanResultList results = intent.getParcelableExtra("results");
            onReadResult(results);
        }
    }

    /**
     * Restores results saved by onSaveInstanceState(Bundle). If nothing was saved, the empty list from the field
     * initializer stays.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("readResults")) {
                readResults = savedInstanceState.getParcelable("readResults");
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // A null list is not saved, so on restore containsKey fails and the field initializer's
        // empty list stays.
        if (readResults != null) {
            outState.putParcelable("readResults", readResults);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Sharing needs a connected session and at least one result. The item on the current
        // results page is shared only if its image id is not -1; otherwise nothing happens.
        if(item.getItemId() == R.id.action_shareimage)
        {
            if (!sessionManager.isConnected() || readResults == null || readResults.size() <= 0) {
                Toast.makeText(getContext(), R.string.share_no_image, Toast.LENGTH_SHORT).show();
            } else {
                int idx = binding.resultsPager.getCurrentItem();
                ScanResultItem result = readResults.getItem(idx);
                if (result.getImageId() != -1)
                    shareImage(result);
            }

            // Returning true consumes the share item. The read setup item falls through to the
            // superclass after showing its dialog.
            return true;
        }
        else if (item.getItemId() == R.id.action_readsetup)
        {
            ReadSetupsDialog dlg = ReadSetupsDialog.newInstance();

            dlg.show(getFragmentManager(), ReadSetupsDialog.TAG);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // The interface is enforced here so a wrong host fails early, when the fragment is
        // attached, instead of later.
        if (!(context instanceof CameraHost)) {
            throw new RuntimeException(context.getClass() + " must implement " +
                    CameraHost.class);
        }

        // Injection happens at attach time, so sessionManager and broadcastManager are set before
        // onCreate and every later lifecycle call.
        QuickSetupApplication.getAppComponent().inject(this);
    }

    public static CameraFragment newInstance()
    {
        return new CameraFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflateBinding(inflater, R.layout.camera_fragment, container);
    }

    /**
     * Shows the results pager and stops the live image stream, which showLiveView starts.
     */
    public void showScanning()
    {
        binding.resultsImage.setVisibility(View.INVISIBLE);
        binding.resultsPager.setVisibility(View.VISIBLE);
        binding.resultsIndicator.setVisibility(View.VISIBLE);

        sessionManager.getSession().stopLiveImage();
        binding.liveImageDisabler.setVisibility(View.GONE);
    }

    /**
     * Clears the previous image and its zoom matrix, then starts the live stream at sixteenth
     * scale with medium-quality JPEG. Each frame is set directly on resultsImage without
     * fitBitmap's zoom handling.
     */
    public void showLiveView()
    {
        binding.resultsImage.setVisibility(View.VISIBLE);
        binding.resultsPager.setVisibility(View.INVISIBLE);
        binding.resultsIndicator.setVisibility(View.INVISIBLE);

        binding.resultsImage.setImageBitmap(null);
        binding.resultsImage.resetMatrix();

        binding.liveImageDisabler.setVisibility(View.VISIBLE);

        sessionManager.getSession().startLiveImage(ImageFormat.JPEG, ImageScale.SIXTEENTH, JpegQuality.MEDIUM, (s, bitmap) -> {
            binding.resultsImage.setImageBitmap(bitmap);
        });
    }

    /**
     * Replacing the list and calling notifyDataSetChanged rebuilds all result pages, because
     * getItemPosition returns POSITION_NONE.
     */
    private void showResults(ScanResultList results)
    {
        readResults = results;
        pagerAdapter.notifyDataSetChanged();
        binding.resultsImage.setVisibility(View.INVISIBLE);
        binding.resultsPager.setVisibility(View.VISIBLE);
        binding.resultsIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // The page indicators are attached after their pagers exist. The settings pager gets its
        // adapter later, in reset().
        binding.resultsPager.setAdapter(pagerAdapter);
        binding.resultsIndicator.setViewPager(binding.resultsPager);
        binding.settingsIndicator.setViewPager(binding.settingsPager);
        binding.resultsImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater)
    {
        // Clearing first prevents duplicate items when the menu is rebuilt.
        menu.clear();

        inflater.inflate(R.menu.camera_menu, menu);

        ReadSetupManager manager = sessionManager.getMxController();

        if (manager != null) {
            ReadSetup activeSetup = manager.getActiveReadSetup();

            // The read setup item becomes visible, titled with the active setup's name, only when
            // a setup is active and more than one exists. For example, with setups A and B and A
            // active, the item shows "A".
            if (activeSetup != null && manager.getReadSetups().size() > 1) {
                MenuItem readSetups = menu.findItem(R.id.action_readsetup);

                readSetups.setVisible(true);
                readSetups.setTitle(activeSetup.getName());
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onHiddenChanged(final boolean hidden)
    {
        // When shown, the training status is refreshed and the result pages are rebuilt.
        if (!hidden) {
            if (optimizationsPage != null) {
                optimizationsPage.refreshTrainingStatus();
            }

            pagerAdapter.notifyDataSetChanged();
        }

        super.onHiddenChanged(hidden);
    }

    /**
     * Rebuilds the settings pages from the current device config. It does nothing while no device
     * config is loaded.
     */
    @Override
    public void reset()
    {
        // Reads mountType and roadrunnerEnabled before constructing the adapter, because
        // CameraPagerAdapter copies roadrunnerEnabled at construction and getCount reads
        // mountType.
        DeviceConfig config = sessionManager.getDeviceConfig();

        if (config != null) {
            mountType = config.getMountType();
            roadrunnerEnabled = sessionManager.isDeviceConfigLoaded();

            CameraPagerAdapter settingsPagerAdapter = new CameraPagerAdapter();

            binding.settingsPager.setAdapter(settingsPagerAdapter);
            settingsPagerAdapter.notifyDataSetChanged();
            binding.settingsPager.setVisibility(View.VISIBLE);

            // Refresh failures are swallowed, so the image or result display below is still set
            // up.
            try {
                if (optimizationsPage != null) {
                    optimizationsPage.refresh();
                }

                if (roadrunnerPage != null) {
                    roadrunnerPage.refreshState();
                }
            } catch (Exception e) {
            }

            // When readResults is null, live images are subscribed. Otherwise the saved results
            // are shown again.
            if (PreferencesUtil.isImageOrRoadRunnerEnabled(getActivity())) {
                binding.imageDisabledText.setVisibility(View.GONE);

                if (readResults == null) {
                    subscribeImages();
                } else {
                    showResults(readResults);
                }
            } else {
                binding.imageDisabledText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Listens for "enable_image_sending_change", handled by setStreaming, and
     * "ACTION_READRESULT_RECEIVED", handled by onReadResult.
     */
    private void registerReceivers()
    {
        imageSendReceiver = new ImageSendReceiver();
        broadcastManager.registerReceiver(imageSendReceiver, new IntentFilter("enable_image_sending_change"));
        readResultReceiver = new ReadResultReceiver();
        broadcastManager.registerReceiver(readResultReceiver, new IntentFilter("ACTION_READRESULT_RECEIVED"));
    }

    // Keeps the screen on for a minute after the latest read result
    private void keepScreenOn()
    {
        // Removing the pending reset first restarts the 60 s window. For example, reads at 0 s and
        // 45 s keep the screen on until 105 s, not 60 s.
        handler.removeCallbacks(screenOnReset);
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.postDelayed(screenOnReset, 60000);
    }

    private void unregisterReceivers()
    {
        if(imageSendReceiver != null)
        {
            broadcastManager.unregisterReceiver(imageSendReceiver);
            imageSendReceiver = null;
        }

        if(readResultReceiver != null)
        {
            broadcastManager.unregisterReceiver(readResultReceiver);
            readResultReceiver = null;
        }
    }

    @Override
    public void onPause()
    {
        // Receivers are dropped while paused, so broadcasts sent then are not delivered to this
        // fragment.
        unregisterReceivers();

        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Tells listener, when set, to show the camera title, reset its view and select page 0.
        if(listener != null) {
            listener.setTitle(getString(R.string.item_camera));
            listener.resetView();
            listener.setCurrentPage(0);
        }

        // Receivers are registered before reset(), which may subscribe to images and show results.
        registerReceivers();

        if(sessionManager.isConnected())
        {
            // Without a connected session the settings pager keeps its previous adapter, or has
            // none.
            reset();
        }
    }

    @Override
    public void onStop()
    {
        // Cancels the pending reset, so no Runnable runs against the activity after the fragment
        // stops.
        handler.removeCallbacks(screenOnReset);
        super.onStop();
    }

    private void onReadResult(ScanResultList results)
    {
        keepScreenOn();

        // The old list's bitmaps are recycled before the new list replaces it, and showResults
        // then rebuilds every page from the new list.
        if (readResults != null)
            readResults.recycleBitmaps();

        showResults(results);
    }

    /**
     * The first bitmap is fitted with a zoom range of 1 to 6. Later bitmaps reuse the current
     * display matrix, so zoom and pan persist across live frames. Any call, including with null,
     * switches the area to the image view.
     */
    private void showBitmap(Bitmap bitmap)
    {
        if (bitmap == null) {
            // Called with null from setStreaming to clear the image.
            binding.resultsImage.setImageBitmap(null);
            binding.resultsImage.resetMatrix();
        } else if (binding.resultsImage.getDisplayMatrix() == null) {
            binding.resultsImage.setImageBitmap(bitmap, null, 1.0f, 6.0f);
        } else {
            binding.resultsImage.setImageBitmap(bitmap, binding.resultsImage.getDisplayMatrix(), -1.f, -1.f);
        }

        binding.resultsImage.setVisibility(View.VISIBLE);
        binding.resultsPager.setVisibility(View.INVISIBLE);
        binding.resultsIndicator.setVisibility(View.INVISIBLE);
    }

    /**
     * Writes the item's bitmap as a JPEG at quality 80 into cache/images, named with a
     * second-resolution timestamp. It then shares it through a FileProvider content URI in a
     * chooser. It returns false if compression fails or no URI is produced.
     */
    private boolean shareImage(ScanResultItem item)
    {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        File path = new File(getActivity().getCacheDir(), "images");
        File file = new File(path, "cdm_image_" + sdf.format(new Date()) + ".jpg");

        // Creates the images directory when missing before the stream opens the file.
        path.mkdirs();

        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = readResults.getBitmap(item);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (Exception e) {
            Log.w(CameraFragment.class.getSimpleName(), "Error compressing image for share", e);
            return false;
        }

        Uri bmpUri = FileProvider.getUriForFile(getActivity(), "com.solvilio.dataman.quicksetup.fileprovider", file);

        if (bmpUri != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, bmpUri);
            shareIntent.setType("image/jpeg");
            startActivity(Intent.createChooser(shareIntent, "Share Device Image"));
            return true;
        }

        return false;
    }
}
