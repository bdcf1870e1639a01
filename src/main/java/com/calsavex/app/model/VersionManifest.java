/*
 * Version check response holding the latest release and the history list for a platform.
 */
package com.calsavex.app.model;

import java.util.List;

/**
 * 版本更新检查响应。
 */
public class VersionManifest {
    public String platform;
    public String checkedAt;
    public VersionInfo latest;
    public List<VersionInfo> history;

    public static class VersionInfo {
        public Long id;
        public String versionNo;
        public String minOs;
        public String downloadUrl;
        public String fileName;
        public Double fileSizeMb;
        /**
         * Boxed, so it may be null.
         */
        public Integer forceUpdate;   // 1 强更；否则普通更新
        public String updateNote;
        public String channel;
        public String sha256;
        public String platform;

        public boolean force() {
            // Only exactly 1 forces the update; null, 0 or any other value counts as a normal
            // update.
            return forceUpdate != null && forceUpdate == 1;
        }
    }
}
