/*
 * A RelativeLayout with only the constructor that inflating from layout XML uses.
 */
package com.valvotix.CrossHtmlVideo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomRelativeView extends RelativeLayout {
    public CustomRelativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
