package com.solvilio.dataman.quicksetup;

import android.content.Context;
import android.os.PowerManager;

import com.solvilio.dataman.quicksetup.firmware.FirmwareManager;
import com.google.gson.Gson;

import d.a.b_2;
import d.a.c_2;

/**
 * Each call of a() builds a new FirmwareManager from the current provider values. AppComponent2
 * wraps this factory with d.a.a_2.a before using it.
 */
public final class FirmwareCheckFactory implements b_2<FirmwareManager> {
    private final f.a.a_2<Context> contextProvider;
    private final f.a.a_2<g.b0> clientProvider;
    private final f.a.a_2<PowerManager> powerManagerProvider;
    private final f.a.a_2<b.m.a.a_2> localBroadcastManagerProvider;
    private final f.a.a_2<Gson> gsonProvider;

    public FirmwareCheckFactory(f.a.a_2<Context> contextProvider, f.a.a_2<g.b0> clientProvider, f.a.a_2<PowerManager> powerManagerProvider, f.a.a_2<b.m.a.a_2> localBroadcastManagerProvider, f.a.a_2<Gson> gsonProvider) {
        this.contextProvider = contextProvider;
        this.clientProvider = clientProvider;
        this.powerManagerProvider = powerManagerProvider;
        this.localBroadcastManagerProvider = localBroadcastManagerProvider;
        this.gsonProvider = gsonProvider;
    }

    @Override
    public FirmwareManager a() {
        // All five providers are read on every call. The argument order must match
        // provideFirmwareCheck's parameters, since two of them are plain types that a swap could
        // confuse.
        return provideFirmwareCheck(this.contextProvider.a(), this.clientProvider.a(), this.powerManagerProvider.a(), this.localBroadcastManagerProvider.a(), this.gsonProvider.a());
    }

    public static FirmwareCheckFactory create(f.a.a_2<Context> contextProvider, f.a.a_2<g.b0> clientProvider, f.a.a_2<PowerManager> powerManagerProvider, f.a.a_2<b.m.a.a_2> localBroadcastManagerProvider, f.a.a_2<Gson> gsonProvider) {
        return new FirmwareCheckFactory(contextProvider, clientProvider, powerManagerProvider, localBroadcastManagerProvider, gsonProvider);
    }

    /**
     * Static so that callers holding the five values can build one without creating a factory.
     */
    public static FirmwareManager provideFirmwareCheck(Context context, g.b0 client, PowerManager powerManager, b.m.a.a_2 localBroadcastManager, Gson gson) {
        FirmwareManager firmwareManager = FirmwareCheckModule.createFirmwareCheck(context, client, powerManager, localBroadcastManager, gson);
        c_2.b(firmwareManager);
        return firmwareManager;
    }
}
