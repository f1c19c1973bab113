package com.solvilio.dataman.quicksetup;

import android.content.Context;
import android.content.SharedPreferences;

import d.a.b_2;
import d.a.c_2;

public final class ProvidePreferencesFactory implements b_2<SharedPreferences> {
  /**
   * Returns exactly the object AppModule.providePreferences produced, after the c_2.b call.
   */
  public static SharedPreferences providePreferences(Context context) {
    SharedPreferences preferences = AppModule.providePreferences(context);
    c_2.b(preferences);
    return preferences;
  }
}
