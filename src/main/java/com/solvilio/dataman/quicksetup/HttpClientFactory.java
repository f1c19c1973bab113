package com.solvilio.dataman.quicksetup;

import d.a.b_2;
import d.a.c_2;

public final class HttpClientFactory implements b_2<g.b0> {

  @Override
  public g.b0 a() {
    return provideHttpClient();
  }

  public static HttpClientFactory getInstance() {
    return HttpClientFactoryHolder.INSTANCE;
  }
  /**
   * Builds a new client on every call; the holder shares the factory, not the client.
   */
  public static g.b0 provideHttpClient() {
    g.b0 client = AppModule.provideHttpClient();
    c_2.b(client);
    return client;
  }

  private static final class HttpClientFactoryHolder {
    private static final HttpClientFactory INSTANCE = new HttpClientFactory();
  }
}
