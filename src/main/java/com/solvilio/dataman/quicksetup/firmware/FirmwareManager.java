/*
 * Looks up a device's firmware catalogue on a file server, checks it for updates, lists its
 * releases and downloads images, reporting state through local broadcasts and callbacks. setDevice
 * clears all state and runs a support lookup against the base index.json; the matching entry there
 * supplies deviceId. A supported device then triggers an update check. updateFirmwareList and
 * checkForUpdates both need deviceId and read deviceId/index.json. The time of the last successful
 * list fetch is stored in SharedPreferences under deviceId and sent as If-Modified-Since, so an
 * update counts only if the index changed since then. Network work runs as tasks on an
 * AsyncExecutor, and each task is kept in a field so it can be cancelled.
 */
package com.solvilio.dataman.quicksetup.firmware;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.solvilio.dataman.quicksetup.firmware.error.FirmwareListException;
import com.solvilio.dataman.quicksetup.model.firmwareupdate.model.Firmware;
import com.solvilio.dataman.quicksetup.util.AsyncExecutor;
import com.solvilio.dataman.quicksetup.util.CancellableCallable;
import com.solvilio.dataman.quicksetup.util.CancellableTask;
import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FirmwareManager takes care of everything related to firmwares discovery, download
 * and update checks.
 *
 * FirmwareManager also dispatch broadcasts to notify when firmwares are discovered or
 * when an update is available.
 *
 * Broadcast actions:
 * {@code com.solvilio.quicksetup.ACTION_FIRMWARE_DEVICE_SUPPORTED}
 * {@code com.solvilio.quicksetup.ACTION_FIRMWARE_DEVICE_NOT_SUPPORTED}
 * {@code com.solvilio.quicksetup.ACTION_FIRMWARE_UPDATE_AVAILABLE}
 * {@code com.solvilio.quicksetup.ACTION_FIRMWARE_GENERAL_DOWNLOAD_ERROR}
 *
 */
public class FirmwareManager {
    // The system property "quicksetup.firmware.url" points the app at another firmware server.
    private static final String URL_FIRMWARE_BASE = System.getProperty("quicksetup.firmware.url", "https://files.example/device-images");
    /**
     * deviceId is set to this sentinel when the base index has no entry for the device type; it
     * never names a real catalogue.
     */
    private static final String DEVICE_NOT_SUPPORTED = "device_not_supported";

    private OkHttpClient httpClient;
    private PowerManager powerManager;
    private LocalBroadcastManager broadcastManager;
    private SharedPreferences preferences;
    private Gson gson;
    private AsyncExecutor taskRunner;

    /**
     * Server id taken from the base index, or the sentinel. It is null until the support lookup
     * returns and again after reset.
     */
    private String deviceId;
    /**
     * Last list parsed by updateFirmwareList; null until the first successful fetch.
     */
    private List<Firmware> firmwares;
    /**
     * Set by a positive update check; cleared by reset and saveLastCheck.
     */
    private boolean updateAvailable;

    /**
     * Latest task of each kind. reset cancels these, and downloadTask also drives isDownloading
     * and cancelDownload.
     */
    private DeviceSupportTask deviceSupportTask;
    private UpdateCheckTask updateCheckTask;
    private FirmwareListTask firmwareListTask;
    private FirmwareDownloadTask downloadTask;

    public FirmwareManager(OkHttpClient httpClient, PowerManager powerManager,
                           LocalBroadcastManager broadcastManager,
                           SharedPreferences preferences, Gson gson) {
        this.httpClient = httpClient;
        this.powerManager = powerManager;
        this.broadcastManager = broadcastManager;
        this.preferences = preferences;
        this.gson = gson;

        taskRunner = new AsyncExecutor();
    }

    private String buildFirmwareUrl() {
        return URL_FIRMWARE_BASE + "/" + deviceId;
    }

    /**
     * 0 is the preference default and means no fetch was recorded for this device. That yields
     * null, which makes the update check unconditional.
     */
    private Date getLastCheck() {
        long lastCheck = preferences.getLong(deviceId, 0);
        return (lastCheck != 0) ? new Date(lastCheck) : null;
    }

