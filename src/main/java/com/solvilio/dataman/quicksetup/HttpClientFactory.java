/*
 * Single shared Factory for OkHttpClient, created lazily through the nested holder class; get and
 * provideHttpClient both call AppModule.provideHttpClient, so every request yields a new client
 * with default settings, checked against null.
 */
package com.solvilio.dataman.quicksetup;

import okhttp3.OkHttpClient;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HttpClientFactory implements Factory<OkHttpClient> {

  @Override
  public OkHttpClient get() {
    return provideHttpClient();
  }

  public static HttpClientFactory getInstance() {
    return HttpClientFactoryHolder.INSTANCE;
  }
  public static OkHttpClient provideHttpClient() {
    OkHttpClient client = AppModule.provideHttpClient();
    Preconditions.checkNotNullFromProvides(client);
    return client;
  }

  private static final class HttpClientFactoryHolder {
    private static final HttpClientFactory INSTANCE = new HttpClientFactory();
  }
}
