/*
 * Callbacks that Decompress makes on the main thread around one extraction.
 */
package com.valvotix.ZipExtracter;

public interface onDecompressEvent {
    void onPreExecute();

    void onResultExecute();
}
