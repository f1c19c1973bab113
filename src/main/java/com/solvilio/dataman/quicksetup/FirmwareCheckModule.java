/*
 * Builds a FirmwareManager from injected parts and backs it with the app-private SharedPreferences
 * file "lastFirmwareCheck"; FirmwareCheckFactory calls this.
 */
package com.solvilio.dataman.quicksetup;

import okhttp3.OkHttpClient;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.os.PowerManager;

import com.solvilio.dataman.quicksetup.firmware.FirmwareManager;
import com.google.gson.Gson;

public class FirmwareCheckModule {
    static FirmwareManager createFirmwareCheck(Context context, OkHttpClient client, PowerManager powerManager, LocalBroadcastManager localBroadcastManager, Gson gson) {
        // The context only opens those preferences and is not itself handed to FirmwareManager.
        return new FirmwareManager(client, powerManager, localBroadcastManager, context.getSharedPreferences("lastFirmwareCheck", Context.MODE_PRIVATE), gson) ;
    }
}
