/*
 * Dagger Factory for DeviceSession that resolves four providers and passes their values to the
 * constructor.
 */
package com.solvilio.dataman.quicksetup.device2;

import android.content.Context;

import com.solvilio.dataman.quicksetup.firmware.FirmwareManager;
import com.solvilio.dataman.quicksetup.history.HistoryStore;
import com.google.gson.Gson;

import dagger.internal.Factory;

import javax.inject.Provider;

public final  class DeviceSessionFactory implements Factory<com.solvilio.dataman.quicksetup.device2.DeviceSession> {
  private final Provider<Context> contextProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<FirmwareManager> firmwareManagerProvider;

  private final Provider<HistoryStore> historyStoreProvider;

  public DeviceSessionFactory(
      Provider<Context> contextProvider,
      Provider<Gson> gsonProvider,
      Provider<FirmwareManager> firmwareManagerProvider,
      Provider<HistoryStore> historyStoreProvider
  ) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
    this.firmwareManagerProvider = firmwareManagerProvider;
    this.historyStoreProvider = historyStoreProvider;
  }

  @Override
  public com.solvilio.dataman.quicksetup.device2.DeviceSession get() {
    // Each call resolves the providers again and builds a new DeviceSession, which registers its
    // own USB receiver and thread pool.
    return newInstance(contextProvider.get(), gsonProvider.get(), firmwareManagerProvider.get(), historyStoreProvider.get());
  }

  public static DeviceSessionFactory create(
      Provider<Context> contextProvider,
      Provider<Gson> gsonProvider,
      Provider<FirmwareManager> firmwareManagerProvider,
      Provider<HistoryStore> historyStoreProvider
  ) {
    // Stores the providers without resolving any of them.
    return new DeviceSessionFactory(contextProvider, gsonProvider, firmwareManagerProvider, historyStoreProvider);
  }

  /**
   * Static entry point that builds a session directly, without using the providers.
   */
  public static  DeviceSession newInstance(Context context, Gson gson, FirmwareManager firmwareManager, HistoryStore historyStore) {
    return new DeviceSession(context, gson, firmwareManager, historyStore);
  }
}
