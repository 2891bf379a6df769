package com.welvonix.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.welvonix.app";

  public static final String BUILD_TYPE = "release";

  public static final String VERSION_NAME = "1.0.39";

  public static final int VERSION_CODE = 1039;

  public static final boolean DEBUG = false;
}
