/*
 * Fetches one URL over HTTP into dir/fileName on a new thread per call. It reports progress
 * through IDownloadDelegate. The connection uses timeouts from NetUrlConnection. Every
 * IOException, including an HTTP status of 300 or higher, deletes the partial file and reports
 * state 3, and the connection is disconnected either way.
 */
package com.zaltator.protocol.manager;

import com.zaltator.protocol.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a file on a worker thread. States: 0 start, 1 downloading, 2 complete (extras: the
 * file's absolute path), 3 failed. Callbacks come on the worker thread.
 */
public class DownloadManager {

    public interface IDownloadDelegate {
        void onDownloadStateChanged(int state, Object extras);

        void onDownloadProgressChanged(int percent, long currentLength, long totalLength);
    }

    private final IDownloadDelegate mDelegate;

    public static DownloadManager create(IDownloadDelegate delegate) {
        return new DownloadManager(delegate);
    }

    private DownloadManager(IDownloadDelegate delegate) {
        mDelegate = delegate;
    }

    public void downloadFile(final String url, final String dir, final String fileName) {
        // There is no cancel: each call runs to completion or failure on its own thread.
        new Thread(() -> download(url, dir, fileName)).start();
    }

    private void download(String url, String dir, String fileName) {
        mDelegate.onDownloadStateChanged(0, null);
        File file = new File(dir, fileName);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(NetUrlConnection.CONNECTION_TIME_OUT);
            connection.setReadTimeout(NetUrlConnection.SO_TIME_OUT);
            int code = connection.getResponseCode();
            // Any status of 300 or higher goes to the failure path, the same as a network error.
            if (code >= 300) {
                throw new IOException("HTTP " + code);
            }
            // This is -1 when the server sends no length; the check below then skips progress
            // reports, and only states are sent.
            long total = connection.getContentLengthLong();
            // The result is ignored. If the directory cannot be made, the FileOutputStream throws
            // and the download fails as state 3.
            new File(dir).mkdirs();
            mDelegate.onDownloadStateChanged(1, null);
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                long current = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    current += n;
                    if (total > 0) {
                        // The arithmetic is done in long, so large files do not overflow. For
                        // example, 4096 of 10000 bytes gives 40 percent.
                        mDelegate.onDownloadProgressChanged((int) (current * 100 / total), current, total);
                    }
                }
            }
            // Reached only after try-with-resources has closed both streams, so the file is
            // complete on disk.
            mDelegate.onDownloadStateChanged(2, file.getAbsolutePath());
        } catch (IOException e) {
            Logger.e("download %s failed: %s", url, e);
            // Removes any partly written file, so a failed download leaves nothing under fileName.
            file.delete();
            mDelegate.onDownloadStateChanged(3, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
