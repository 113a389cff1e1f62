// Stand-in for the barteksc Android PDF viewer, whose native renderer cannot run here.
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {
    void loadComplete(int nbPages);
}
