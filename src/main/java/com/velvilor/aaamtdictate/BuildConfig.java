package com.velvilor.aaamtdictate;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
