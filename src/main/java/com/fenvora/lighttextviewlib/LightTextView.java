/*
 * A TextView subclass with no behaviour of its own, offering the two constructors used from code
 * and from layout inflation.
 */
package com.fenvora.lighttextviewlib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView for layouts.
 */
public class LightTextView extends TextView {

    public LightTextView(Context context) {
        super(context);
    }

    public LightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
