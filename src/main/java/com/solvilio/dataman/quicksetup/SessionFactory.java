package com.solvilio.dataman.quicksetup;

import android.content.Context;

import b.m.a.a_2;

import d.a.b_2;
import d.a.c_2;

public final class SessionFactory implements b_2<a_2> {
  private final f.a.a_2<Context> provider;

  public SessionFactory(f.a.a_2<Context> provider) {
    this.provider = provider;
  }

  @Override
  public a_2 a() {
    // The context is taken from the provider at each call, so the session follows whatever that
    // provider returns then.
    return provideSession(provider.a());
  }

  public static SessionFactory create(f.a.a_2<Context> provider) {
    return new SessionFactory(provider);
  }

  public static a_2 provideSession(Context context) {
    a_2 session = AppModule.provideSession(context);
    c_2.b(session);
    return session;
  }
}
