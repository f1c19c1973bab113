package com.solvilio.dataman.quicksetup.history;

import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;

import d.a.b_2;
import f.a.a_2;

/**
 * Factory that creates a HistoryStore from its context, gson parser
 * and local broadcast manager providers.
 */
public final class HistoryStoreFactory implements b_2<HistoryStore> {
  private final a_2<Context> contextProvider;

  private final a_2<Gson> gsonProvider;

  private final a_2<LocalBroadcastManager> broadcastManagerProvider;

  public HistoryStoreFactory(
      a_2<Context> contextProvider,
      a_2<Gson> gsonProvider,
      a_2<LocalBroadcastManager> broadcastManagerProvider) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
    this.broadcastManagerProvider = broadcastManagerProvider;
  }

  @Override
  public HistoryStore a() {
    // Each call builds a new HistoryStore, which reads the history file again.
    return newInstance(contextProvider.a(), gsonProvider.a(), broadcastManagerProvider.a());
  }

  public static HistoryStoreFactory create(
      a_2<Context> contextProvider,
      a_2<Gson> gsonProvider,
      a_2<LocalBroadcastManager> broadcastManagerProvider) {
    return new HistoryStoreFactory(contextProvider, gsonProvider, broadcastManagerProvider);
  }

  /**
   * Static path for callers that already hold all three dependencies.
   */
  public static HistoryStore newInstance(
      Context context, Gson gson, LocalBroadcastManager bManager) {
    return new HistoryStore(context, gson, bManager);
  }
}
