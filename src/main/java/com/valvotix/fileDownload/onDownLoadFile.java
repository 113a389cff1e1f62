/*
 * Gets a download's end on the main thread: status or -1, and the file.
 */
package com.valvotix.fileDownload;

import java.io.File;

public interface onDownLoadFile {
    void onDownloadComplete(int statusCode, File file);
}
