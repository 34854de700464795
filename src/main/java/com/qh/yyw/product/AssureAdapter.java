/*
 * Shows a list of title and description maps as RecyclerView rows. Each row is inflated from
 * item_assure_layout through createAssureViewHolder and filled through bindAssureViewHolder. When
 * displayMode is 1, only the titles are written.
 */
package com.qh.yyw.product;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qh.yyw.R;

import java.util.List;
import java.util.Map;

/**
 * 商品担保信息Adapter
 */

public class AssureAdapter extends RecyclerView.Adapter {

    private List<Map<String, String>> items;
    private Context context;
    /**
     * Fixed at construction; 1 suppresses descriptions, and any other value shows them.
     */
    private int displayMode;

    public AssureAdapter(Context context, List<Map<String, String>> items, int displayMode) {
        this.context = context;
        this.items = items;
        this.displayMode = displayMode;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createAssureViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder,
                                       int position) {
        // The cast holds because onCreateViewHolder only ever returns AssureViewHolder instances.
        bindAssureViewHolder((AssureViewHolder) viewHolder, position);
    }

    @SuppressLint("InflateParams")
    @NonNull
    public AssureViewHolder createAssureViewHolder(@NonNull ViewGroup parent,
                                                                 int viewType) {
        // 实例化担保信息布局
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_assure_layout, null);
        return new AssureViewHolder(view);
    }

    public void bindAssureViewHolder(@NonNull final AssureViewHolder holder,
                                  int position) {
        holder.titleText.setText(items.get(position).get("title"));
        // 模式为1时不设置描述
        if (displayMode != 1) {
            holder.descText.setText(items.get(position).get("description"));
        }
    }

    @Override
    public int getItemCount() {
        // The list is held by reference, so the caller's changes show here once the adapter is
        // notified.
        return items.size();
    }

    class AssureViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView descText;

        AssureViewHolder(View view) {
            super(view);

            titleText = (TextView) view.findViewById(R.id.title);
            descText = (TextView) view.findViewById(R.id.description);
        }
    }

}
