package com.zallezo.suishenhao.gateway;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zallezo.suishenhao.gateway.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "0.12.1-rc.1-debug";
  public static final String API_BASE_URL = "https://gateway-host.example/api";
  public static final String LINE_NUMBER_MASK = "******0000";
  public static final boolean REAL_SMS_ENABLED = true;
  public static final boolean SIMULATION_MODE = false;
}
