/*
 * Gets the bytes written so far and the Content-Length total, which is -1 when unknown.
 */
package com.valvotix.fileDownload;

public interface onDownLoadProgress {
    void onProgressUpdate(long bytesWritten, long totalSize);
}
