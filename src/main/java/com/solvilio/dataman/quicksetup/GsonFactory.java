package com.solvilio.dataman.quicksetup;

import com.google.gson.Gson;

import d.a.b_2;
import d.a.c_2;

public final class GsonFactory implements b_2<Gson> {

  @Override
  public Gson a() {
    return provideGson();
  }

  public static GsonFactory getInstance() {
    return GsonFactoryHolder.INSTANCE;
  }
  /**
   * Each call builds a fresh Gson through AppModule; only the factory object itself is shared.
   */
  public static Gson provideGson() {
    Gson gson = AppModule.provideGson();
    c_2.b(gson);
    return gson;
  }

  private static final class GsonFactoryHolder {
    private static final GsonFactory INSTANCE = new GsonFactory();
  }
}
