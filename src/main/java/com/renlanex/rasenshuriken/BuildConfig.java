package com.renlanex.rasenshuriken;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
