/*
 * Presents header views followed by an inner RecyclerView adapter's items as one list: positions
 * below the header count are headers, the rest map to the inner position minus that count. The
 * constructor registers an observer on the inner adapter so its change notifications reach the
 * RecyclerView shifted past the headers. View types steer holder creation: header types wrap the
 * stored view, others go to the inner adapter. Binding reaches the inner adapter only for item
 * positions.
 */
package com.qh.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps an adapter and puts header views above its items. The inner adapter's changes are passed
 * on with positions shifted by the header count.
 */
public class HeaderWrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** Header i has view type HEADER_TYPE + i, far from the inner adapter's types. */
    private static final int HEADER_TYPE = 100000;

    private final RecyclerView.Adapter inner;
    /**
     * Header order is insertion order; header i sits at position i.
     */
    private final List<View> headers = new ArrayList<View>();

    public HeaderWrapperAdapter(RecyclerView.Adapter inner) {
        this.inner = inner;
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // Example: with 2 headers, an inner change at position 3 is reported at 5.
                notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount);
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                notifyItemRangeChanged(positionStart + getHeaderCount(), itemCount, payload);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + getHeaderCount(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + getHeaderCount(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // A move of several items cannot be reported with a single notifyItemMoved, so the
                // whole list is refreshed instead.
                if (itemCount == 1) {
                    notifyItemMoved(fromPosition + getHeaderCount(), toPosition + getHeaderCount());
                } else {
                    notifyDataSetChanged();
                }
            }
        });
    }

    public void addHeaderView(View view) {
        headers.add(view);
        // The new header goes after the existing ones, ahead of all inner items.
        notifyItemInserted(headers.size() - 1);
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public int getHeadersCount() {
        return getHeaderCount();
    }

    /** Headers take the whole row. */
    public boolean isFullSpanItem(int position) {
        // Example: with 2 headers, positions 0 and 1 are full width and position 2 is the first
        // inner item.
        return position < headers.size();
    }

    @Override
    public int getItemCount() {
        return headers.size() + inner.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: 2 headers give types 100000 and 100001; position 4 asks the inner adapter for
        // the type of its position 2.
        if (position < headers.size()) return HEADER_TYPE + position;
        return inner.getItemViewType(position - headers.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The upper bound sends any inner type of 100000 or more that is not a current header
        // index on to the inner adapter.
        if (viewType >= HEADER_TYPE && viewType < HEADER_TYPE + headers.size()) {
            // The anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(headers.get(viewType - HEADER_TYPE)) {
            };
        }
        return inner.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header holders get no binding; their views are shown exactly as they were added.
        if (position >= headers.size()) {
            inner.onBindViewHolder(holder, position - headers.size());
        }
    }
}
