// Stand-in for the barteksc Android PDF viewer, whose native renderer cannot run here.
// It counts the document's pages with PDFBox and reports load, page changes and page errors; it draws no page.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.IOException;

/**
 * Stands in for the library view without its native renderer: the page map, jumps and listener
 * calls are kept, while options that only shape rendering are ignored.
 */
public class PDFView extends RelativeLayout {
    private Configurator config;
    private int[] pages;
    private int documentPages;
    private int currentPage = -1;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Nothing is rendered here, so rendering options have no effect. */
    public void enableRenderDuringScale(boolean renderDuringScale) {
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public void jumpTo(int page, boolean withAnimation) {
        if (pages == null || pages.length == 0) {
            return;
        }
        page = Math.max(0, Math.min(page, pages.length - 1));
        if (page == currentPage) {
            return;
        }
        currentPage = page;
        if (config.scrollHandle != null) {
            config.scrollHandle.setPageNum(page + 1);
        }
        // A page error is reported here when a mapped page index lies outside the document,
        // whereas the library reports one when rendering a page fails.
        if ((pages[page] < 0 || pages[page] >= documentPages) && config.onPageErrorListener != null) {
            config.onPageErrorListener.onPageError(page, new IOException("No page " + pages[page] + " in " + config.file));
        }
        if (config.onPageChangeListener != null) {
            config.onPageChangeListener.onPageChanged(page, pages.length);
        }
    }

    private void loaded(Configurator c, int count) {
        config = c;
        documentPages = count;
        currentPage = -1;
        pages = c.pages;
        if (pages == null) {
            pages = new int[count];
            for (int i = 0; i < count; i++) {
                pages[i] = i;
            }
        }
        if (c.scrollHandle != null && c.scrollHandle.getParent() == null) {
            addView(c.scrollHandle);
        }
        if (c.onLoadCompleteListener != null) {
            c.onLoadCompleteListener.loadComplete(pages.length);
        }
        jumpTo(c.defaultPage, false);
    }

    public class Configurator {
        private final File file;
        private int defaultPage;
        private int[] pages;
        private OnPageChangeListener onPageChangeListener;
        private OnLoadCompleteListener onLoadCompleteListener;
        private OnPageErrorListener onPageErrorListener;
        private DefaultScrollHandle scrollHandle;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator defaultPage(int defaultPage) {
            this.defaultPage = defaultPage;
            return this;
        }

        public Configurator pages(int... pages) {
            this.pages = pages;
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            onPageChangeListener = listener;
            return this;
        }

        /**
         * The flag is ignored, unlike the library, which draws annotations when it is true.
         */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator onLoad(OnLoadCompleteListener listener) {
            onLoadCompleteListener = listener;
            return this;
        }

        public Configurator scrollHandle(DefaultScrollHandle scrollHandle) {
            this.scrollHandle = scrollHandle;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            onPageErrorListener = listener;
            return this;
        }

        /**
         * The spacing is ignored, unlike the library, which puts that many dp between pages.
         */
        public Configurator spacing(int spacing) {
            return this;
        }

        public void load() {
            final Handler main = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try (PDDocument document = PDDocument.load(file)) {
                        final int count = document.getNumberOfPages();
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                loaded(Configurator.this, count);
                            }
                        });
                    } catch (IOException e) {
                        Log.e("PDFView", "load pdf error", e);
                    }
                }
            }).start();
        }
    }
}
