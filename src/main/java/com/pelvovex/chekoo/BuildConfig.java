package com.pelvovex.chekoo;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
