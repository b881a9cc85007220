/*
 * Adds nothing to FrameLayout; the two constructors cover creation from code and from XML.
 */
package io.seldatra.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The frame of an answer row.
 */
public class CustomFrameLayout extends FrameLayout {

    public CustomFrameLayout(Context context) {
        super(context);
    }

    /**
     * This constructor is used when the view is inflated from a layout.
     */
    public CustomFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
