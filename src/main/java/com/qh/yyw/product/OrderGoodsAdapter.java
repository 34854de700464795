/*
 * Shows the goods of an order as RecyclerView rows, each with an image, a title, a price and
 * counts worked out from a separate SKU list. Unless showAll is set, rows are capped at
 * maxShowCount, and whether each row's detail button is visible depends on whether the list fits
 * within that cap. Clicks reach an OnGoodsClickListener with the row's view, whose tag holds the
 * goods id.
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

import com.qh.utils.GlideUtils;
import com.qh.utils.CommonUtils;
import com.qh.yyw.R;

import java.util.List;
import java.util.Map;

/**
 * 订单列表的商品Adapter
 */

public class OrderGoodsAdapter extends RecyclerView.Adapter {

    public interface OnGoodsClickListener {
        void onGoodsClick(View view);

        void onGoodsLongClick(View view);
    }

    class GoodsViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        ImageView goodsImage;
        TextView titleText, priceText, countText;
        RelativeLayout goodsLayout;
        /**
         * Taken from the adapter when the holder is created, so it is whatever
         * setOnItemClickListener had set at that moment.
         */
        OnGoodsClickListener clickListener;
        TextView detailButton;

        GoodsViewHolder(View view, OnGoodsClickListener listener) {
            super(view);

            goodsImage = (ImageView) view.findViewById(R.id.imgPhoto);
            titleText = (TextView) view.findViewById(R.id.txtTitle);
            priceText = (TextView) view.findViewById(R.id.tvBuyPrice);
            countText = (TextView) view.findViewById(R.id.tvProductCount);
            goodsLayout = (RelativeLayout) view.findViewById(R.id.layout);
            detailButton = (TextView) view.findViewById(R.id.viewGoods);

            clickListener = listener;
            // Sends row clicks to onClick below; bindGoodsViewHolder may later replace this with
            // its own click listener.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onGoodsClick(v);
        }

        @Override
        public boolean onLongClick(View view) {
            clickListener.onGoodsLongClick(view);
            return true;
        }
    }

    // 订单数据列表
    private List<Map<String, String>> goodsList;
    /**
     * Each SKU map needs "id" and "num", and several entries may share one goods id.
     */
    private List<Map<String, String>> skuList;
    private Context context;
    private OnGoodsClickListener itemClickListener;
    private int maxShowCount;
    /**
     * Without showAll, at most maxShowCount rows are shown. setShowAll does not notify the
     * adapter, so the caller must refresh the list for the change to appear.
     */
    private boolean showAll;

    public OrderGoodsAdapter(Context context, List<Map<String, String>> goodsList, List<Map<String, String>> skuList, int maxShowCount, boolean showAll) {
        this.context = context;
        this.goodsList = goodsList;
        this.skuList = skuList;
        this.maxShowCount = maxShowCount;
        this.showAll = showAll;
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createGoodsViewHolder(parent, viewType);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder,
                                       @SuppressLint("RecyclerView") int position) {
        bindGoodsViewHolder((GoodsViewHolder) viewHolder, position);
    }

    @SuppressLint("InflateParams")
    @NonNull
    public OrderGoodsAdapter.GoodsViewHolder createGoodsViewHolder(@NonNull ViewGroup parent,
                                                                 int viewType) {
        // 实例化商品展示布局
        View view = LayoutInflater.from(this.context).inflate(R.layout.recycle_order_list_goods, null);
        return new OrderGoodsAdapter.GoodsViewHolder(view, itemClickListener);
    }

    @SuppressLint("DefaultLocale")
    public void bindGoodsViewHolder(@NonNull final OrderGoodsAdapter.GoodsViewHolder holder,
                                  @SuppressLint("RecyclerView") int position) {

        GlideUtils.loadImage(context,  goodsList.get(position).get("image"), holder.goodsImage);
        holder.titleText.setText(goodsList.get(position).get("title"));
        holder.priceText.setText(String.format("￥%.2f", CommonUtils.toDoubleOrZero(goodsList.get(position).get("money"))));

        // countNums counts the SKU entries whose id matches this goods, and countShu sums their
        // "num" values. Entries {id 7, num 2} and {id 7, num 3} give a goods with id 7 the counts
        // 2 and 5.
        int countNums = 0;
        int countShu = 0;
        for (int j = 0; j < skuList.size(); j++) {
            if (skuList.get(j).get("id").equals(goodsList.get(position).get("id"))) {
                countNums++;
                countShu += CommonUtils.toIntOrZero(skuList.get(j).get("num"));
            }
        }
        holder.countText.setText(String.format(context.getString(R.string.OrderList_ProductNums),
                countNums, countShu));

        // The listener receives only the view, so this id tag is how it tells which goods was
        // tapped.
        holder.itemView.setTag(goodsList.get(position).get("id"));
        // When a listener is set at bind time, it replaces the holder's own click handler and uses
        // the adapter's current listener.
        if (itemClickListener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.getAdapterPosition();
                    itemClickListener.onGoodsClick(holder.itemView);
                }
            });
        }

        // If every goods fits within the cap, the last row hides the detail button; otherwise
        // every row shows it. With maxShowCount 3, two goods give a visible button and then a
        // hidden one, while five goods give three rows that all show it.
        if (goodsList.size() <= maxShowCount) {
            if (position == goodsList.size() - 1) {
                holder.detailButton.setVisibility(View.GONE);
            } else {
                holder.detailButton.setVisibility(View.VISIBLE);
            }
        } else {
            holder.detailButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // With maxShowCount 3 and five goods this returns 3, or 5 when showAll is set.
        if (showAll) {
            return goodsList.size();
        }
        return Math.min(maxShowCount, goodsList.size());
    }

    public void setOnItemClickListener(OnGoodsClickListener listener) {
        itemClickListener = listener;
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
    }
}
