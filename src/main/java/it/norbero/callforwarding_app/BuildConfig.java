package it.norbero.callforwarding_app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "es.golmar.gtwinconfigurator";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gtwinconfigurator";
  public static final int VERSION_CODE = 1020003;
  public static final String VERSION_NAME = "1.2.0-03";
  // Field from product flavor: gtwinconfigurator
  public static final boolean FLAVORGCALL = false;
  public static final boolean FLAVOR_GTWIN_CONFIGURATOR = true;
  public static final boolean FLAVORCALLME = false;
  public static final boolean FLAVOR_2VOICE_CONFIGURATOR = false;
}
