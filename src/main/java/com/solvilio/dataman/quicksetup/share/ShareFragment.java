/*
 * Preference screen with two entries that fetch the connected device's configuration or backup and
 * hand it to the system share sheet. A click sends a device command. On success, the reply bytes
 * go to a ShareTask, which writes them to a cache subfolder on a serial background thread and
 * converts the file to a FileProvider content URI. Back on the main thread, the task opens a
 * chooser with an ACTION_SEND intent. A failed command or a failed write shows a short toast, and
 * nothing happens when no device is connected. The host context must implement ShareListener.
 */
package com.solvilio.dataman.quicksetup.share;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.preference.Preference;

import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.BaseListenerFragment;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import javax.inject.Inject;

public class ShareFragment extends BaseListenerFragment<ShareFragment.ShareListener> {

    public interface ShareListener {
        void onTitleChanged(String title);
        void onDataLoaded();
    }

    @SuppressWarnings("unused")
    public final static String TAG = ShareFragment.class.getSimpleName();

    public static ShareFragment newInstance(){
        return new ShareFragment();
    }

    @Inject
    DeviceSession deviceManager;

    /***
     * Export device configuration
     */

    private Preference.OnPreferenceClickListener configShareListener = preference -> {
        if(deviceManager.isConnected()) {
            // Sends "CONFIG.SEND" with no argument and a timeout of 15 * 1000 = 15000 ms; the
            // reply or its exception arrives in the callback.
            deviceManager.getSession().sendCommand("CONFIG.SEND", null, 15 * 1000, true,
                    (session, result) -> {
                        // Left before the answer came: nothing is written or shown.
                        if (!isAdded()) {
                            return;
                        }
                        if (result.getException() == null) {
                            String deviceName = deviceManager.getDeviceName();
                            // For a device named Reader1, the file is cdm_Reader1.cfg in the
                            // cache's configs subfolder. The device name is inserted as it is.
                            ShareTask task = new ShareTask(ShareFragment.this, "configs", "cdm_" + deviceName + ".cfg", result.getData(), getString(R.string.importexport_shareconfig_title));
                            task.start();
                        } else {
                            // Notify the user config share failed
                            Toast.makeText(getContext(), R.string.importexport_shareconfig_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
        // Returns true whether or not a device is connected, which marks the click as handled.
        return true;
    };

    /***
     * Export device backup
     */
    private Preference.OnPreferenceClickListener backupShareListener = preference -> {
        if(deviceManager.isConnected()) {
            // Same flow as the configuration share, with the "DEVICE.BACKUP" command, the backups
            // subfolder and the .cdc extension.
            deviceManager.getSession().sendCommand("DEVICE.BACKUP", null, 15 * 1000, true,
                    (session, result) -> {
                        if (!isAdded()) {
                            return;
                        }
                        if (result.getException() == null) {
                            String deviceName = deviceManager.getDeviceName();
                            ShareTask task = new ShareTask(ShareFragment.this, "backups", "cdm_" + deviceName + ".cdc", result.getData(), getString(R.string.importexport_sharebackup_title));
                            task.start();
                        } else {
                            // Notify the user backup share failed
                            Toast.makeText(getContext(), R.string.importexport_sharebackup_fail, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
        return true;
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // As in other fragments, the empty branch means only a host that does not implement the
        // interface is rejected.
        if (context instanceof ShareListener) {
        }else{
            throw new RuntimeException(context.getClass() + " must implement " + ShareListener.class);
        }

        // The click listeners read deviceManager only when clicked, which is after this injection.
        QuickSetupApplication.getAppComponent().inject(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (listener != null){
            listener.onTitleChanged(getString(R.string.item_share_config_backup));
            listener.onDataLoaded();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.share_config_or_backup_preference, rootKey);

        // Both keys come from string resources and must match keys in the preference XML. If one
        // is absent, findPreference returns null and the next lines throw.
        Preference configShare = findPreference(getString(R.string.key_share_device_config));
        Preference backupShare = findPreference(getString(R.string.key_share_device_backup));

        configShare.setOnPreferenceClickListener(configShareListener);
        backupShare.setOnPreferenceClickListener(backupShareListener);
    }

    /**
     * FileOutputStream replaces any earlier file of the same name. The finally block closes the
     * stream even when the write fails, and the IOException then goes to ShareTask's catch.
     */
    private File writeFile(File cacheDir, String localName, byte[] fileData) throws IOException {
        File file = new File(cacheDir, localName);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(fileData);
            fos.flush();
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
        return file;
    }

    private void shareFile(Uri exportedFile, String title){
        // The device type becomes the share intent's subject.
        startShareIntent(deviceManager.getDeviceType(), exportedFile, title);
    }


    /***
     * This method attempts to run the intent to share files
     */
    private void startShareIntent(String subject, Uri sharedFileUri, String shareText){
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A generic binary MIME type, since the config and backup bytes are sent unchanged.
        intent.setType("application/octet-stream");
        intent.putExtra(Intent.EXTRA_STREAM, sharedFileUri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // The chooser lists the apps able to receive the intent, with shareText as its title.
        Intent chooser = Intent.createChooser(intent, shareText);
        startActivity(chooser);
    }

    /**
     * Holds the fragment only weakly, so a fragment that has gone away is not kept alive by a
     * pending task. The Throwable progress type is used only to report write errors to the main
     * thread.
     */
    private static class ShareTask extends AsyncTask<Void, Throwable, Uri>{

        private WeakReference<ShareFragment> fragmentRef;
        private String fileName;
        private byte[] data;
        private File cacheDir = null;
        private String title;

        public ShareTask(ShareFragment fragment, String subFolder, String fileName, byte[] data, String title){
            fragmentRef = new WeakReference<>(fragment);
            // The cache folder is resolved on the calling thread. With no activity it stays null,
            // doInBackground does nothing and returns null, and nothing is shared.
            if (fragment.getActivity() != null) {
                cacheDir = new File(fragment.getActivity().getCacheDir(), subFolder);
            }

            this.fileName = fileName;
            this.data = data;

            this.title = title;
        }

        public void start(){
            // SERIAL_EXECUTOR runs queued tasks one at a time, so two quick shares never write to
            // the cache at the same moment.
            executeOnExecutor(SERIAL_EXECUTOR, (Void) null);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Uri doInBackground(Void... params) {
            Uri exposedFileUri = null;
            ShareFragment fragment = fragmentRef.get();
            if (fragment != null && cacheDir != null){

                // The result of mkdirs is ignored. If the folder cannot be made, the write below
                // throws and is caught.
                cacheDir.mkdirs();
                try {
                    File sharedFile = fragment.writeFile(cacheDir, fileName, data);
                    if (fragment.getActivity() != null){
                        // Wraps the cached file in a content URI under the app's FileProvider
                        // authority; it stays null if the activity is gone by now.
                        exposedFileUri = FileProvider.getUriForFile(fragment.getActivity(), QuickSetupApplication.getFileProviderAuthority(), sharedFile);
                    }
                } catch (Exception e) {
                    // Sends the exception to the main thread, where onProgressUpdate shows a
                    // toast. The method then returns null, so onPostExecute shares nothing.
                    publishProgress(e);
                }
            }

            return exposedFileUri;
        }

        @Override
        protected void onProgressUpdate(Throwable... values) {
            ShareFragment fragment = fragmentRef.get();
            if (fragment != null){
                fragment.showShareError();
            }
        }

        @Override
        protected void onPostExecute(Uri exposedFileUri){
            ShareFragment fragment = fragmentRef.get();
            if (fragment != null){
                // A null URI covers a missing cache folder, a missing activity or a write error;
                // in each of those cases nothing is shared.
                if (exposedFileUri != null){
                    fragment.shareFile(exposedFileUri, title);
                }
            }
        }
    }

    private void showShareError(){
        Toast.makeText(getContext(), getString(R.string.failed_to_share), Toast.LENGTH_SHORT).show();
    }
}
