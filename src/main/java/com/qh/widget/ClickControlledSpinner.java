package com.qh.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Spinner;

/** A Spinner whose tap goes to a ClickListener, when one is set, instead of its own dropdown. */
public class ClickControlledSpinner extends Spinner {

    public interface ClickListener {
        void onClick();
    }

    private ClickListener clickListener;

    public ClickControlledSpinner(Context context) {
        super(context);
    }

    public ClickControlledSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickMyListener(ClickListener listener) {
        this.clickListener = listener;
    }

    /** Also reached while the spinner is disabled, so a disabled spinner still takes the tap. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (clickListener == null) return super.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_UP) clickListener.onClick();
        return true;
    }
}
