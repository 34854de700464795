/*
 * When interceptEvent is true, every touch is claimed by this layout before its children see it;
 * when false, LinearLayout's own interception decides.
 */
package com.qh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/** A LinearLayout that can keep touches from its children (setInterceptEvent(true)). */
public class MyLinearLayout extends LinearLayout {
    private boolean interceptEvent = false;

    public MyLinearLayout(Context context) {
        super(context);
    }

    public MyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptEvent(boolean interceptEvent) {
        this.interceptEvent = interceptEvent;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With interceptEvent true the superclass is not consulted at all.
        return interceptEvent || super.onInterceptTouchEvent(ev);
    }
}
