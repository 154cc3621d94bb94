// Stand-in for the SDK's HttpDownloader: a plain HTTP GET of one URL into one file on a thread of
// its own, reporting progress, errors and completion to its listener. It always fetches the whole
// file (resume is not taken up), and a listener that answers onProgress with non-zero cancels.
package com.xway.app;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {
    public interface Listener {
        void onError(int index, int code, String message);

        int onProgress(int index, long total, long received, long bytesPerSecond);

        void onComplete(int index);
    }

    public static boolean download(final String url, final String file, final int index, final boolean resume,
                                   final Listener listener) {
        final URL link;
        try {
            link = new URL(url);
        } catch (Exception ex) {
            return false;
        }
        new Thread(() -> {
            int code = -1;
            try {
                HttpURLConnection connection = (HttpURLConnection) link.openConnection();
                code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException(connection.getResponseMessage());
                }
                long received = 0;
                long total = connection.getContentLengthLong();
                long start = System.currentTimeMillis();
                try (InputStream is = connection.getInputStream();
                     OutputStream os = new FileOutputStream(file)) {
                    byte[] buf = new byte[65536];
                    for (int read; (read = is.read(buf)) != -1; ) {
                        os.write(buf, 0, read);
                        received += read;
                        long elapsed = Math.max(1, System.currentTimeMillis() - start);
                        if (listener.onProgress(index, total, received, received * 1000 / elapsed) != 0) {
                            throw new IOException("cancelled");
                        }
                    }
                }
            } catch (Exception ex) {
                listener.onError(index, code, String.valueOf(ex.getMessage()));
                return;
            }
            listener.onComplete(index);
        }).start();
        return true;
    }
}
