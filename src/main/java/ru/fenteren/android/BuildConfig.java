package ru.fenteren.android;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ru.fenteren.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "website";
  public static final String API_ORIGIN = System.getProperty("smetalist.api", "https://estimates.example");
  public static final boolean ALLOW_CHECKOUT = true;
  public static final boolean ENABLE_WORKSPACE = true;
  public static final boolean WEBSITE_UPDATES = true;
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "0.9.0";
}
