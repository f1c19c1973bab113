package com.solvilio.dataman.quicksetup.diagnostics;

import android.content.Context;

import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.google.gson.Gson;

import f.a.a_2;

/**
 * Builds a DiagnosticsCollector from three providers. Each call to a() reads all three providers
 * again and returns a new collector.
 */
public final class DiagnosticsCollectorFactory implements d.a.b_2<DiagnosticsCollector> {
  private final a_2<Context> contextProvider;

  private final a_2<Gson> gsonProvider;

  private final a_2<DeviceSession> connectionManagerProvider;

  public DiagnosticsCollectorFactory(
      a_2<Context> contextProvider,
      a_2<Gson> gsonProvider,
      a_2<DeviceSession> connectionManagerProvider) {
    this.contextProvider = contextProvider;
    this.gsonProvider = gsonProvider;
    this.connectionManagerProvider = connectionManagerProvider;
  }

  @Override
  public DiagnosticsCollector a() {
    return newInstance(
        contextProvider.a(), gsonProvider.a(), connectionManagerProvider.a());
  }

  public static DiagnosticsCollectorFactory create(
      a_2<Context> contextProvider,
      a_2<Gson> gsonProvider,
      a_2<DeviceSession> connectionManagerProvider) {
    return new DiagnosticsCollectorFactory(
        contextProvider, gsonProvider, connectionManagerProvider);
  }

  /**
   * Creates a collector directly from concrete values, without going through the providers.
   */
  public static DiagnosticsCollector newInstance(
      Context contextProvider, Gson gsonProvider, DeviceSession connectionManagerProvider) {
    return new DiagnosticsCollector(contextProvider, gsonProvider, connectionManagerProvider);
  }
}
