/*
 * Extracts a zip archive into a folder on an AsyncTask's background thread, calling the listener
 * on the main thread before and after the work. Each entry becomes a file or folder under the
 * destination, named by its path in the archive. An IOException stops the extraction, is logged,
 * and makes the result false.
 */
package com.valvotix.ZipExtracter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Decompress extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "Decompress";
    private final String zipFile;
    private final String location;
    private final onDecompressEvent listener;

    public Decompress(String zipFile, String location, Context context, onDecompressEvent listener) {
        this.zipFile = zipFile;
        this.location = location;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onPreExecute();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            unzip();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "unzip " + zipFile, e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Called whether or not extraction succeeded; the result is not passed on.
        listener.onResultExecute();
    }

    private void unzip() throws IOException {
        File dest = new File(location);
        // The return values of mkdirs are not checked, so a folder that could not be made shows up
        // as an IOException when its file is opened.
        dest.mkdirs();
        byte[] buffer = new byte[8192];
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                File out = new File(dest, ze.getName());
                if (ze.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Parent folders are made for files whose directory entries are missing or come
                // later; an existing file is overwritten.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zin.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
