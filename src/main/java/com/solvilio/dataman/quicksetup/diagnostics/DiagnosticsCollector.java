/*
 * Gathers diagnostics from the connected scanner, the phone and the installed companion apps, and
 * writes each fetched log as a file in one collection directory. collect drives the run: it clears
 * the directory, then buildScanner and buildApps send device commands or read a content provider,
 * writing files through saveAttachment and appending each written file to a shared list.
 * buildPhone and buildOperatingSystem read only local system values. The model is serialized with
 * Gson into Diagnostics.json, which joins the same list. writeZipArchive then packs every listed
 * file into an archive named from the device name and timestamp.
 */
package com.solvilio.dataman.quicksetup.diagnostics;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.util.Log;

import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model.AppInfo;
import com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model.Apps;
import com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model.BatteryInfo;
import com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model.DiagnosticsResult;
import com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model.OperatingSystem;
import com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model.Phone;
import com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model.SavedHpt;
import com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model.Scanner;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.device2.FirmwareVersion;
import com.solvilio.dataman.quicksetup.util.DateFormats;
import com.solvilio.dataman.sdk.CommandResult;
import com.solvilio.dataman.sdk.MXConnectPackages;
import com.solvilio.dataman.sdk.error.SdkException;
import com.google.gson.Gson;

import org.threeten.bp.ZonedDateTime;

import lombok.SneakyThrows;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Collects logs and information from the connected scanner, this phone and the installed
 * companion apps, and packs them together with a JSON summary into a single zip archive.
 */
public class DiagnosticsCollector {

    /**
     * Tag used when sendCommand logs command failures; writeBytesFile logs under the class's
     * simple name instead.
     */
    public static final String LOG_TAG = "b";
    /**
     * Source of the live scanner session; every device command goes through its getSession().
     */
    private final DeviceSession connectionManager;
    private final Context context;
    private final Gson gson;


    public DiagnosticsCollector (Context context, Gson gson, DeviceSession connectionManager) {
        super();
        // Keeps the application context, whose lifetime matches the process, rather than the
        // context the caller passed in.
        this.context = context.getApplicationContext();
        this.gson = gson;
        this.connectionManager = connectionManager;
    }

