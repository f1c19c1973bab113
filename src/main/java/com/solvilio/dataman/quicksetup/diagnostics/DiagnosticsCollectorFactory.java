/*
 * Supplies DiagnosticsCollector instances for dependency injection. create wraps the three
 * providers. get pulls a Context, Gson and DeviceSession from them and passes them to newInstance,
 * which calls the collector's constructor directly.
 */
package com.solvilio.dataman.quicksetup.diagnostics;

import dagger.internal.Factory;
import android.content.Context;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.google.gson.Gson;

import javax.inject.Provider;

/**
 * Builds a DiagnosticsCollector from three providers. Each call to get() reads all three providers
 * again and returns a new collector.
 */
public final class DiagnosticsCollectorFactory implements Factory<DiagnosticsCollector> {
  private final Provider<Context> contextProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<DeviceSession> connectionManagerProvider;

  public DiagnosticsCollectorFactory(
      Provider<Context> contextProvider,
      Provider<Gson> gsonProvider,
      Provider<DeviceSession> connectionManagerProvider) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
    this.connectionManagerProvider = connectionManagerProvider;
  }

  @Override
  public DiagnosticsCollector get() {
    // Nothing is cached: each call asks every provider again, so repeated calls can see different
    // sessions.
    return newInstance(
        contextProvider.get(), gsonProvider.get(), connectionManagerProvider.get());
  }

  public static DiagnosticsCollectorFactory create(
      Provider<Context> contextProvider,
      Provider<Gson> gsonProvider,
      Provider<DeviceSession> connectionManagerProvider) {
    return new DiagnosticsCollectorFactory(
        contextProvider, gsonProvider, connectionManagerProvider);
  }

  /**
   * Static, so a collector can be built from ready values without creating a factory or any
   * providers.
   */
  public static DiagnosticsCollector newInstance(
      Context context, Gson gson, DeviceSession connectionManager) {
    return new DiagnosticsCollector(context, gson, connectionManager);
  }
}
