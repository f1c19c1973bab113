package com.solvilio.dataman.quicksetup;

import android.content.Context;
import android.os.PowerManager;

import com.solvilio.dataman.quicksetup.firmware.FirmwareManager;
import com.google.gson.Gson;

public class FirmwareCheckModule {
    /**
     * Mode 0 is MODE_PRIVATE. Renaming "lastFirmwareCheck" leaves values already stored under the
     * old file behind.
     */
    static FirmwareManager createFirmwareCheck(Context context, g.b0 client, PowerManager powerManager, b.m.a.a_2 localBroadcastManager, Gson gson) {
        return new FirmwareManager(client, powerManager, localBroadcastManager, context.getSharedPreferences("lastFirmwareCheck", 0), gson) ;
    }
}
