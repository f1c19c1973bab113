/*
 * Builds HistoryStore instances for dependency injection. get takes a context, a Gson and a
 * LocalBroadcastManager from the three providers and passes them to newInstance. Each get call
 * constructs a new store, and each new store loads the history file again.
 */
package com.solvilio.dataman.quicksetup.history;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Factory that creates a HistoryStore from its context, gson parser
 * and local broadcast manager providers.
 */
public final class HistoryStoreFactory implements Factory<HistoryStore> {
  private final Provider<Context> contextProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<LocalBroadcastManager> broadcastManagerProvider;

  public HistoryStoreFactory(
      Provider<Context> contextProvider,
      Provider<Gson> gsonProvider,
      Provider<LocalBroadcastManager> broadcastManagerProvider) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
    this.broadcastManagerProvider = broadcastManagerProvider;
  }

  @Override
  public HistoryStore get() {
    // The providers are asked on each call rather than at construction, so their values are
    // resolved lazily.
    return newInstance(contextProvider.get(), gsonProvider.get(), broadcastManagerProvider.get());
  }

  public static HistoryStoreFactory create(
      Provider<Context> contextProvider,
      Provider<Gson> gsonProvider,
      Provider<LocalBroadcastManager> broadcastManagerProvider) {
    return new HistoryStoreFactory(contextProvider, gsonProvider, broadcastManagerProvider);
  }

  /**
   * Static entry that bypasses the providers, for callers that already hold all three
   * dependencies.
   */
  public static HistoryStore newInstance(
      Context context, Gson gson, LocalBroadcastManager broadcastManager) {
    return new HistoryStore(context, gson, broadcastManager);
  }
}
