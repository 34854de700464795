package com.qh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A full-height grid (MyGridView) that takes no touch, so its items only show. */
public class NoTouchGridView extends MyGridView {

    public NoTouchGridView(Context context) {
        super(context);
    }

    public NoTouchGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return false;
    }
}
