/*
 * Collects device diagnostics in the background, shows the result and lets the user save or share
 * the produced zip file. onResume either shows an existing DiagnosticsBundle or, when the device
 * session is connected, starts LoadDiagnosticsTask, whose result comes back through
 * showDiagnostics. showDiagnostics stores the bundle, hands its result as JSON to a child
 * DiagnosticsDetailsFragment, flips the view to the results page and rebuilds the menu. Save
 * copies the zip from the cache's diagnostics folder to the public Downloads folder after a
 * storage permission check; share sends it through a FileProvider URI. Only the zip name and
 * result JSON survive recreation.
 */
package com.solvilio.dataman.quicksetup.diagnostics;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;

import com.solvilio.dataman.quicksetup.BaseBindingFragment;
import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.quicksetup.databinding.ViewFlipperBinding;
import com.solvilio.dataman.quicksetup.devicesettings.DeviceSettingsFragment;
import com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model.DiagnosticsResult;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;

import javax.inject.Inject;

public class DiagnosticsFragment extends BaseBindingFragment<ViewFlipperBinding, DiagnosticsFragment.Callbacks> {
    public static final String TAG = DiagnosticsFragment.class.getSimpleName();
    /**
     * The three injected fields are set in onAttach by the app component, or directly through
     * DiagnosticsFragmentInjector.
     */
    @Inject Gson gson;
    @Inject DeviceSession deviceManager;
    @Inject DiagnosticsCollector diagnosticsSource;

    /**
     * onResume calls setTitle and then onReady on the host each time the fragment resumes.
     */
    public interface Callbacks {
        void setTitle(String title);
        void onReady();
    }

    //state
    private LoadDiagnosticsTask loadTask;
    /**
     * Null until collection finishes or saved state is restored. Its presence decides whether onResume
     * collects again and whether the save and share menu is offered.
     */
    private DiagnosticsBundle diagnostics;

