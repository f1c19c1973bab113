/*
 * Supplies FirmwareManager objects to Dagger. get() reads one value from each of the five stored
 * providers and passes them, in parameter order, to provideFirmwareCheck. That static method hands
 * construction to FirmwareCheckModule.createFirmwareCheck and rejects a null result before
 * returning it. create() only wraps the constructor, and the provider fields are final, so a
 * factory's sources never change after construction.
 */
package com.solvilio.dataman.quicksetup;

import dagger.internal.DoubleCheck;
import javax.inject.Provider;
import okhttp3.OkHttpClient;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.os.PowerManager;

import com.solvilio.dataman.quicksetup.firmware.FirmwareManager;
import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each call of get() builds a new FirmwareManager from the current provider values. DaggerAppComponent
 * wraps this factory with DoubleCheck.provider before using it.
 */
public final class FirmwareCheckFactory implements Factory<FirmwareManager> {
    /**
     * Holds providers rather than values, so nothing is resolved until get() runs.
     */
    private final Provider<Context> contextProvider;
    private final Provider<OkHttpClient> clientProvider;
    private final Provider<PowerManager> powerManagerProvider;
    private final Provider<LocalBroadcastManager> localBroadcastManagerProvider;
    private final Provider<Gson> gsonProvider;

    public FirmwareCheckFactory(Provider<Context> contextProvider, Provider<OkHttpClient> clientProvider, Provider<PowerManager> powerManagerProvider, Provider<LocalBroadcastManager> localBroadcastManagerProvider, Provider<Gson> gsonProvider) {
        this.contextProvider = contextProvider;
        this.clientProvider = clientProvider;
        this.powerManagerProvider = powerManagerProvider;
        this.localBroadcastManagerProvider = localBroadcastManagerProvider;
        this.gsonProvider = gsonProvider;
    }

    @Override
    public FirmwareManager get() {
        // Every call queries all five providers; whether they return shared or fresh instances
        // depends on how each provider was built.
        return provideFirmwareCheck(this.contextProvider.get(), this.clientProvider.get(), this.powerManagerProvider.get(), this.localBroadcastManagerProvider.get(), this.gsonProvider.get());
    }

    public static FirmwareCheckFactory create(Provider<Context> contextProvider, Provider<OkHttpClient> clientProvider, Provider<PowerManager> powerManagerProvider, Provider<LocalBroadcastManager> localBroadcastManagerProvider, Provider<Gson> gsonProvider) {
        return new FirmwareCheckFactory(contextProvider, clientProvider, powerManagerProvider, localBroadcastManagerProvider, gsonProvider);
    }

    /**
     * Static so callers holding plain values can build a FirmwareManager without a factory
     * instance.
     */
    public static FirmwareManager provideFirmwareCheck(Context context, OkHttpClient client, PowerManager powerManager, LocalBroadcastManager localBroadcastManager, Gson gson) {
        FirmwareManager firmwareManager = FirmwareCheckModule.createFirmwareCheck(context, client, powerManager, localBroadcastManager, gson);
        // Throws NullPointerException if the module returned null, so get() never hands out null.
        Preconditions.checkNotNullFromProvides(firmwareManager);
        return firmwareManager;
    }
}
