/*
 * Flies a small red dot from a start point to an end point along a quadratic Bezier curve. The
 * view measures itself as an iconSize-dp square and draws one filled circle in it. A ValueAnimator
 * driven by BezierEvaluator feeds each Point to onAnimationUpdate, which moves the view with setX
 * and setY. Callers add the view to a ViewGroup, set both points and call runFlyAnimation; when
 * the animation ends, the view removes itself from that parent and calls the AnimationEndListener.
 */
package com.qh.yyw.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.qh.utils.CommonUtils;

public class ShoppingCartAnimationView extends View implements ValueAnimator.AnimatorUpdateListener {
    protected Context context; //上下文
    protected Paint paint; //绘制小球的画笔
    protected int radius; //小球半径
    /**
     * iconSize and arcHeight are in dp, converted with CommonUtils.dpToPx where used; duration is
     * in milliseconds.
     */
    protected int iconSize = 12; //小球大小，单位是dp
    protected int duration = 500; //开始动画到结束的时长
    protected int arcHeight = 100; //弧线的高度
    protected Point startPoint; //起点
    protected Point endPoint;   //终点
    protected AnimationEndListener endListener; //动画结束监听

    /**
     * 构造函数
     *
     * @param context
     */
    public ShoppingCartAnimationView(Context context, AttributeSet attributeSet, int defaultStyleAttr) {
        super(context, attributeSet, defaultStyleAttr);
        this.context = context;
        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
    }

    /**
     * 带参数的构造函数
     *
     * @param context
     * @param iconSize         小球大小
     * @param duration         动画时间
     * @param endListener      动画结束监听
     * @param arcHeight        弧线高度
     */
    public ShoppingCartAnimationView(Context context, int iconSize, int duration, int arcHeight, AnimationEndListener endListener) {
        // Chains to the two- and three-argument constructors, so the paint is set up before the
        // custom values are stored.
        this(context, null);
        this.iconSize = iconSize;
        this.duration = duration;
        this.arcHeight = arcHeight;
        this.endListener = endListener;
    }

    public ShoppingCartAnimationView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * 设置起点坐标
     *
     * @param point 起点
     */
    public void setStartPosition(Point point) {
        // Shifts the caller's Point in place by half the icon size, so the circle's centre, not
        // its top-left corner, starts on the point; with iconSize 12 the offset is dpToPx(6) on
        // each axis.
        point.x -= CommonUtils.dpToPx(context, iconSize / 2);
        point.y -= CommonUtils.dpToPx(context, iconSize / 2);
        startPoint = point;
    }

    /**
     * 设置结束坐标
     *
     * @param endPosition
     */
    public void setEndPosition(Point endPosition) {
        this.endPoint = endPosition;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored: the view is always an iconSize-dp square, and radius is
        // half that side, so the circle touches all four edges.
        int size = CommonUtils.dpToPx(context, iconSize);
        setMeasuredDimension(size, size);
        radius = size / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        canvas.drawCircle(width / 2, height / 2, radius, paint);
        super.onDraw(canvas);
    }

    //开始执行动画
    public void runFlyAnimation() {
        // Without both points nothing runs and the view stays where it is.
        if (startPoint == null || endPoint == null)
            return;

        //控制点的坐标
        Point controllPoint = new Point((startPoint.x + endPoint.x) / 2, startPoint.y - CommonUtils.dpToPx(context, arcHeight));
        //启动属性动画
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new BezierEvaluator(controllPoint), startPoint, endPoint);
        valueAnimator.addUpdateListener(this);
        valueAnimator.setDuration(duration);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                //动画结束后，将自己从父view中移除
                ((ViewGroup) getParent()).removeView(ShoppingCartAnimationView.this);
                if (endListener != null)
                    endListener.onFinished();
            }
        });
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.start();
    }

    /**
     * 动画更新回调
     *
     * @param animation
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Each frame's Point becomes the view's new top-left position; invalidate redraws the
        // circle.
        Point point = (Point) animation.getAnimatedValue();
        setX(point.x);
        setY(point.y);
        invalidate();
    }

    /**
     * Keeps the control point fixed at construction; start and end come from the animator.
     */
    public class BezierEvaluator implements TypeEvaluator {

        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            Point startPoint = (Point) startValue;
            Point endPoint = (Point) endValue;
            return interpolate(fraction, startPoint, endPoint);
        }

        private Point controllPoint;

        /**
         * Per axis, B(t) = (1-t)^2 start + 2t(1-t) control + t^2 end, truncated to int. The
         * control point lies midway in x and arcHeight dp above the start. Example: start x 100,
         * control x 300 and end x 500 at fraction 0.5 give 25 + 150 + 125 = 300.
         */
        public Point interpolate(float fraction, Point startPoint, Point endPoint) {
            //使用二阶贝塞尔曲线
            float x = (1 - fraction) * (1 - fraction) * startPoint.x + 2 * fraction * (1 - fraction)
                    * controllPoint.x + fraction * fraction * endPoint.x;

            float y = (1 - fraction) * (1 - fraction) * startPoint.y + 2 * fraction * (1 - fraction)
                    * controllPoint.y + fraction * fraction * endPoint.y;

            return new Point((int)x, (int)y);
        }

        BezierEvaluator(Point cp) {
            this.controllPoint = cp;
        }
    }


    //动画结束回调
    public interface AnimationEndListener {
        void onFinished();
    }
}
