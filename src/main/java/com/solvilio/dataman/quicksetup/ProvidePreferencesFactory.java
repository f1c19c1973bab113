package com.solvilio.dataman.quicksetup;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvidePreferencesFactory implements Factory<SharedPreferences> {
  /**
   * Returns exactly the object AppModule.providePreferences produced, after the Preconditions.b call.
   */
  public static SharedPreferences providePreferences(Context context) {
    SharedPreferences preferences = AppModule.providePreferences(context);
    Preconditions.b(preferences);
    return preferences;
  }
}
