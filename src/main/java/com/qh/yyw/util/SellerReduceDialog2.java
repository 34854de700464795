/*
 * Shows a read-only bottom dialog listing a product's spend-threshold discount offers, where each
 * row shows the threshold and discount, the offer name and its validity dates, read from the given
 * maps. The list area is sized for at most five rows, and beyond that the ListView scrolls. Only
 * the close button reacts to input.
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
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.qh.utils.CommonUtils;
import com.qh.yyw.R;

import java.util.List;
import java.util.Map;

/**
 * 作用：商品满减信息
 */
public class SellerReduceDialog2 extends Dialog {
    private Context context;
    private View rootView;

    private static final int MAX_VISIBLE_ROWS = 5;

    @SuppressLint("InflateParams")
    public SellerReduceDialog2(Context context, List<Map<String, String>> reduces) {
        super(context, R.style.Dialog);

        this.context = context;
        this.rootView = LayoutInflater.from(this.context).inflate(R.layout.dialog_seller_reduce, null);

        setContentView(this.rootView);

        // The gravity is written into the window's attributes object and takes effect when show()
        // passes that object to setAttributes.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;

        LinearLayout layList = rootView.findViewById(R.id.layList);
        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) layList.getLayoutParams();
        // Each row takes the item height dimension plus 12 dp: 3 offers give 3 rows, 8 offers give
        // 5, and an empty list gives a height of 0.
        if (reduces.size() < MAX_VISIBLE_ROWS) {
            listParams.height = (context.getResources().getDimensionPixelSize(R.dimen.item_seller_reduce_height)
                    + CommonUtils.dpToPx(this.context, 12)) * reduces.size();
        } else {
            listParams.height = (context.getResources().getDimensionPixelSize(R.dimen.item_seller_reduce_height)
                    + CommonUtils.dpToPx(this.context, 12)) * MAX_VISIBLE_ROWS;
        }
        layList.setLayoutParams(listParams);

        ListView lvReduce = rootView.findViewById(R.id.lvReduce);
        lvReduce.setAdapter(new ReduceAdapter(reduces));

        TextView closeButton = rootView.findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // Sets the window to the full screen width each time before it is shown.
        layoutParams.width = CommonUtils.getScreenWidth(context);
        getWindow().setAttributes(layoutParams);

        super.show();
    }

    @Override
    protected void onStart() {
        // The slide-in animation is played on the content view each time the dialog starts.
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
        this.rootView.startAnimation(animation);

        super.onStart();
    }

    private class ReduceAdapter extends BaseAdapter {
        List<Map<String, String>> items;

        ReduceAdapter(List<Map<String, String>> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A reused row view keeps its old texts, so all three fields are set again on each
            // call.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.list_seller_reduce, null);
            }

            TextView tvFavour = view.findViewById(R.id.tvFavour);
            // The threshold and the discount are passed to the format string in that order.
            tvFavour.setText(String.format(context.getString(R.string.ShoppingCart_FavourTitle), this.items.get(i).get("mnyLimit"), this.items.get(i).get("mnyFavour")));

            TextView tvFavName = view.findViewById(R.id.tvFavName);
            tvFavName.setText(String.format(context.getString(R.string.ShoppingCart_ListFavourHint), this.items.get(i).get("name")));

            TextView tvTime = view.findViewById(R.id.tvTime);
            tvTime.setText(String.format(context.getResources().getString(R.string.ShoppingCart_ListTimeHint),
                    CommonUtils.toDateOnlyString(this.items.get(i).get("timeBegin")), CommonUtils.toDateOnlyString(this.items.get(i).get("timeEnd"))));

            return view;
        }
    }
}
