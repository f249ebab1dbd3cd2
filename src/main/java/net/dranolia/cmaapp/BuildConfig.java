package net.dranolia.cmaapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.relianceco.cma.appoquinimink";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 908040000;
  public static final String VERSION_NAME = "8.4.0";
  public static final String GIT_SHA = "5ea97477";
  public static final String BUILD_TIME = "2019-10-23T16:16Z";
}
