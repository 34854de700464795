/*
 * Lays out children left to right, wrapping to a new line when the next child would pass the
 * available width, with a configurable gap between lines and child margins honored. onMeasure and
 * onLayout share the same wrap rule. onLayout also records how many visible children land on each
 * line in lineCounts, stores the content width and reports the line count to an optional listener.
 * The public a, b, c and a(int) methods post their work to run later, because they rely on
 * contentWidth, measured widths and lineCounts from an earlier layout pass. Each of them removes
 * all children and re-adds them, reordered, with spacer views added, or with some dropped.
 */
package com.qh.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.qh.yyw.R;

import java.util.ArrayList;
import java.util.List;

/**
 * [FlowLayout]
 *  功能： 自动换行布局
 *  扩展：
 *      紧凑排列 (a)
 *      两端对齐 (b)
 */
public class MyFlowLayout extends ViewGroup {

    /**
     * Pixel gap added between consecutive lines in both measure and layout; it is not added after
     * the last line.
     */
    private int verticalSpacing = 0;

    private Context context;
    /**
     * Width inside the left and right padding, set by each onLayout; packLines and justifyLines
     * read it, so they give meaningful results only after a layout has run.
     */
    private int contentWidth;

    /**
     * Output list of packLines: selectFittingViews appends the chosen views line by line, then
     * packLines re-adds them and clears it.
     */
    List<View> pendingViews = new ArrayList<View>();
    /**
     * Number of visible children on each line from the last onLayout, one entry per line; a(int)
     * reads it to decide how many children to keep.
     */
    List<Integer> lineCounts = new ArrayList<Integer>();
    LineNumsListener lineNumsListener;

    public MyFlowLayout(Context context) {
        this(context, null);
    }

