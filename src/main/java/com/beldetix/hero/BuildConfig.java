package com.beldetix.hero;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.alis.hero_uncube";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "uncube";
  public static final int VERSION_CODE = 1330;
  public static final String VERSION_NAME = "1.5.512.10";
}
