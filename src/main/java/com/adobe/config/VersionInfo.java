package com.adobe.config;

/**
 * Defines the library's versioning.
 */
public final class VersionInfo {

  /**
   * The version name of the library
   */
  private static final String versionName = "android-1.5.7" + ".64-c4b0ad";

  /**
   * The version code of the library
   */
  private static final Integer versionCode = 4;

  /**
   * Returns the version name
   */
  public static String getVersionName() {
    // Both accessors are static and return fixed values, so no instance is needed.
    return versionName;
  }

  /**
   * Returns the version code
   */
  public static Integer getVersionCode() {
    return versionCode;
  }

}
