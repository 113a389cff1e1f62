// Stand-in for the barteksc Android PDF viewer, whose native renderer cannot run here.
package com.github.barteksc.pdfviewer.scroll;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DefaultScrollHandle extends RelativeLayout {
    private final TextView textView;

    public DefaultScrollHandle(Context context) {
        super(context);
        textView = new TextView(context);
        addView(textView);
    }

    public void setPageNum(int pageNum) {
        textView.setText(String.valueOf(pageNum));
    }
}
