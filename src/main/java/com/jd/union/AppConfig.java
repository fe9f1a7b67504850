/*
 * Compile-time build constants for a release build with debug off, an empty flavor, version code
 * 10 and version name 2.0.0.
 */
package com.jd.union;

public final class AppConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.jd.union";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 10;
    public static final String VERSION_NAME = "2.0.0";
}
