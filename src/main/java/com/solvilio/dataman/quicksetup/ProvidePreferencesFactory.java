package com.solvilio.dataman.quicksetup;

import android.content.Context;
import android.content.SharedPreferences;

import dagger.internal.Preconditions;

public final class ProvidePreferencesFactory {
  /**
   * Returns exactly the object AppModule.providePreferences produced, after the Preconditions check.
   */
  public static SharedPreferences providePreferences(Context context) {
    SharedPreferences preferences = AppModule.providePreferences(context);
    Preconditions.checkNotNullFromProvides(preferences);
    return preferences;
  }
}
