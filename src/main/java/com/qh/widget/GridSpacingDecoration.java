/*
 * Adds equal spacing between the cells of a grid whose items each take one column, optionally with
 * spacing on the outer edges as well.
 */
package com.qh.widget;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

	private int spanCount;
	private int spacing;
	private boolean includeEdge;

	public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
		this.spanCount = spanCount;
		this.spacing = spacing;
		this.includeEdge = includeEdge;
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildLayoutPosition(view);// item position
		int column = position % spanCount; // item column

		if (includeEdge) {
			// Example with 3 columns and spacing 30: left/right are 30/10, 20/20 and 10/30, so
			// each column loses 40 and the widths match.
			outRect.left = spacing - column * spacing / spanCount;
			outRect.right = (column + 1) * spacing / spanCount;

			if (position < spanCount) { // top edge
				outRect.top = spacing;
			}
			outRect.bottom = spacing; // item bottom
		} else {
			// Without edges, 3 columns and spacing 30 give 0/20, 10/10 and 20/0.
			outRect.left = spacing*column / spanCount;
			outRect.right = spacing - (column + 1)*spacing / spanCount;

			if (position >= spanCount) {
				outRect.top = spacing; // item top
			}
		}
	}

}
