/*
 * Replacement for PRDownloader's settings; downloads are not resumed across runs, so none is kept.
 */
package com.downloader;

public class PRDownloaderConfig {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setDatabaseEnabled(boolean enabled) {
            return this;
        }

        public PRDownloaderConfig build() {
            return new PRDownloaderConfig();
        }
    }
}
