/*
 * Supplies the objects the app hands to its classes: the context given at construction, a local
 * broadcast manager, a Gson set up for ThreeTen date-time types, the Wi-Fi and power system
 * services, an OkHttpClient and the app's shared preferences. Only getContext reads instance
 * state. The other providers are static and build or look up their object on every call, so a
 * caller that needs one shared instance must keep it.
 */
package com.solvilio.dataman.quicksetup;

import okhttp3.OkHttpClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.solvilio.dataman.quicksetup.device2.PreferencesUtil;
import com.solvilio.dataman.quicksetup.util.LocalDateTimeDeserializer;
import com.solvilio.dataman.quicksetup.util.LocalDateTimeSerializer;
import com.solvilio.dataman.quicksetup.util.ZonedDateTimeDeserializer;
import com.solvilio.dataman.quicksetup.util.ZonedDateTimeSerializer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZonedDateTime;

public class AppModule {

  private final Context context;

  public AppModule(final Context context) {
    this.context = context;
  }

  Context getContext() {
    return context;
  }

  static LocalBroadcastManager provideLocalBroadcastManager(Context context) {
    return LocalBroadcastManager.getInstance(context);
  }

  static Gson provideGson() {
    // Each ThreeTen type gets both a deserializer and a serializer, so reading and writing
    // ZonedDateTime and LocalDateTime go through the project's adapters instead of Gson's
    // reflective default; output JSON is indented.
    return new GsonBuilder()
        .setPrettyPrinting()
        .registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeDeserializer())
        .registerTypeAdapter(ZonedDateTime.class, new ZonedDateTimeSerializer())
        .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeDeserializer())
        .registerTypeAdapter(LocalDateTime.class, new LocalDateTimeSerializer())
        .create();
  }

  static WifiManager provideWifiManager(final Context context) {
    // Looked up through the application context, whereas providePowerManager uses the given
    // context directly.
    return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
  }

  static OkHttpClient provideHttpClient() {
    return new OkHttpClient.Builder().build();
  }

  static SharedPreferences providePreferences(final Context context) {
    return PreferencesUtil.getPreferences(context);
  }

  static PowerManager providePowerManager(final Context context) {
    return (PowerManager) context.getSystemService(Context.POWER_SERVICE);
  }
}
