/*
 * Replacement for PRDownloader's request: fetches the URL into dirPath/fileName.
 */
package com.downloader;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest {
    private final String url, dirPath, fileName;

    DownloadRequest(String url, String dirPath, String fileName) {
        this.url = url;
        this.dirPath = dirPath;
        this.fileName = fileName;
    }

    /**
     * Returns nothing, while PRDownloader's start returns the download's id.
     */
    public void start(final OnDownloadListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final Error error = fetch();
                main.post(new Runnable() {
                    public void run() {
                        if (error == null) {
                            listener.onDownloadComplete();
                        } else {
                            listener.onError(error);
                        }
                    }
                });
            }
        }).start();
    }

    private Error fetch() {
        File dir = new File(dirPath);
        File temp = new File(dir, fileName + ".temp");
        try {
            dir.mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                if (connection.getResponseCode() / 100 != 2) {
                    return new Error("HTTP " + connection.getResponseCode());
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
            } finally {
                connection.disconnect();
            }
            if (!temp.renameTo(new File(dir, fileName))) {
                return new Error("Cannot rename " + temp);
            }
            return null;
        } catch (IOException e) {
            temp.delete();
            return new Error(e.toString());
        }
    }
}
