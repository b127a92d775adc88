/*
 * Replacement for PRDownloader's request builder.
 */
package com.downloader;

/**
 * Lacks PRDownloader's setters, such as setOnProgressListener.
 */
public class DownloadRequestBuilder {
    private final DownloadRequest request;

    DownloadRequestBuilder(DownloadRequest request) {
        this.request = request;
    }

    public DownloadRequest build() {
        return request;
    }
}
