/*
 * Supplies a PowerManager for the Context taken from the given Provider, which is queried only
 * inside get, so the context is resolved on each request rather than at construction. The static
 * providePowerManager does the lookup through AppModule and throws if the service came back null.
 */
package com.solvilio.dataman.quicksetup;

import android.content.Context;
import android.os.PowerManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class PowerManagerFactory implements Factory<PowerManager> {
  private final Provider<Context> provider;

  public PowerManagerFactory(Provider<Context> provider) {
    this.provider = provider;
  }

  @Override
  public PowerManager get() {
    return providePowerManager(provider.get());
  }

  public static PowerManagerFactory create(Provider<Context> provider) {
    return new PowerManagerFactory(provider);
  }

  public static PowerManager providePowerManager(Context context) {
    PowerManager manager = AppModule.providePowerManager(context);
    Preconditions.checkNotNullFromProvides(manager);
    return manager;
  }
}
