/*
 * Single shared Factory for Gson, created on the first getInstance call through the nested holder
 * class; each get still builds a new Gson via AppModule.provideGson and rejects null.
 */
package com.solvilio.dataman.quicksetup;

import com.google.gson.Gson;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class GsonFactory implements Factory<Gson> {

  @Override
  public Gson get() {
    return provideGson();
  }

  public static GsonFactory getInstance() {
    return GsonFactoryHolder.INSTANCE;
  }
  public static Gson provideGson() {
    Gson gson = AppModule.provideGson();
    Preconditions.checkNotNullFromProvides(gson);
    return gson;
  }

  private static final class GsonFactoryHolder {
    private static final GsonFactory INSTANCE = new GsonFactory();
  }
}
