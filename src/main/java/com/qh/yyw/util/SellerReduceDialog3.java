/*
 * Shows a screen-wide dialog anchored to the bottom that lists a seller's discount entries, each
 * with a name and a selected marker. The constructor sizes the list container to at most five
 * rows, so longer lists scroll inside it. It then binds the caller's list of maps to an inner
 * adapter. The adapter keeps that same list, so a caller can change it and call refreshList to
 * redraw. The container height set at construction is not recomputed.
 */
package com.qh.yyw.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qh.utils.CommonUtils;
import com.qh.yyw.R;

import java.util.List;
import java.util.Map;

/**
 * 说明：优惠信息查看对话框
 */
public class SellerReduceDialog3 extends Dialog {
    private static final int MAX_VISIBLE_ITEMS = 5; //当项目多余此数值时转为滚动显示
    private Context context;
    private View contentView;
    private ListView listView;
    private ReduceAdapter adapter;

    @SuppressLint("InflateParams")
    public SellerReduceDialog3(Context context, String sellerName, List<Map<String, String>> favours) {
        super(context, R.style.Dialog);
        this.context = context;
        contentView = LayoutInflater.from(this.context).inflate(R.layout.dialog_seller_reduce, null);
        TextView tvSellerName = (TextView) contentView.findViewById(R.id.tvSellearName);
        tvSellerName.setText(sellerName);
        setContentView(contentView);

        if (getWindow() != null)
            getWindow().getAttributes().gravity = Gravity.BOTTOM;

        LinearLayout layList = (LinearLayout) contentView.findViewById(R.id.layList);
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) layList.getLayoutParams();
        // Each row is the item_product_wuliu dimension plus 2 pixels. With a 48 px dimension, 3
        // entries give 150 px and 8 entries are capped at 5 rows, 250 px. Exactly five entries
        // take the else branch with the same result, and an empty list gives height 0.
        if (favours.size() < MAX_VISIBLE_ITEMS) {
            lp.height = (context.getResources().getDimensionPixelSize(R.dimen.item_product_wuliu) + 2) * favours.size();
        } else {
            lp.height = (context.getResources().getDimensionPixelSize(R.dimen.item_product_wuliu) + 2) * MAX_VISIBLE_ITEMS;
        }
        layList.setLayoutParams(lp);

        listView = (ListView) contentView.findViewById(R.id.lvReduce);
        adapter = new ReduceAdapter(favours);
        listView.setAdapter(adapter);

        TextView btnClose = (TextView) contentView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Forwards to the list view; the position passed to the listener indexes the favours list, and
     * getItemId returns that same position.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        listView.setOnItemClickListener(listener);
    }

    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void show() {
        //调整dialog背景大小
        if (getWindow() != null) {
            WindowManager.LayoutParams p = getWindow().getAttributes();
            // The width goes into the window attributes before super.show, so it is in place when
            // the window appears.
            p.width = CommonUtils.getScreenWidth(context);
            getWindow().setAttributes(p);
        }
        super.show();
    }

    @Override
    protected void onStart() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
        contentView.startAnimation(animation);
        super.onStart();
    }

    private class ReduceAdapter extends BaseAdapter {
        List<Map<String, String>> items;

        ReduceAdapter(List<Map<String, String>> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Rows are reused through convertView and inflated only when none is given; the child
            // views are looked up again on every bind.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.list_type_select, null);
            }
            TextView tvReduce = (TextView) view.findViewById(R.id.tvFavour);
            tvReduce.setText(items.get(position).get("name"));
            ImageView ivImage = (ImageView) view.findViewById(R.id.iv_select);
            // Every map must hold a select key, since a missing one makes equals throw a
            // NullPointerException; the value 1 marks the row selected and any other value clears
            // it.
            ivImage.setSelected(items.get(position).get("select").equals("1"));
            return view;
        }
    }
}
