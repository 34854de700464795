/*
 * Lists attribute groups, each a map with a "name", as header rows with an arrow and a grid of
 * attributes. Tapping a closed group's header reports its index through OnGroupExpandListener, and
 * tapping an open one hides its grid. Each holder remembers the group it last showed, so a row
 * reused for another group starts closed. The first constructor supplies the data and the context
 * used for binding and inflation. The expand listener comes from the second constructor or from
 * setOnGroupExpandListener.
 */
package com.qh.yyw.product;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qh.widget.MyGridView;
import com.qh.yyw.R;

import java.util.List;
import java.util.Map;

public class FilterGroupAdapter extends RecyclerView.Adapter {

    public interface OnGroupExpandListener {
        void onGroupExpand(int idx);
    }

    class FilterGroupViewHolder extends RecyclerView.ViewHolder {
        ImageView arrowIcon;
        TextView nameText;
        RelativeLayout headerLayout;
        MyGridView attribGrid;
        /**
         * Holds NO_POSITION until the first bind; bindGroupViewHolder compares it with the new
         * position to detect reuse.
         */
        int groupPosition = RecyclerView.NO_POSITION; // the group this row last showed

        FilterGroupViewHolder(View view) {
            super(view);

            arrowIcon = (ImageView) view.findViewById(R.id.ivArrowRight);
            nameText = (TextView) view.findViewById(R.id.tvAttribName);
            headerLayout = (RelativeLayout) view.findViewById(R.id.layFilterAttrib);
            attribGrid = (MyGridView) view.findViewById(R.id.lvAttribute);
        }
    }

    // 属性分组列表
    private List<Map<String, Object>> attribGroups;
    // 上下文
    private Context context;

    // 点击展开分组时的回调
    private OnGroupExpandListener expandListener;

    public FilterGroupAdapter(Context context, List<Map<String, Object>> attribGroups) {
        this.attribGroups = attribGroups;
        this.context = context;
    }

    public FilterGroupAdapter(OnGroupExpandListener listener) {
        expandListener = listener;
    }

    public void setOnGroupExpandListener(OnGroupExpandListener listener) {
        expandListener = listener;
    }

    // 分组数据变化后刷新列表
    public void refreshData() {
        // Rebinds every row; call it after changing the attribGroups list, which the adapter holds
        // by reference.
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createGroupViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder,
                                       @SuppressLint("RecyclerView") int position) {
        bindGroupViewHolder((FilterGroupViewHolder) viewHolder, position);
    }

    @SuppressLint("InflateParams")
    @NonNull
    public FilterGroupViewHolder createGroupViewHolder(@NonNull ViewGroup parent,
                                                                 int viewType) {
        // 实例化分组展示布局
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_product_filter, null);
        return new FilterGroupViewHolder(view);
    }

    public void bindGroupViewHolder(@NonNull final FilterGroupViewHolder holder,
                                  @SuppressLint("RecyclerView") final int position) {
        // Each group needs a "name"; toString turns the stored Object into the header text.
        holder.nameText.setText(attribGroups.get(position).get("name").toString());
        // A row that showed another group, opened or not, shows this one closed.
        if (holder.groupPosition != RecyclerView.NO_POSITION && holder.groupPosition != position) {
            holder.attribGrid.setVisibility(View.GONE);
            holder.arrowIcon.setBackground(context.getResources().getDrawable(R.mipmap.icon_arrow_down));
        }
        holder.groupPosition = position;
        // A new click listener is made on each bind, so the captured position always matches the
        // group now shown.
        holder.headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening only notifies the listener and turns the arrow up; the grid's visibility
                // is not changed here. Closing hides the grid and turns the arrow down.
                if (holder.attribGrid.getVisibility() == View.GONE) {
                    expandListener.onGroupExpand(position);
                    holder.arrowIcon.setBackground(context.getResources().getDrawable(R.mipmap.icon_arrow_up));
                } else {
                    holder.attribGrid.setVisibility(View.GONE);
                    holder.arrowIcon.setBackground(context.getResources().getDrawable(R.mipmap.icon_arrow_down));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return attribGroups.size();
    }
}
