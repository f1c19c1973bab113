/*
 * Exposes the context stored in an AppModule as a Dagger Factory: get delegates to the static
 * provideContext, which throws through Preconditions if the module holds a null context, so that
 * error surfaces on the first request.
 */
package com.solvilio.dataman.quicksetup;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ContextFactory implements Factory<Context> {
  private final AppModule module;

  public ContextFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Context get() {
    return provideContext(module);
  }

  public static ContextFactory create(AppModule module) {
    return new ContextFactory(module);
  }

  public static Context provideContext(AppModule instance) {
    Context context = instance.getContext();
    Preconditions.checkNotNullFromProvides(context);
    return context;
  }
}
