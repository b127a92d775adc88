/*
 * Replacement for the PRDownloader library (not served by the registry): downloads a URL over HTTP
 * on a background thread into a folder, under a temporary name that becomes the file's name only
 * when complete, and tells the listener on the main thread.
 */
package com.downloader;

import android.content.Context;

public class PRDownloader {

    public static void initialize(Context context) {
    }

    public static void initialize(Context context, PRDownloaderConfig config) {
    }

    public static DownloadRequestBuilder download(String url, String dirPath, String fileName) {
        return new DownloadRequestBuilder(new DownloadRequest(url, dirPath, fileName));
    }
}
