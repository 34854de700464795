package com.qh.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A NestedScrollView that fades the title view in as it scrolls: the title's white background
 * goes from clear to opaque while the page scrolls past the height of the "by which" view.
 */
public class MyChangeScrollView extends NestedScrollView {

    /**滑动监听*/
    public interface ScrollListener {
        void onScrolled(int scrollY);
    }

    private View titleView;
    private View byWhichView;

    public MyChangeScrollView(Context context) {
        super(context);
    }

    public MyChangeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyChangeScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** 头部渐变的 View */
    public void setupTitleView(View titleView) {
        this.titleView = titleView;
    }

    /** 根据该 View 的高度计算渐变 */
    public void setupByWhichView(View byWhichView) {
        this.byWhichView = byWhichView;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (titleView == null || byWhichView == null) return;
        int height = byWhichView.getHeight();
        int alpha = height <= 0 || t >= height ? 255 : 255 * Math.max(t, 0) / height;
        titleView.setBackgroundColor(Color.argb(alpha, 255, 255, 255));
    }
}