    /**
     * Calls cancel() on every task left from the previous device and clears its results, so
     * nothing from that device carries over.
     */
    private void reset() {
        if (updateCheckTask != null) {
            updateCheckTask.cancel();
            updateCheckTask = null;
        }

        if (firmwareListTask != null) {
            firmwareListTask.cancel();
            firmwareListTask = null;
        }

        if (deviceSupportTask != null) {
            deviceSupportTask.cancel();
            deviceSupportTask = null;
        }

        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }

        updateAvailable = false;
        deviceId = null;
        firmwares = null;
    }

    /**
     * Only the sentinel counts as unsupported, so this also returns true while deviceId is still
     * null.
     */
    public boolean isDeviceSupported() {
        return !DEVICE_NOT_SUPPORTED.equals(deviceId);
    }

    public boolean isDownloading() {
        return (downloadTask != null && !downloadTask.isCancelled());
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    /**
     * deviceId stays null until the asynchronous lookup returns, so updateFirmwareList called
     * straight after this throws.
     */
    public void setDevice(final String deviceType) {
        reset();

        checkDeviceSupport(deviceType);
    }

    private void checkDeviceSupport(final String deviceType) {
        // Looks up the base index, not a per-device one. The given device type is matched against "name",
        // and the entry's "id" becomes deviceId.
        deviceSupportTask = new DeviceSupportTask(httpClient, URL_FIRMWARE_BASE, deviceType);
        taskRunner.runCallable(deviceSupportTask, new AsyncExecutor.SimpleCallback<String>() {
            @Override
            public void onResult(String result) {
                // A null result leaves deviceId unset and sends no broadcast.
                if(result != null){
                    deviceId = result;
                    if (!DEVICE_NOT_SUPPORTED.equals(result)) {
                        // deviceId is assigned first because checkForUpdates throws without it.
                        checkForUpdates();
                        broadcastManager.sendBroadcast(new Intent("com.solvilio.quicksetup.ACTION_FIRMWARE_DEVICE_SUPPORTED"));
                    } else {
                        broadcastManager.sendBroadcast(new Intent("com.solvilio.quicksetup.ACTION_FIRMWARE_DEVICE_NOT_SUPPORTED"));
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                // The exception is passed as a serializable extra under "error".
                Intent intent = new Intent("com.solvilio.quicksetup.ACTION_FIRMWARE_GENERAL_DOWNLOAD_ERROR");
                intent.putExtra("error", error);
                broadcastManager.sendBroadcast(intent);
            }
        });
    }

    /**
     * Rewrites the description in place so each newline becomes <br/>; for example "Fix A\nFix B"
     * becomes "Fix A<br/>Fix B".
     */
    private void formatReleaseNotes(Firmware firmware) {
        if (firmware.getDescription() != null &&
                firmware.getDescription().contains("\n")) {
            // Convert line breaks to HTML breaks
            firmware.setDescription(firmware.getDescription().replace("\n", "<br/>"));
        }
    }


    /**
     * Returns null when no list has been fetched yet, but an empty list when nothing matches. type
     * must not be null; it is compared with each firmware's channel.
     */
    public List<Firmware> getFirmwaresOfType(String type) {
        ArrayList<Firmware> result = new ArrayList<>();
        if (this.firmwares == null) {
            return null;
        }
        for (Firmware f : this.firmwares){
            if (type.equals(f.getChannel())) {
                result.add(f);
            }
        }
        return result;
    }

    /**
     * Returns the first match or null. The list must already have been loaded by
     * updateFirmwareList.
     */
    public Firmware getFirmwareById(int id) {
        for (Firmware f : this.firmwares) {
            if (f.getId() == id) {
                return f;
            }
        }
        return null;
    }

    public void checkForUpdates() {
        if(deviceId == null) {
            throw new IllegalArgumentException("Device is not set. Call setDevice() before " +
                    "calling updateFirmwares().");
        }

        // The URL is base/deviceId, and the stored last-fetch time becomes the If-Modified-Since
        // date.
        updateCheckTask = new UpdateCheckTask(httpClient, buildFirmwareUrl(), getLastCheck());
        taskRunner.runCallable(updateCheckTask, new AsyncExecutor.SimpleCallback<Boolean>() {
            @Override
            public void onResult(Boolean updateAvailable) {
                // A false result or a failure leaves an earlier true in place; only saveLastCheck
                // or reset clear the flag.
                if (updateAvailable != null && updateAvailable) {
                    FirmwareManager.this.updateAvailable = true;
                    broadcastManager.sendBroadcast(new Intent("com.solvilio.quicksetup.ACTION_FIRMWARE_UPDATE_AVAILABLE"));
                }
            }

            @Override
            public void onError(Exception error) {
                Log.w(getClass().getSimpleName(), "Check for firmware updates has failed", error);
            }
        });
    }

    /**
     * For an unsupported device it returns without calling the callback.
     */
    public void updateFirmwareList(FirmwareListCallback callback) {
        if (deviceId == null) {
            throw new IllegalArgumentException("Device is not set. Call setDevice() before " +
                    "calling updateFirmwareList().");
        }

        if (!isDeviceSupported()) {
            return;
        }

        firmwareListTask = new FirmwareListTask(httpClient, buildFirmwareUrl());
        taskRunner.runCallable(firmwareListTask, new AsyncExecutor.SimpleCallback<String>() {
            @Override
            public void onResult(String result) {
                // Gson needs the TypeToken to know the element type of the generic list. A null or
                // empty body parses to null and is reported as FirmwareListException.
                Type listType = new com.google.gson.reflect.TypeToken<List<Firmware>>() {}.getType();
                List<Firmware> list = gson.fromJson(result, listType);
                if (list != null) {
                    for (Firmware f : list) {
                        formatReleaseNotes(f);
                    }
                    // Recording the current time and clearing updateAvailable means the next
                    // update check asks only for changes made after this fetch.
                    saveLastCheck(new Date());
                    FirmwareManager.this.firmwares = list;
                    if (callback != null) {
                        // Success is reported as onFinished(null).
                        callback.onFinished(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFinished(new FirmwareListException());
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                // Network failures and error statuses are logged and reported to the callback.
                Log.e(getClass().getSimpleName(), "", error);
                if (callback != null) {
                    callback.onFinished(error);
                }
            }
        });
    }

    /**
     * Builds the URL from the base plus the firmware's relative file path, not the per-device
     * path, so deviceId is not needed. The new task replaces the one that isDownloading and
     * cancelDownload look at.
     */
    public void downloadFirmware(Firmware firmware, AsyncExecutor.Callback<Integer, byte[]> callback) {
        String url = URL_FIRMWARE_BASE + "/" + firmware.getFileUrl();
        downloadTask = new FirmwareDownloadTask(httpClient, powerManager, url);
        taskRunner.runTask(downloadTask, callback);
    }

    public void cancelDownload() {
        if (downloadTask != null) {
            downloadTask.cancel();
            downloadTask = null;
        }
    }

    /**
     * Stored under deviceId as epoch milliseconds; apply() writes asynchronously.
     */
    public void saveLastCheck(Date lastCheck) {
        preferences.edit().putLong(deviceId, lastCheck.getTime()).apply();
        updateAvailable = false;
    }

    public interface FirmwareListCallback {
        void onFinished(Throwable error);
    }

    /**
     * Returns the body of the per-device index.json as text for updateFirmwareList to parse.
     */
    private static class FirmwareListTask extends CancellableCallable<String> {
        private final OkHttpClient client;
        private final String url;

        public FirmwareListTask(OkHttpClient client, String url) {
            this.client = client;
            this.url = url;
        }

        @Override
        public String call() throws Exception {
            try {
                Request.Builder builder = new Request.Builder();
                builder.url(url + "/index.json");
                Request request = builder.build();
                try (Response response = client.newCall(request).execute()){
                    // An error status is a failure, not a list: its body is the server's error page.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    // Decodes the body with the platform default charset.
                    return new String(response.body().bytes());
                }
            } catch (Exception e) {
                // Logged at debug level here, then rethrown unchanged.
                Log.d(FirmwareListTask.class.getSimpleName(), "Error downloading firmware list", e);
                throw e;
            }
        }
    }

    /**
     * Asks whether the per-device index.json has changed since lastCheck.
     */
    private static class UpdateCheckTask extends CancellableCallable<Boolean> {
        private final OkHttpClient client;
        private final String url;
        private final Date lastCheck;

        public UpdateCheckTask(OkHttpClient client, String url, Date lastCheck) {
            this.client = client;
            this.url = url;
            this.lastCheck = lastCheck;
        }

        @Override
        public Boolean call() throws IOException {
            Request.Builder builder = new Request.Builder();
            builder.url(url + "/index.json");
            builder.get();

            if (lastCheck != null) {
                // HTTP dates need English names and GMT, hence Locale.US and the fixed zone; for
                // example, 0 ms formats as "Thu, 01 Jan 1970 00:00:00 GMT".
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",
                        Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));

                builder.header("If-Modified-Since", format.format(lastCheck));
            }
            Request request = builder.build();
            try (Response response = client.newCall(request).execute()){
                // Only 200 counts as an update. 304 Not Modified or any error status gives false,
                // while with no lastCheck any successful fetch gives true.
                return response.code() == 200;
            }
        }
    }

    /**
     * Resolves a device type name to its server id using the base index.json, which is an array of
     * objects with "name" and "id".
     */
    private static class DeviceSupportTask extends CancellableCallable<String> {
        private final OkHttpClient client;
        private final String baseUrl;
        private final String deviceType;

        public DeviceSupportTask(OkHttpClient client, String url, String deviceType) {
            this.client = client;
            this.baseUrl = url;
            this.deviceType = deviceType;
        }

        @Override
        public String call() throws Exception {
            try {
                Request.Builder builder = new Request.Builder();
                builder.url(baseUrl + "/index.json");
                Request request = builder.build();
                // The status code is not checked. A body that is not a JSON array makes the
                // JSONArray constructor throw JSONException, which propagates out of call().
                try (Response response = client.newCall(request).execute()) {
                    byte[] data = response.body().bytes();
                    JSONArray jArray = new JSONArray(new String(data));
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject object = jArray.getJSONObject(i);
                        // The first entry whose name equals the type wins; an entry without
                        // "name", or a matching one without "id", throws JSONException.
                        if (deviceType.equals(object.getString("name"))) {
                            return object.getString("id");
                        }
                    }
                }
            } catch (IllegalStateException e) {
                // Only IllegalStateException gets a stack trace before being rethrown; other
                // exceptions propagate without one.
                e.printStackTrace();
                throw e;
            }
            // Reached when no entry matches, including when the array is empty.
            return DEVICE_NOT_SUPPORTED;
        }
    }

    /**
     * Downloads an image into memory, reporting percent progress and holding a partial wake lock
     * so the CPU keeps running while the screen is off.
     */
    private static class FirmwareDownloadTask extends CancellableTask<Integer, byte[]> {
        private final String tag = FirmwareDownloadTask.class.getCanonicalName();

        private final OkHttpClient client;
        private final String url;
        private PowerManager powerManager;
        private PowerManager.WakeLock wakeLock;
        private long totalKb;

        public FirmwareDownloadTask(OkHttpClient client, PowerManager powerManager, String url) {
            this.client = client;
            this.powerManager = powerManager;
            this.url = url;
        }

        @Override
        public byte[] run(ProgressListener<Integer> progressListener) throws IOException {
            Request.Builder builder = new Request.Builder();
            builder.url(url);
            Request request = builder.build();

            try (Response response = client.newCall(request).execute()) {
                // An error status is a failed download, not a firmware image.
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                // The lock is taken only after a successful status, and the 20-minute timeout caps
                // how long it can be held.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
                wakeLock.acquire(20 * 60 * 1000L /*20 minutes*/);
                return response.body() != null ? readStream(response.body(), progressListener) : null;
            } finally {
                // The request may fail before the wake lock is created
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }
        }

        private byte[] readStream(ResponseBody body, ProgressListener<Integer> progressListener) throws IOException {
            // Both streams close when reading ends, whether normally or by exception.
            try (InputStream inputStream = body.byteStream();
                 ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {

                byte[] data = new byte[2048];
                int count;

                // Integer division: a 1000-byte body gives 0, as does an unknown length of -1, so
                // files under 1 KB report 0 progress throughout.
                totalKb = body.contentLength() / 1024;

                // Cancellation is checked after each read, so a cancelled download returns the
                // bytes collected so far instead of throwing.
                while ((count = inputStream.read(data)) > 0) {
                    if (isCancelled()) {
                        break;
                    }
                    outputStream.write(data, 0, count);

                    float currentKb = (float) outputStream.size() / 1024f;
                    // For example, 1,500,000 bytes read against 2929 gives 1464.8 / 2929 × 100 ≈
                    // 50. An unknown length (-1, a chunked answer) leaves the progress at 0.
                    progressListener.onProgress(totalKb > 0 ? Math.round((currentKb / totalKb) * 100) : 0);
                }
                return outputStream.toByteArray();
            }
        }
    }
}
