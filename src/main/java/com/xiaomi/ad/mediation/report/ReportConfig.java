/*
 * Compile-time constants for the report package: debugging is off and the build type is release.
 */
package com.xiaomi.ad.mediation.report;

public final class ReportConfig {
    public static final boolean DEBUG = false;

    /*
     * build type: debug / release
     * */
    public static final String BUILD_TYPE = "release";

    public static final String PACKAGE_NAME = "com.xiaomi.ad.mediation.report";


}
