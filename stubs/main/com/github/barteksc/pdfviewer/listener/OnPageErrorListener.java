// Stand-in for the barteksc Android PDF viewer, whose native renderer cannot run here.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
