package com.solvilio.dataman.quicksetup;

import android.content.Context;
import android.os.PowerManager;

import d.a.b_2;
import d.a.c_2;

import f.a.a_2;

public final class PowerManagerFactory implements b_2<PowerManager> {
  private final a_2<Context> provider;

  public PowerManagerFactory(a_2<Context> provider) {
    this.provider = provider;
  }

  @Override
  public PowerManager a() {
    // The context is fetched from the provider on each call rather than stored, so this factory
    // never holds a context itself.
    return providePowerManager(provider.a());
  }

  public static PowerManagerFactory create(a_2<Context> provider) {
    return new PowerManagerFactory(provider);
  }

  public static PowerManager providePowerManager(Context context) {
    PowerManager manager = AppModule.providePowerManager(context);
    c_2.b(manager);
    return manager;
  }
}
