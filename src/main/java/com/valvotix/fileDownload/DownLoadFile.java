/*
 * Downloads a URL, with the request parameters added as a query string, into folder/fileName on a
 * new thread using HttpURLConnection. Progress reports and the final result are posted to the main
 * looper, so both listeners run on the main thread. The completion call comes after the transfer
 * ends and the connection is closed.
 */
package com.valvotix.fileDownload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownLoadFile {
    private static final String TAG = "DownLoadFile";
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void DownLoadFileFromServer(Context context, String folderPath, String fileName, final RequestParams params,
                                       final String url, final onDownLoadFile onDownLoadFile, final onDownLoadProgress onDownLoadProgress) {
        final File folder = new File(folderPath);
        final File file = new File(folder, fileName);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Stays -1 if no response code was read; otherwise it holds the HTTP status, or -1
                // again when the body failed after a 200.
                int status = -1;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(AsyncHttpClient.getUrlWithQueryString(false, url, params)).openConnection();
                    status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        // The folder is made and the file written only for a 200; any other status
                        // reaches the listener with nothing written by this call.
                        folder.mkdirs();
                        final long total = connection.getContentLength();
                        long written = 0, reported = 0;
                        byte[] buffer = new byte[8192];
                        try (InputStream is = connection.getInputStream(); OutputStream os = new FileOutputStream(file)) {
                            int n;
                            while ((n = is.read(buffer)) != -1) {
                                os.write(buffer, 0, n);
                                written += n;
                                // Reports after every max(total/100, 65,536) new bytes. A
                                // 10,000,000-byte body reports about every 100,000 bytes; an
                                // unknown length of -1 gives 0, so reports come every 65,536
                                // bytes.
                                if (written - reported >= Math.max(total / 100, 65536)) {
                                    reported = written;
                                    progress(onDownLoadProgress, written, total);
                                }
                            }
                        }
                        // After a complete transfer, sends one last report for bytes written since
                        // the previous one, so the listener ends at the full count.
                        if (reported != written) {
                            progress(onDownLoadProgress, written, total);
                        }
                    }
                } catch (IOException e) {
                    Log.e(TAG, "download " + file, e);
                    // An error after a 200 response becomes -1, so the listener cannot take a
                    // partial file for success.
                    status = status == HttpURLConnection.HTTP_OK ? -1 : status;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                final int code = status;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDownLoadFile.onDownloadComplete(code, file);
                    }
                });
            }
        }).start();
    }

    /**
     * The counts are captured as finals, so each posted report keeps its own numbers.
     */
    private void progress(final onDownLoadProgress listener, final long written, final long total) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProgressUpdate(written, total);
            }
        });
    }
}
