// Stand-in for SmartRefreshLayout 1.x's com.scwang.smartrefresh.layout.SmartRefreshLayout (1.x is not
// served by Maven Central; the served 2.x is renamed and needs AndroidX). A ViewGroup hosting one
// content child: pulling the content down at its top (or autoRefresh) calls onRefresh; reaching the
// content's end (or pulling it up at its bottom) calls onLoadmore unless load more is finished or off.
// A line of text above or below the content shows the refreshing, loading, finished and no-more states.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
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

/**
 * A one-child layout that turns vertical drags and scroll-to-end into refresh and load-more calls
 * through a small state field that holds IDLE, REFRESHING or LOADING. Touch interception claims a
 * drag past the touch slop only when a refresh or load would be allowed, and the content then
 * follows at half the finger's distance. A release beyond 60 dp starts the matching action.
 * finishRefresh and finishLoadmore return to IDLE and show a message for 500 ms, after which the
 * end-of-data footer may appear.
 */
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
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final String NO_MORE = "没有更多数据了";
    private String status;
    private boolean statusAtTop;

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
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(13 * context.getResources().getDisplayMetrics().density);
        paint.setColor(0xff999999);
    }

    /**
     * Moves the content aside by one line and shows the text in the space it leaves at the top or the
     * bottom, as a header or footer would; null puts the content back. A finished state clears itself.
     */
    private void showStatus(final String text, boolean top, boolean passing) {
        status = text;
        statusAtTop = top;
        if (getChildAt(0) != null)
            getChildAt(0).setTranslationY(text == null ? 0 : top ? lineHeight() : -lineHeight());
        invalidate();
        if (passing) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (text.equals(status)) {
                        showStatus(null, false, false);
                        showNoMore();
                    }
                }
            }, 500);
        }
    }

    private float lineHeight() {
        return paint.getTextSize() * 2.5f;
    }

    /** At the end of the content with nothing more to load, the footer says so. */
    private void showNoMore() {
        boolean atEnd = loadmoreFinished && target() != null && !target().canScrollVertically(1) && target().canScrollVertically(-1);
        if (atEnd && status == null)
            showStatus(NO_MORE, false, false);
        else if (!atEnd && NO_MORE.equals(status))
            showStatus(null, false, false);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (status != null)
            canvas.drawText(status, getWidth() / 2f, (statusAtTop ? 0 : getHeight() - lineHeight()) + lineHeight() / 2 + paint.getTextSize() / 3, paint);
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
                    showNoMore();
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
        showStatus("正在加载...", false, false);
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
                showStatus(status, statusAtTop, false);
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
        showNoMore();
        return this;
    }

    /** The first colour shows behind the content while it is pulled. */
    @Override
    public SmartRefreshLayout setPrimaryColorsId(int... primaryColorIds) {
        // This stub only paints the layout's own background with the first colour, whereas
        // SmartRefreshLayout hands the colours to its header and footer views.
        if (primaryColorIds.length > 0)
            setBackgroundColor(ContextCompat.getColor(getContext(), primaryColorIds[0]));
        return this;
    }

    @Override
    public SmartRefreshLayout finishRefresh() {
        if (state == REFRESHING) {
            state = IDLE;
            showStatus("刷新完成", true, true);
        }
        return this;
    }

    @Override
    public SmartRefreshLayout finishLoadmore() {
        if (state == LOADING) {
            state = IDLE;
            showStatus("加载完成", false, true);
        }
        return this;
    }

    @Override
    public boolean autoRefresh() {
        if (state != IDLE || !enableRefresh || refreshListener == null)
            return false;
        // Here onRefresh runs at once on the calling thread, whereas SmartRefreshLayout first
        // animates its header open and calls onRefresh once the refreshing state is reached.
        state = REFRESHING;
        showStatus("正在刷新...", true, false);
        refreshListener.onRefresh(this);
        return true;
    }
}
