/*
 * Adds nothing to TextView but its own type; the badge's look comes from its layout attributes or
 * the code that uses it.
 */
package com.qh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** A small count badge. */
public class BadgeView extends TextView {

    public BadgeView(Context context) {
        super(context);
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