    public MyFlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyFlowLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.FlowLayout);
        // first attribute of FlowLayout: vertical spacing between lines
        verticalSpacing = a.getDimensionPixelSize(0, 0);

        a.recycle();
    }

    // 通过此方法在每次布局后得到总的行数
    public void setmGetLineNums(LineNumsListener lineNumsListener) {
        this.lineNumsListener = lineNumsListener;
    }

    public interface LineNumsListener {
        /**
         * Called at the end of every onLayout with the number of lines; with no visible children
         * this is 1, since an empty last line is still recorded.
         */
        void onLineNumsChanged(int lines);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Horizontal padding counts toward line width, so a line's running width starts here
        // rather than at zero.
        int selfWidth = getPaddingLeft() + getPaddingRight();

        int modeWidth;
        int modeHeight;
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        int mode = MeasureSpec.getMode(heightMeasureSpec);

        // Measured width is always the spec size, whatever the width mode, and lines wrap against
        // that same size.
        modeWidth = sizeWidth;
        modeHeight = sizeHeight;

        int width = selfWidth;
        int height = getPaddingTop();

        int lineHeight = 0;

        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE)
                continue;

            LayoutParams childAttrs = child.getLayoutParams();
            int childWidth = 0;
            int childHeight = 0;

            if (childAttrs instanceof MarginLayoutParams) {
                // The height used so far is passed as heightUsed, so children lower down get less
                // room when the height spec is bounded.
                measureChildWithMargins(child, widthMeasureSpec,
                        0, heightMeasureSpec, height);

                MarginLayoutParams margin = (MarginLayoutParams) childAttrs;
                childWidth += margin.leftMargin + margin.rightMargin;
                childHeight += margin.topMargin + margin.bottomMargin;

            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
            childWidth += child.getMeasuredWidth();
            childHeight += child.getMeasuredHeight();
            // A child wraps only if the line already holds something and adding it would pass the
            // width, so a lone child wider than the layout stays on its line. Example: width 200,
            // padding 10+10, children 80 wide: 20 to 100 to 180, then the third gives 260 and
            // starts a new line.
            if (width > selfWidth && width + childWidth > modeWidth) {

                height += lineHeight + verticalSpacing;
                width = selfWidth;
                lineHeight = 0;
            }

            if (childHeight > lineHeight) {
                lineHeight = childHeight;
            }

            width += childWidth;

        }
        // With EXACTLY the spec height is used; otherwise the height is top padding, every line
        // but the last with its gap, the last line's height and bottom padding.
        if (mode == MeasureSpec.EXACTLY) {
            height = modeHeight;
        } else {
            height += lineHeight + getPaddingBottom();
        }
        setMeasuredDimension(modeWidth, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();

        // Same wrap rule as onMeasure, but tested against the width actually given, r - l.
        int currentLineWidth = paddingLeft + paddingRight;
        int currentTop = paddingTop;
        int currentLeft = paddingLeft;
        int layWidth = r - l;
        contentWidth = layWidth - paddingLeft - paddingRight;

        int lineNums = 0;
        int lineMaxHeight = 0;
        lineCounts.clear(); // clear last line config

        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() == GONE)
                continue;

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            LayoutParams childAttrs = child.getLayoutParams();

            int widthSpace = 0;
            int heightSpace = 0;

            int childLeft;
            int childTop;
            int childRight;
            int childBottom;

            if (childAttrs instanceof MarginLayoutParams) {
                MarginLayoutParams margin = (MarginLayoutParams) childAttrs;

                widthSpace = margin.leftMargin + margin.rightMargin;
                heightSpace = margin.topMargin + margin.bottomMargin;

                // Provisional position on the current line; it is replaced below if the child
                // wraps.
                childLeft = currentLeft + margin.leftMargin;
                childTop = currentTop + margin.topMargin;
                childRight = currentLeft + margin.leftMargin + childWidth;
                childBottom = currentTop + margin.topMargin + childHeight;

            } else {
                childLeft = currentLeft;
                childTop = currentTop;
                childRight = currentLeft + childWidth;
                childBottom = currentTop + childHeight;
            }

            // From here on the widths include margins, which both the wrap test and the line
            // advance use.
            childWidth += widthSpace;
            childHeight += heightSpace;

            // lineNums > 0 plays the role of onMeasure's width check: the first child of a line
            // never wraps.
            if (lineNums > 0 && currentLineWidth + childWidth > layWidth) {

                lineCounts.add(lineNums);
                lineNums = 0;

                currentTop += lineMaxHeight + verticalSpacing;
                lineMaxHeight = 0;

                if (childAttrs instanceof MarginLayoutParams) {
                    MarginLayoutParams margin = (MarginLayoutParams) childAttrs;

                    childLeft = paddingLeft + margin.leftMargin;
                    childTop = currentTop + margin.topMargin;
                    // childWidth and childHeight now include margins, so subtracting widthSpace
                    // and heightSpace gets back the measured size.
                    childRight = paddingLeft + margin.leftMargin + childWidth
                            - widthSpace;
                    childBottom = currentTop + margin.topMargin + childHeight
                            - heightSpace;

                    currentLeft = paddingLeft;
                    currentLineWidth = paddingLeft + paddingRight;
                } else {
                    childLeft = paddingLeft;
                    childTop = currentTop;
                    childRight = paddingLeft + childWidth;
                    childBottom = currentTop + childHeight;

                    currentLeft = paddingLeft;
                    currentLineWidth = paddingLeft + paddingRight;
                }
            }

            child.layout(childLeft, childTop, childRight, childBottom);

            if (childHeight > lineMaxHeight) {
                lineMaxHeight = childHeight;
            }

            currentLineWidth += childWidth;
            currentLeft += childWidth;

            ++lineNums;
        }
        lineCounts.add(lineNums); // add last line nums
        // The listener fires on every layout pass, even when the count is unchanged.
        if (lineNumsListener != null)
            lineNumsListener.onLineNumsChanged( lineCounts.size() );
    }

    @Override
    protected android.view.ViewGroup.LayoutParams generateLayoutParams(
            android.view.ViewGroup.LayoutParams p) {
        // Params are converted to MarginLayoutParams so the margin branches in measure and layout
        // apply.
        return new MarginLayoutParams(p);
    }

    @Override
    public android.view.ViewGroup.LayoutParams generateLayoutParams(
            AttributeSet attrs) {
        // Children inflated from XML get MarginLayoutParams, so their margin attributes are read.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Children added without params get the default width and height with zero margins.
        return new MarginLayoutParams(super.generateDefaultLayoutParams());
    }

    /**
     * Reorders the views so that each line is filled as fully as possible.
     */
    public void a() {
        // Deferred to the message queue rather than run at once, since packLines depends on
        // contentWidth and measured widths from an earlier layout.
        post(new Runnable() {
            @Override
            public void run() {
                packLines();
            }
        });
    }

    /**
     * Marker type for the gap views that justifyLines inserts; packLines and justifyLines skip it
     * when collecting views, so spacers are dropped whenever children are rebuilt.
     */
    class SpacerView extends View {
        public SpacerView(Context context) {
            super(context);
        }
    }

    private void packLines() {

        int numChildren = getChildCount();

        if (numChildren == 0) {
            return;
        }

        int numViews = 0;

        // First figure out how many views we actually have (excluding spacers).
        for (int index = 0; index < numChildren; index++) {
            View child = getChildAt(index);
            if (!(child instanceof SpacerView)) {
                numViews++;
            }
        }

        View[] childArray = new View[numViews];
        int[] childWidthArray = new int[numViews];
        int childArrayIndex = 0;

        // Then move them to a simple array so it's faster to access them.
        for (int index = 0; index < numChildren; index++) {
            View child = getChildAt(index);
            if (!(child instanceof SpacerView)) {
                childArray[childArrayIndex] = child;
                LayoutParams childAttrs = child.getLayoutParams();
                int childWidth = child.getMeasuredWidth();
                if (childAttrs instanceof MarginLayoutParams) {

                    MarginLayoutParams margin = (MarginLayoutParams) childAttrs;
                    childWidth += margin.leftMargin + margin.rightMargin;
                }
                childWidthArray[childArrayIndex] = childWidth;
                ++childArrayIndex;
            }
        }

        int[] childWidthArrayCopy = new int[numViews];

        for (int index = 0; index < numViews; index++) {
            // Widths are clipped to contentWidth only for selection, so an oversized view still
            // fits the table and can be chosen alone; the views themselves are not resized.
            childWidthArrayCopy[index] = childWidthArray[index] > contentWidth ? contentWidth
                    : childWidthArray[index];
        }

        selectFittingViews(childArray, childWidthArrayCopy);

        // Spacers are not in pendingViews, so this drops them.
        removeAllViews();

        for (View view : pendingViews) {
            addView(view);
        }
        pendingViews.clear();
    }

    // Knapsack selection of the views that fill one line best; the rest go to the next lines.
    private void selectFittingViews(View[] children, int[] childWidths) {

        // bestLineFit[i][w] is the largest total width reachable with the first i views within
        // capacity w, a 0/1 knapsack where value equals width; the table holds
        // (n+1)*(contentWidth+1) ints.
        int[][] bestLineFit = new int[children.length + 1][contentWidth + 1];

        for (int index = 0; index <= children.length; index++) {
            for (int indexJ = 0; indexJ < contentWidth; indexJ++) {
                bestLineFit[index][indexJ] = 0;
            }
        }

        boolean[] bestViewSelection = new boolean[children.length];
        for (int index = 0; index < children.length; index++) {
            bestViewSelection[index] = false;
        }

        for (int index = 1; index <= children.length; index++) {

            // Capacities below this view's width cannot include it, so the best value is carried
            // down.
            for (int indexJ = 0; indexJ < childWidths[index - 1]; indexJ++) {
                bestLineFit[index][indexJ] = bestLineFit[index - 1][indexJ];
            }
            // Otherwise take the larger of skipping the view or adding it to the best fit for the
            // remaining capacity.
            for (int indexJ = childWidths[index - 1]; indexJ <= contentWidth; indexJ++) {
                bestLineFit[index][indexJ] = bestLineFit[index - 1][indexJ] > (bestLineFit[index - 1][indexJ
                        - childWidths[index - 1]] + childWidths[index - 1]) ? bestLineFit[index - 1][indexJ]
                        : (bestLineFit[index - 1][indexJ
								- childWidths[index - 1]] + childWidths[index - 1]);
            }
        }

        int widthLeft = contentWidth;
        // Walk back from the last view, taking a view when the table value equals the take path.
        // Example: contentWidth 100, widths 60, 50, 40: best is 100; the 40 is taken (60 + 40),
        // leaving 60; the 50 path gives 50, not 60, so it is skipped; the 60 is taken. The line
        // becomes 60, 40 and the 50 goes to the next call.
        for (int index = children.length; index > 0; --index) {
            if (widthLeft < childWidths[index - 1]) {
                continue;
            }
            if (bestLineFit[index][widthLeft] == bestLineFit[index - 1][widthLeft
                    - childWidths[index - 1]]
                    + childWidths[index - 1]) {
                bestViewSelection[index - 1] = true;
                widthLeft -= childWidths[index - 1];
            }
        }

        int numViewsLeft = children.length;
        // Selected views keep their original relative order.
        for (int index = 0; index < bestViewSelection.length; ++index) {
            if (bestViewSelection[index]) {
                pendingViews.add(children[index]);
                --numViewsLeft;
            }
        }

        // Ends the recursion; each call takes at least one view, since every clipped width fits
        // within contentWidth.
        if (numViewsLeft == 0) {
            return;
        }

        View[] leftOverViews = new View[numViewsLeft];
        int[] leftOverWidths = new int[numViewsLeft];

        int leftOverViewIndex = 0;
        for (int index = 0; index < bestViewSelection.length; ++index) {
            if (!bestViewSelection[index]) {
                leftOverViews[leftOverViewIndex] = children[index];
                leftOverWidths[leftOverViewIndex] = childWidths[index];
                ++leftOverViewIndex;
            }
        }

        // Leftover views are packed the same way into the following lines.
        selectFittingViews(leftOverViews, leftOverWidths);
    }

    /**
     * Justifies the lines already layed out, by adding white space so that all
     * text is aligned on the left and right sides.
     */
    public void b() {
        post(new Runnable() {
            @Override
            public void run() {
                justifyLines();
            }
        });
    }

    /**
     * Rebuilds the children line by line with the same greedy fill as onLayout, inserting
     * SpacerViews between the views of each full line so the gaps spread the leftover width; the
     * last line and single-view lines get no spacers.
     */
    private void justifyLines() {

        int numChildren = getChildCount();

        if (numChildren == 0) {
            return;
        }

        int numViews = 0;
        for (int index = 0; index < numChildren; index++) {
            View child = getChildAt(index);
            if (!(child instanceof SpacerView)) {
                ++numViews;
            }
        }

        View[] views = new View[numViews];
        int[] viewWidths = new int[numViews];
        int viewIndex = 0;

        // First move all the views in an array
        for (int i = 0; i < numChildren; ++i) {
            View view = getChildAt(i);
            if (!(view instanceof SpacerView)) {
                views[viewIndex] = view;
                LayoutParams layoutParams = view.getLayoutParams();
                int viewWidth = view.getMeasuredWidth();
                if (layoutParams instanceof MarginLayoutParams) {
                    MarginLayoutParams margin = (MarginLayoutParams) layoutParams;
                    viewWidth += margin.leftMargin + margin.rightMargin;
                }
                viewWidths[viewIndex] = viewWidth;
                ++viewIndex;
            }
        }

        int i2 = 0;
        int j = 0;
        int lineWidth = 0;
        removeAllViews();

        while (i2 < numViews) {
            // Example: contentWidth 100, widths 30, 30, 30, 50: the 50 would make 140, so
            // widthLeft is 10 and numSpaces is 2, giving two 5-pixel spacers between the first
            // three views; the 50 then starts the next line.
            if (viewWidths[i2] + lineWidth > contentWidth) {
                int widthLeft = contentWidth - lineWidth;
                // j is the first view of the current line and i2 - 1 is its last, so this is the
                // number of gaps; below zero means the line is empty.
                int numSpaces = i2 - 1 - j;
                if (numSpaces < 0) {
                    // This view is wider than the contentWidth. We'll let it.
                    addView(views[i2]);
                    ++i2;
                    ++j;
                    lineWidth = 0;
                    continue;
                }

                if (numSpaces > 0) {
                    // Integer division; the remainder stays at the right end of the line.
                    int spaceBetweenViews = widthLeft / numSpaces;

                    // Width carries the gap and height is 0; one params object is shared by all
                    // spacers of this line.
                    MarginLayoutParams marginLayoutParams = new MarginLayoutParams(
                            spaceBetweenViews, 0);

                    while (j < i2 - 1) {
                        addView(views[j]);
                        SpacerView spacer = new SpacerView(context);
                        // Spacer widths plus the line's views add up to at most contentWidth, so
                        // onLayout keeps them on one line.
                        addView(spacer, marginLayoutParams);
                        ++j;
                    }
                }
                // The line's last view goes in without a spacer after it.
                addView(views[j]);
                lineWidth = 0;
                ++j;
                // the current view starts the next line and is measured again
                continue;
            } else {
                lineWidth += viewWidths[i2];
            }
            ++i2;
        }
        // The final line is added without spacers, so it stays left-aligned.
        while (j < numViews) {
            addView(views[j]);
            ++j;
        }
    }

    /**
     * Packs the lines, then justifies them.
     */
    public void c() {
        // Both steps run in one posted task, so justifyLines sees the packed order with the same
        // measured widths.
        post(new Runnable() {
            @Override
            public void run() {
                packLines();
                justifyLines();
            }
        });
    }

    /**
     * Keeps only the views of the first maxLine lines.
     */
    public void a(final int maxLine) {
        post(new Runnable() {
            @Override
            public void run() {

                // lineCounts comes from the last layout pass. Example: counts [3, 2, 4] and
                // maxLine 2 keep the first 5 visible children; maxLine 0 or less removes all.
                int maxLineNum = maxLine;
                // Clamps to the lines recorded; lineCounts is empty before the first layout, so
                // nothing is kept then.
                if (maxLineNum > lineCounts.size()) maxLineNum = lineCounts.size();

                int rightNums = 0;
                for (int i=0; i < maxLineNum; i++)
                    rightNums += lineCounts.get(i);

                List<View> j = new ArrayList<View>();
                // Children are taken in order until rightNums visible ones are kept.
                int kept = 0;
                for (int i=0; i < getChildCount() && kept < rightNums; i++) {
                    View child = getChildAt(i);
                    j.add(child);
                    if (child.getVisibility() != GONE)
                        kept++;
                }
                // Re-adding requests a new layout, which refreshes lineCounts and notifies the
                // listener.
                removeAllViews();
                for (View view : j)
                    addView(view);
            }
        });
    }
}
