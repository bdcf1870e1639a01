/*
 * Holds this build's fixed version name and code, plus the endpoints for the version manifest and
 * the download log; VERSION also goes into the User-Agent that Api sends.
 */
package com.calsavex.app.core;

/** 版本信息：版本检测/上报/下载埋点 */
public final class AppInfo {

    /** 当前版本 */
    public static final String VERSION = "3.1.1";
    public static final int VERSION_CODE = 32;

    /** 版本清单接口 */
    public static final String MANIFEST_URL =
            System.getProperty("calsavex.host", "https://ai.example") + "/api/v1/gov/client-version/manifest?platform=android";
    /** 下载埋点接口 */
    public static final String DOWNLOAD_LOG_URL =
            System.getProperty("calsavex.host", "https://ai.example") + "/api/v1/gov/client-version/download-log";

    private AppInfo() {}
}
