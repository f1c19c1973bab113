package com.solvilio.dataman.quicksetup;

import android.content.Context;

import d.a.b_2;
import d.a.c_2;

public final class ContextFactory implements b_2<Context> {
  private final AppModule module;

  public ContextFactory(AppModule module) {
    this.module = module;
  }

  @Override
  public Context a() {
    return provideContext(module);
  }

  public static ContextFactory create(AppModule module) {
    return new ContextFactory(module);
  }

  /**
   * Returns the context the module was built with; every call yields that same instance.
   */
  public static Context provideContext(AppModule instance) {
    Context context = instance.getContext();
    c_2.b(context);
    return context;
  }
}
