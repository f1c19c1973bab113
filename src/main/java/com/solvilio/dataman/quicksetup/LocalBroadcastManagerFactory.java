/*
 * Dagger factory for the LocalBroadcastManager. It holds a Context provider and builds the manager
 * through AppModule on every get(). The static provideLocalBroadcastManager lets callers such as
 * DaggerAppComponent pass a Context directly, with no factory object.
 */
package com.solvilio.dataman.quicksetup;

import javax.inject.Provider;
import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class LocalBroadcastManagerFactory implements Factory<LocalBroadcastManager> {
  private final Provider<Context> provider;

  public LocalBroadcastManagerFactory(Provider<Context> provider) {
    this.provider = provider;
  }

  @Override
  public LocalBroadcastManager get() {
    // The context is taken from the provider at each call, so the manager follows whatever that
    // provider returns then.
    return provideLocalBroadcastManager(provider.get());
  }

  /**
   * The component uses this; the factory adds no caching of its own.
   */
  public static LocalBroadcastManagerFactory create(Provider<Context> provider) {
    return new LocalBroadcastManagerFactory(provider);
  }

  /**
   * checkNotNullFromProvides throws if AppModule returns null, so callers never receive a null
   * manager.
   */
  public static LocalBroadcastManager provideLocalBroadcastManager(Context context) {
    LocalBroadcastManager localBroadcastManager = AppModule.provideLocalBroadcastManager(context);
    Preconditions.checkNotNullFromProvides(localBroadcastManager);
    return localBroadcastManager;
  }
}
