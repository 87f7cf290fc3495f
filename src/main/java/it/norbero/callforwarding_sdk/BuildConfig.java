package it.norbero.callforwarding_sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "it.norbero.callforwarding_sdk";
  public static final String BUILD_TYPE = "release";
  public static final boolean UCF_DEBUG_LOG = Boolean.parseBoolean("false");
  public static final boolean DISABLE_SSL_CERTIFICATE_CHECKING = Boolean.parseBoolean("false");
  public static final String VERSION_NAME = "1.2.0-03";
  public static final long VERSION_CODE = 1020003L;
}
