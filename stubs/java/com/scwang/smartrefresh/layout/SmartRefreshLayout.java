// Stand-in for SmartRefreshLayout 1.x's com.scwang.smartrefresh.layout.SmartRefreshLayout (1.x is not
// served by Maven Central; the served 2.x is renamed and needs AndroidX). A ViewGroup hosting one
// content child: pulling the content down at its top (or autoRefresh) calls onRefresh; reaching the
// content's end (or pulling it up at its bottom) calls onLoadmore unless load more is finished or off.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ScrollingView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ScrollView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadmoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {
    private static final int IDLE = 0, REFRESHING = 1, LOADING = 2;
    private int state = IDLE;
    private boolean enableRefresh = true, enableLoadmore = true, enableAutoLoadmore = true;
    private boolean enableLoadmoreWhenContentNotFull = true, loadmoreFinished = false;
    private OnRefreshListener refreshListener;
    private OnLoadmoreListener loadmoreListener;
    private View scrollTarget;
    private float downY;
    private final int touchSlop;
    private final float triggerDistance;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 60 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View content = getChildAt(0);
        int w = getPaddingLeft() + getPaddingRight(), h = getPaddingTop() + getPaddingBottom();
        if (content != null) {
            measureChild(content, widthMeasureSpec, heightMeasureSpec);
            w += content.getMeasuredWidth();
            h += content.getMeasuredHeight();
        }
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = getChildAt(0);
        if (content == null)
            return;
        content.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + content.getMeasuredWidth(),
                getPaddingTop() + content.getMeasuredHeight());
        View target = findScrollTarget(content);
        if (target != scrollTarget && Build.VERSION.SDK_INT >= 23) {
            // reaching the end of the content by scrolling loads more
            target.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int x, int y, int oldX, int oldY) {
                    if (enableAutoLoadmore && canLoadmore())
                        startLoadmore();
                }
            });
        }
        scrollTarget = target;
    }

    private static View findScrollTarget(View v) {
        if (v instanceof AbsListView || v instanceof ScrollView || v instanceof ScrollingView || v instanceof WebView)
            return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View target = findScrollTarget(((ViewGroup) v).getChildAt(i));
                if (target != null)
                    return target;
            }
        }
        return null;
    }

    private View target() {
        return scrollTarget != null ? scrollTarget : getChildAt(0);
    }

    private boolean canRefresh() {
        return state == IDLE && enableRefresh && refreshListener != null && target() != null
                && !target().canScrollVertically(-1);
    }

    private boolean canLoadmore() {
        return state == IDLE && enableLoadmore && !loadmoreFinished && loadmoreListener != null && target() != null
                && !target().canScrollVertically(1) && (enableLoadmoreWhenContentNotFull || target().canScrollVertically(-1));
    }

    private void startLoadmore() {
        state = LOADING;
        loadmoreListener.onLoadmore(this);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dy = ev.getY() - downY;
            return dy > touchSlop && canRefresh() || -dy > touchSlop && canLoadmore();
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View content = getChildAt(0);
        if (content == null)
            return false;
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                content.setTranslationY(dy > 0 && canRefresh() || dy < 0 && canLoadmore() ? dy / 2 : 0);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float pulled = content.getTranslationY();
                content.setTranslationY(0);
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && pulled >= triggerDistance)
                    autoRefresh();
                else if (ev.getActionMasked() == MotionEvent.ACTION_UP && -pulled >= triggerDistance && canLoadmore())
                    startLoadmore();
                return true;
        }
        return false;
    }

    @Override
    public SmartRefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    @Override
    public SmartRefreshLayout setOnLoadmoreListener(OnLoadmoreListener listener) {
        loadmoreListener = listener;
        return this;
    }

    @Override
    public SmartRefreshLayout setEnableRefresh(boolean enable) {
        enableRefresh = enable;
        return this;
    }

    @Override
    public SmartRefreshLayout setEnableLoadmore(boolean enable) {
        enableLoadmore = enable;
        return this;
    }

    @Override
    public SmartRefreshLayout setEnableAutoLoadmore(boolean enable) {
        enableAutoLoadmore = enable;
        return this;
    }

    @Override
    public SmartRefreshLayout setEnableLoadmoreWhenContentNotFull(boolean enable) {
        enableLoadmoreWhenContentNotFull = enable;
        return this;
    }

    @Override
    public SmartRefreshLayout setLoadmoreFinished(boolean finished) {
        loadmoreFinished = finished;
        return this;
    }

    /** The first colour shows behind the content while it is pulled. */
    @Override
    public SmartRefreshLayout setPrimaryColorsId(int... primaryColorIds) {
        if (primaryColorIds.length > 0)
            setBackgroundColor(ContextCompat.getColor(getContext(), primaryColorIds[0]));
        return this;
    }

    @Override
    public SmartRefreshLayout finishRefresh() {
        if (state == REFRESHING)
            state = IDLE;
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadmore() {
        if (state == LOADING)
            state = IDLE;
        return this;
    }

    @Override
    public boolean autoRefresh() {
        if (state != IDLE || !enableRefresh || refreshListener == null)
            return false;
        state = REFRESHING;
        refreshListener.onRefresh(this);
        return true;
    }
}
