package com.solvilio.dataman.quicksetup;

import javax.inject.Provider;
import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SessionFactory implements Factory<LocalBroadcastManager> {
  private final Provider<Context> provider;

  public SessionFactory(Provider<Context> provider) {
    this.provider = provider;
  }

  @Override
  public LocalBroadcastManager get() {
    // The context is taken from the provider at each call, so the session follows whatever that
    // provider returns then.
    return provideSession(provider.get());
  }

  public static SessionFactory create(Provider<Context> provider) {
    return new SessionFactory(provider);
  }

  public static LocalBroadcastManager provideSession(Context context) {
    LocalBroadcastManager session = AppModule.provideSession(context);
    Preconditions.checkNotNullFromProvides(session);
    return session;
  }
}
