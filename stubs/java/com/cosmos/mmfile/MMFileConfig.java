// Stand-in for the file logger's settings, which can't be had.
package com.cosmos.mmfile;

public class MMFileConfig {
    String cacheDir;
    String appId;
    String deviceId;
    MMLogInfo commonInfo;
    String logDir;
    DefaultMMFileUploader uploader;
    boolean isCrypt;
    boolean isCompress;
    /**
     * Seconds between uploads.
     */
    long logUploadStrategy;
    String filePrefix = "";

    public static class Builder {
        private final MMFileConfig config = new MMFileConfig();

        public Builder cacheDir(String cacheDir) {
            config.cacheDir = cacheDir;
            return this;
        }

        public Builder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder deviceId(String deviceId) {
            config.deviceId = deviceId;
            return this;
        }

        public Builder commonInfo(MMLogInfo commonInfo) {
            config.commonInfo = commonInfo;
            return this;
        }

        public Builder logDir(String logDir) {
            config.logDir = logDir;
            return this;
        }

        public Builder uploader(DefaultMMFileUploader uploader) {
            config.uploader = uploader;
            return this;
        }

        public Builder isCrypt(boolean isCrypt) {
            config.isCrypt = isCrypt;
            return this;
        }

        public Builder isCompress(boolean isCompress) {
            config.isCompress = isCompress;
            return this;
        }

        public Builder logUploadStrategy(long seconds) {
            config.logUploadStrategy = seconds;
            return this;
        }

        public Builder filePrefix(String filePrefix) {
            config.filePrefix = filePrefix;
            return this;
        }

        public MMFileConfig build() {
            return config;
        }
    }
}