    public static DiagnosticsFragment newInstance() {
        return new DiagnosticsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement Callbacks; otherwise attaching fails with a RuntimeException
        // naming the host class.
        if (!(context instanceof Callbacks)) {
            throw new RuntimeException(context.getClass() + " must implement " + Callbacks.class);
        }
        QuickSetupApplication.getAppComponent().inject(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the zip name and the result JSON are saved, so both must be present to rebuild the
        // bundle. If either is missing, diagnostics stays null and onResume may collect again.
        if(savedInstanceState != null){
            String file = savedInstanceState.getString("zip_file_name");
            String jsonDiagnosticsResult = savedInstanceState.getString("diagnostics_result_json");
            if(file != null && jsonDiagnosticsResult != null){
                // Must stay in step with the keys and Gson encoding written in onSaveInstanceState().
                DiagnosticsResult result = gson.fromJson(jsonDiagnosticsResult, DiagnosticsResult.class);
                diagnostics = new DiagnosticsBundle(file, result);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu, so no save or share
        // items would appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing is written while diagnostics is null, so a recreated fragment restores nothing
        // and onResume decides again whether to collect.
        if(diagnostics != null) {
            outState.putString("zip_file_name", diagnostics.getName());
            outState.putString("diagnostics_result_json", gson.toJson(diagnostics.getResult()));
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflateBinding(inflater,R.layout.diagnostics_fragment, container);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener can be null, in which case title and ready callbacks are skipped but the
        // rest of onResume still runs.
        if(listener != null) {
            listener.setTitle(getString(R.string.settings_diagnostics_result));
            listener.onReady();
        }

        // Three outcomes: show what is already known, collect when a device is connected, or leave
        // the screen by popping the back stack when there is nothing to show and no device.
        if(diagnostics != null){
            showDiagnostics(diagnostics);
        } else if(getActivity() != null && deviceManager.isConnected()) {
            //Collect diagnostics
            binding.viewFlipper.setDisplayedChild(0);
            // SERIAL_EXECUTOR queues this behind any other AsyncTask in the process. The field is
            // cleared again by showDiagnostics or onDestroy.
            loadTask = new LoadDiagnosticsTask(this);
            loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        } else if(getActivity() != null){
            getActivity().getSupportFragmentManager().popBackStack();
        }

    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the background thread, and a cancelled AsyncTask does not
        // call onPostExecute, so showDiagnostics is not called on a destroyed fragment.
        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is rebuilt from empty each time; invalidateOptionsMenu in showDiagnostics
        // triggers this again once diagnostics is set, which adds the save and share items.
        menu.clear();
        if(diagnostics != null) {
            inflater.inflate(R.menu.diagnostics_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean isExternalStorageMounted() {
        // Returns true only for the MEDIA_MOUNTED state; read-only or absent storage returns
        // false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Three paths: already granted saves at once; a needed rationale shows a dialog whose OK
     * button requests the permission; otherwise the permission is requested directly. Requests use
     * code 1001 and are answered in onRequestPermissionsResult.
     */
    private void checkStoragePermissionAndSave() {
        if (getActivity() != null) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.please_give_access_to_storage);
                    builder.setPositiveButton(getString(R.string.dialog_ok), (dialog, which) -> {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
                    });
                    builder.show();
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1001);
                }
            } else {
                saveDiagnostics();
            }
        }
    }

    private void shareDiagnostics(){
        if(diagnostics != null && diagnostics.getName() != null) {
            // The zip is read from the same cache subfolder that LoadDiagnosticsTask passes to the
            // collector; if the file is not there, sharing silently does nothing.
            File diagnosticsDir = new File(getActivity().getCacheDir(), "diagnostics");
            File diagnosticsFile = new File(diagnosticsDir, diagnostics.getName());
            if(diagnosticsFile.exists()) {
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    // The read-URI-permission flag set below lets the receiving app open this
                    // content URI without storage access of its own.
                    i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getActivity(), QuickSetupApplication.getFileProviderAuthority(), diagnosticsFile));
                    i.setType("application/zip");
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(i);
                } catch(Exception exc) {
                    Toast.makeText(getActivity(), R.string.failed_to_share_diagnostics, Toast.LENGTH_SHORT).show();
                    exc.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both handled items still fall through to the superclass, whose result is returned.
        switch(item.getItemId()){
            case R.id.save:
                checkStoragePermissionAndSave();
                break;
            case R.id.share:
                shareDiagnostics();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void saveDiagnostics() {
        // Saving is skipped silently when storage is not mounted, no bundle is held, or the cached
        // zip no longer exists.
        if(isExternalStorageMounted() && diagnostics != null && diagnostics.getName() != null) {
            File diagnosticsDir = new File(getActivity().getCacheDir(), "diagnostics");
            File cachedDiagnostics = new File(diagnosticsDir, diagnostics.getName());
            if(cachedDiagnostics.exists()) {
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The copy keeps the zip's cached name, so saving twice writes to the same file in
                // Downloads and the second write replaces the first.
                File downloadedDiagnostics = new File(downloadsDir, diagnostics.getName());
                try {
                    copyFile(cachedDiagnostics, downloadedDiagnostics);
                    Toast.makeText(getActivity(), R.string.diagnostics_saved, Toast.LENGTH_LONG).show();
                } catch(IOException exc) {
                    Toast.makeText(getActivity(), R.string.failed_to_save_diagnostics, Toast.LENGTH_SHORT).show();
                    Log.e(DiagnosticsDetailsFragment.class.getSimpleName(), "Failed to save diagnostics", exc);
                }
            }
        }
    }

    /**
     * Called both when collection completes and when saved state is restored. loadTask is cleared
     * first, even for an incomplete bundle, so onDestroy() has nothing left to cancel. A bundle without a
     * result or name leaves the current page showing.
     */
    public void showDiagnostics(DiagnosticsBundle bundle) {
        loadTask = null;
        // A bundle missing its result or name is ignored, so diagnostics is only ever set to a
        // complete bundle.
        if(bundle != null && bundle.getResult() != null && bundle.getName() != null) {
            diagnostics = bundle;

            //Display results
            String resultsJson = gson.toJson(bundle.getResult());
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.flFragmentContainer, DiagnosticsDetailsFragment.newInstance(resultsJson), DiagnosticsDetailsFragment.TAG);
            // Allowing state loss avoids the IllegalStateException a plain commit throws when the
            // task finishes after the fragment's state has been saved.
            fragmentTransaction.commitAllowingStateLoss();

            binding.viewFlipper.setDisplayedChild(1);

            if(getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 1001 matches the request code used in checkStoragePermissionAndSave; an empty
        // grantResults array, as when the request is interrupted, is treated as a denial.
        if (requestCode == 1001) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveDiagnostics();
            } else {
                Toast.makeText(getActivity(), R.string.unable_to_save_diagnostics_without_access, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Static and holding only a WeakReference, so the running task does not keep a destroyed
     * fragment alive.
     */
    private static class LoadDiagnosticsTask  extends AsyncTask<String, Void, DiagnosticsBundle> {
        private WeakReference<DiagnosticsFragment> fragmentRef;

        public LoadDiagnosticsTask(DiagnosticsFragment fragment){
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected DiagnosticsBundle doInBackground(String... strings) {
            //Get Host
            DiagnosticsFragment fragment = fragmentRef.get();
            // If the fragment has been collected or detached there is no cache directory to use,
            // so nothing is collected.
            if(fragment == null || fragment.getActivity() == null) {
                return null;
            }

            //Get Diagnostics
            try {
                File directory = new File(fragment.getActivity().getCacheDir(), "diagnostics");
                // Runs on the background thread; the collector writes into the cache's diagnostics
                // folder, where save and share later look for the zip by the bundle's name.
                return fragment.diagnosticsSource.collect(directory);
            } catch(Exception exc){
                // Any failure is logged and yields null, so onPostExecute does nothing and the
                // collecting page stays visible.
                Log.e(DeviceSettingsFragment.class.getSimpleName(), "Failed to get diagnostics due to Exception", exc);
            }


            return null;

        }

        @Override
        protected void onPostExecute(DiagnosticsBundle bundle) {
            DiagnosticsFragment fragment = fragmentRef.get();
            // A null bundle from a failure or a missing fragment is dropped here.
            if(fragment != null && bundle != null) {
                fragment.showDiagnostics(bundle);
            }
        }
    }

    /**
     * Copies the whole source by channel transfer from offset 0 to its size; try-with-resources
     * closes all four streams and channels even when the copy throws.
     */
    void copyFile(File source, File destination) throws IOException {
        try (FileInputStream inStream = new FileInputStream(source);
             FileOutputStream outStream = new FileOutputStream(destination);
             FileChannel inChannel = inStream.getChannel();
             FileChannel outChannel = outStream.getChannel()) {
            inChannel.transferTo(0, inChannel.size(),
                    outChannel);
        }
    }


}