    /**
     * Looks up the installed version name of this app, the companion service, a keyboard app and a
     * browser app, and saves the service's CSV log as an attachment. Each step fails on its own
     * without stopping the others. An app that isn't installed leaves its version null. A failure
     * reading the log leaves its entry null, while a failure writing it records the text "Failed
     * to convert data to file".
     */
    private Apps buildApps(List<File> attachmentFiles, File collectionDir) {
        String quicksetupVersion = null;
        String mxconnectVersion = null;
        String mxconnectLog = null;
        String keyboardVersion = null;
        String browserVersion = null;

        try {
            quicksetupVersion = context.getPackageManager().getPackageInfo(QuickSetupApplication.getAppPackage(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        try {
            mxconnectVersion = context.getPackageManager().getPackageInfo(MXConnectPackages.getServicePackage(context), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        try {
            byte[] mxconnectLogData = readLogCsv();
            mxconnectLog = saveAttachment(new File(collectionDir,"mxConnectLog.csv"),mxconnectLogData, attachmentFiles);
        } catch (Exception ignored) {
        }
        try {
            keyboardVersion = context.getPackageManager().getPackageInfo("com.solvilio.mxkeyboard", 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        try {
            browserVersion = context.getPackageManager().getPackageInfo("com.solvilio.mxbrowser", 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return new Apps(
                new AppInfo(quicksetupVersion),
                new AppInfo(mxconnectVersion, mxconnectLog),
                new AppInfo(keyboardVersion),
                new AppInfo(browserVersion));
    }

    /**
     * Collect up a bunch of logs from a wide variety of sources, and create a single archive file.
     */
    public DiagnosticsBundle collect(File collectionDir) {
        // Only files in this list end up in the archive, so the archive, written into the same
        // directory, is never added to itself.
        List<File> attachmentFiles = new ArrayList<>();

        try {
            // Taken once, before any device traffic, so the JSON summary and the archive name
            // carry the same instant.
            ZonedDateTime timestamp = ZonedDateTime.now();

            // Deletes the directory's direct entries left from an earlier run, or creates the
            // directory and its parents when it is missing.
            if (collectionDir.exists()) {
                File[] children = collectionDir.listFiles();
                if (children != null) {
                    for (File child : children) child.delete();
                }
            } else {
                collectionDir.mkdirs();
            }

            // Each builder appends the files it writes to attachmentFiles; the scanner's device
            // name is reused below for the archive name.
            Scanner scanner = buildScanner(attachmentFiles, collectionDir);
            Phone phone = buildPhone();
            OperatingSystem operatingSystem = buildOperatingSystem();
            Apps apps = buildApps(attachmentFiles, collectionDir);

            DiagnosticsResult result = new DiagnosticsResult(
                    timestamp,
                    scanner,
                    phone,
                    operatingSystem,
                    apps);

            // Create a JSON file for the diagnostics
            File jsonFile = new File(collectionDir, "Diagnostics.json");
            // The summary refers to attachments by the names saveAttachment returned, which are
            // the same bare names used as zip entries, so JSON and archive match.
            writeTextFile(gson.toJson(result), jsonFile);
            attachmentFiles.add(jsonFile);

            String deviceName = "device";
            // queryCommandText returns the literal string "null" when the command fails, so both
            // that text and a real null fall back to "device".
            if (scanner.getDeviceName() != null && !scanner.getDeviceName().equals("null")) {
                deviceName = scanner.getDeviceName();
            }

            // The name has no directory part: the archive is written into collectionDir, and the
            // returned bundle carries only this name.
            String filename = deviceName + "-" + timestamp.format(DateFormats.getCompactFormat()) + ".zip";
            zipFiles(attachmentFiles, collectionDir, filename);

            return new DiagnosticsBundle(filename, result);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Uses only static build properties and the JVM's os.version property, which holds the kernel
     * version on Android; getRadioVersion can be null when no baseband version is reported.
     */
    private OperatingSystem buildOperatingSystem() {
        String systemName = "Android";
        String systemVersion = Build.VERSION.RELEASE;
        String baseband = Build.getRadioVersion();
        String kernelVersion = System.getProperty("os.version");
        String androidBuild = Build.FINGERPRINT;

        return new OperatingSystem(systemName, systemVersion, baseband, kernelVersion, androidBuild);
    }

    private Phone buildPhone() {
        // Passing a null receiver for the sticky battery broadcast returns its last Intent without
        // registering anything; the result can be null, which the code below handles.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        String phoneBatteryState = null;
        // A missing intent gives -1, which matches no case and leaves the state null, as does any
        // status value not listed.
        int phoneBatteryStatus = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1) : -1;
        switch (phoneBatteryStatus) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                phoneBatteryState = "Charging";
                break;
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                phoneBatteryState = "Discharging";
                break;
            case BatteryManager.BATTERY_STATUS_FULL:
                phoneBatteryState = "Full";
                break;
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                phoneBatteryState = "Not Charging";
                break;
            case BatteryManager.BATTERY_STATUS_UNKNOWN:
                phoneBatteryState = "Unknown";
                break;
        }

        Integer phoneBatteryLevel = null;
        if (null != batteryStatus) {
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // EXTRA_LEVEL counts out of EXTRA_SCALE, so it is turned into a percentage: level 45
            // of scale 50 gives 0.9 * 100 = 90, and level 2 of 3 gives 66.67, rounded to 67. If
            // either extra is missing, the level stays null.
            if (level != -1 && scale != -1) {
                phoneBatteryLevel = Math.round((float)level / scale * 100);
            }
        }

        return new Phone(
                Build.MANUFACTURER,
                Build.MODEL,
                phoneBatteryLevel,
                phoneBatteryState
        );
    }

    /**
     * Maps each attachment file name to the device command that produces it, fetches each in
     * binary mode and saves it, then queries the plain-text identity fields. The Scanner refers to
     * an attachment by its saved file name. It uses the failed-write text if saving fails, "No
     * external battery" if the external battery query is rejected, and null for any other failure.
     */
    private Scanner buildScanner(List<File> attachmentFiles, File collectionDir) {
        // Gather different logs from the scanner connection.
        Map<String, String> filesToFetchCommands = new HashMap<>();
        filesToFetchCommands.put("deviceLog.txt", "GET DEVICE.LOG");
        filesToFetchCommands.put("heapStats.xml", "GET HEAP.STATS");
        filesToFetchCommands.put("config.cfg", "CONFIG.SEND");
        filesToFetchCommands.put("backup.cdc", "DEVICE.BACKUP");

        filesToFetchCommands.put("internal.xml", "GET BATTERY.INFO 0");
        filesToFetchCommands.put("hpt.trc", "GET HPT.LOG 0");
        filesToFetchCommands.put("savedhpt0.trc", "GET HPT.LOG-SAVED 0");
        filesToFetchCommands.put("savedhpt1.trc", "GET HPT.LOG-SAVED 1");

        filesToFetchCommands.put("external.xml", "GET BATTERY.INFO 1");

        // Queried first because it decides whether the battery management log is requested; if
        // parse throws, deviceFirmware stays null.
        String firmwareVersion = queryCommandText("GET DEVICE.FIRMWARE-VER");
        FirmwareVersion deviceFirmware = null;
        try {
            deviceFirmware = FirmwareVersion.parse(firmwareVersion);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The battery management log is only available from firmware 5.7.9 sr3 on.
        FirmwareVersion.Builder minBatteryLogFirmwareBuilder = new FirmwareVersion.Builder(5);
        minBatteryLogFirmwareBuilder.minor(7);
        minBatteryLogFirmwareBuilder.patch(9);
        minBatteryLogFirmwareBuilder.suffix("sr3");
        FirmwareVersion minBatteryLogFirmware = minBatteryLogFirmwareBuilder.build();
        // Added only when the parsed firmware orders at or above 5.7.9 with suffix sr3 under
        // FirmwareVersion.compareTo. An unknown firmware skips it, so the BatteryInfo management
        // log entry is null.
        if (deviceFirmware != null && deviceFirmware.compareTo(minBatteryLogFirmware) >= 0) {
            filesToFetchCommands.put("batteryManagementLog.txt", "BATTERY-MANAGEMENT.LOG");
        }

        Map<String, String> savedFileNames = new HashMap<>();
        // HashMap iteration order is unspecified, so the order of commands sent and of entries in
        // the archive is not fixed. A failure for one file does not stop the rest.
        for (String fileName : filesToFetchCommands.keySet()) {
            String filePath = null;
            try {
                byte[] fileData = fetchCommandData(filesToFetchCommands.get(fileName));
                filePath = saveAttachment(new File(collectionDir, fileName), fileData, attachmentFiles);
            } catch (SdkException dexc) {
                // Only the external battery query gives a device-side rejection a meaning. Other
                // SdkExceptions, and every other exception, leave the path null.
                if ("external.xml".equals(fileName)) filePath = "No external battery";
            } catch (Exception ignored) {
            }

            // Every requested key gets an entry even on failure; batteryManagementLog.txt is
            // simply absent when not requested, and get returns null for it.
            savedFileNames.put(fileName, filePath);
        }

        // These run after the file fetches. Each one returns the literal "null" on failure rather
        // than throwing.
        String deviceType = queryCommandText("GET DEVICE.TYPE");
        String deviceSerialNumber = queryCommandText("GET DEVICE.SERIAL-NUMBER");
        String deviceLensType = queryCommandText("GET DEVICE.LENS-TYPE");
        String deviceIllumination = queryCommandText("DMPOP /Info/Hardware/Illumination EEPROM");
        String deviceFeatureKeys = queryCommandText("GET DEVICE.FEATURE-KEYS");
        String deviceName = queryCommandText("GET DEVICE.NAME");

        SavedHpt savedHpt = new SavedHpt(
                savedFileNames.get("savedhpt0.trc"),
                savedFileNames.get("savedhpt1.trc")
        );

        BatteryInfo batteryInfo = new BatteryInfo(
                savedFileNames.get("internal.xml"),
                savedFileNames.get("external.xml"),
                savedFileNames.get("batteryManagementLog.txt")
        );

        return new Scanner(
                deviceType,
                deviceSerialNumber,
                deviceLensType,
                savedFileNames.get("config.cfg"),
                savedFileNames.get("backup.cdc"),
                deviceIllumination,
                firmwareVersion,
                deviceFeatureKeys,
                deviceName,
                savedFileNames.get("heapStats.xml"),
                savedFileNames.get("deviceLog.txt"),
                savedFileNames.get("hpt.trc"),
                savedHpt,
                batteryInfo
        );
    }

    /**
     * Declares SdkException so buildScanner can catch it by type, since Java rejects a catch of a
     * checked exception its try block cannot throw. The exception actually arrives through
     * sendCommand's sneaky rethrow.
     */
    private byte[] fetchCommandData(String command) throws SdkException {
        try {
            return queryCommandBytes(command);
        } catch (Exception e) {
            throw e;
        }
    }
    /**
     * Never throws: any failure, including a device error or timeout, becomes the string "null",
     * which callers store as is.
     */
    private String queryCommandText(String command) {
        try {
            return sendCommand(command, false).getText();
        } catch (Exception e) {
            return "null";
        }
    }
    /**
     * Binary mode, returning the raw payload; failures from sendCommand propagate to the caller.
     */
    private byte[] queryCommandBytes(String command) {
        try {
            return sendCommand(command, true).getData();
        } catch (Exception e) {
            throw e;
        }
    }
    @SneakyThrows
    private CommandResult sendCommand(String body, boolean binary) {
        try {
            return connectionManager.getSession().sendCommandSync(
                    body,
                    null,
                    5000,
                    binary
            );
        } catch (SdkException e) {
            Log.e(LOG_TAG, "DataMan Exception, for command " + body, e);
            throw e;
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "Interrupted Exception", e);
            throw e;
        } catch(TimeoutException e) {
            Log.e(LOG_TAG, "Timeout Exception", e);
            throw e;
        } catch(IOException e) {
            Log.e(LOG_TAG, "IO Exception", e);
            throw e;
        }
    }

    /**
     * Reads logs/logs.csv from the companion service's content provider into memory in 1024-byte
     * chunks. A null stream from the resolver becomes an exception, which buildApps swallows,
     * leaving the log entry null.
     */
    @SneakyThrows
    private byte[] readLogCsv() {
        String LOG_CSV = "logs/logs.csv";

        Uri logUri = Uri.parse("content://" + MXConnectPackages.getServicePackage(context) + ".log/" + LOG_CSV);
        ContentResolver cr = context.getContentResolver();
        try (InputStream in = cr.openInputStream(logUri); ByteArrayOutputStream cout = new ByteArrayOutputStream()) {
            if (null != in) {
                byte[] buffer = new byte[1024];
                int len;

                while ((len = in.read(buffer)) != -1) {
                    cout.write(buffer, 0, len);
                }

                return cout.toByteArray();
            } else {
                throw new Exception("Cannot get logs");
            }
        } catch (Exception e) {
            throw e;
        }

    }
    @SneakyThrows
    private void writeTextFile(String data, File logfile) {
        try (FileWriter fstream = new FileWriter(logfile);
             BufferedWriter out = new BufferedWriter(fstream)) {
            out.write(data);
            out.flush();
        } catch (Exception e) {
            throw e;
        }
    }
    /**
     * Returns the file on success and null on any failure, logging a warning instead of throwing,
     * so one bad attachment does not abort the run.
     */
    private File writeBytesFile(File logfile, byte[] data) {
        File attachmentFile;

        try (FileOutputStream fstream = new FileOutputStream(logfile)) {
            fstream.write(data);
            fstream.flush();
            attachmentFile = logfile;
        } catch (Exception e) {
            attachmentFile = null;
            Log.w(DiagnosticsCollector.class.getSimpleName(), "Failed to write file: " + logfile, e);
        }

        return attachmentFile;
    }
    /**
     * Returns the bare file name to record in the summary, and adds the file to the archive list
     * only when the write succeeded. Otherwise the file stays out of the archive and the summary
     * records the failure text.
     */
    private String saveAttachment(File attachmentFile, byte[] attachmentData, List<File> attachmentFiles) {
        String attachmentPath = "Failed to convert data to file";

        File savedFile = writeBytesFile(attachmentFile, attachmentData);
        if (null != savedFile) {
            attachmentPath = savedFile.getName();
            attachmentFiles.add(savedFile);
        }

        return attachmentPath;
    }
    /**
     * Copies one file into a new entry named relPath. The entry is opened before writing and
     * closed afterwards so the next putNextEntry starts fresh; any error propagates and aborts the
     * archive.
     */
    @SneakyThrows
    private void addFileToZip(String relPath, ZipOutputStream zout, File inFile) {
        try (FileInputStream fin = new FileInputStream(inFile);) {
            zout.putNextEntry(new ZipEntry(relPath));
            byte[] buffer = new byte[1024];
            int len;

            while ((len = fin.read(buffer)) > 0) {
                zout.write(buffer, 0, len);
            }

            zout.closeEntry();
        } catch (Exception e) {
            throw e;
        }
    }
    /**
     * Delegates to writeZipArchive with the same values in a different argument order.
     */
    private void zipFiles(List<File> files, File zipPath, String zipFileName) {
        try {
            writeZipArchive(zipFileName, zipPath, files);
        } catch (Exception e) {
            throw e;
        }
    }
    /**
     * Creates or overwrites the archive in parentDirectory and adds each file under its bare name,
     * giving a flat archive. The collector's attachment names are all distinct, so no entry name
     * repeats. Closing the ZipOutputStream writes the archive's central directory.
     */
    @SneakyThrows
    private void writeZipArchive(String fileName, File parentDirectory, List<File> files) {
        File outFile = new File(parentDirectory, fileName);

        try (FileOutputStream fout = new FileOutputStream(outFile);
             ZipOutputStream zout = new ZipOutputStream(fout)) {
            for (File file : files) addFileToZip(file.getName(), zout, file);
        } catch (Exception e) {
            throw e;
        }
    }


}
