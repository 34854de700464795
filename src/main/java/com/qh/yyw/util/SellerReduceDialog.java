/*
 * Shows one seller's favour rules in a bottom sheet titled with the seller name, at full screen
 * width, sliding in on start. The constructor sizes the list container to fit up to five rows:
 * shorter lists leave no blank space, and longer ones scroll inside a fixed height. FavourAdapter
 * turns each rule map into one sentence. It picks the sentence from string resources by the rule's
 * type and postage flag, then fills it with the rule's value and name.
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

public class SellerReduceDialog extends Dialog {

    private Context context;
    private View contentView;
    /**
     * Cap on the rows the container grows to fit; rows past it are reached by scrolling the
     * ListView.
     */
    private static final int MAX_VISIBLE_ROWS = 5;

    @SuppressLint("InflateParams")
    public SellerReduceDialog(Context context, String sellerName, List<Map<String, String>> favours) {
        super(context, R.style.Dialog);
        this.context = context;
        contentView = LayoutInflater.from(this.context).inflate(R.layout.dialog_seller_reduce, null);
        TextView tvSellearName = (TextView)contentView.findViewById(R.id.tvSellearName);
        tvSellearName.setText(sellerName); // 卖家名称
        setContentView(contentView);

        // getWindow can return null, so gravity here and width in show are only set when a window
        // exists.
        if (this.getWindow()!=null) {
            this.getWindow().getAttributes().gravity = Gravity.BOTTOM;
        }

        LinearLayout layProduct = (LinearLayout)contentView.findViewById(R.id.layList);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)layProduct.getLayoutParams();
        // Height is the row height plus 2 pixels, times the row count capped at MAX_VISIBLE_ROWS.
        // With a 40-pixel row, 3 rules give 3 * 42 = 126 and 8 rules give 5 * 42 = 210. An empty
        // list gives a height of zero.
        if (favours.size()<MAX_VISIBLE_ROWS) {
            params.height = (int) ((context.getResources().getDimensionPixelSize(R.dimen.item_product_favoure_height) + 2) * favours.size()); // 最大5条记录
        } else {
            params.height = (int) ((context.getResources().getDimensionPixelSize(R.dimen.item_product_favoure_height) + 2) * MAX_VISIBLE_ROWS); // 最大5条记录
        }
        layProduct.setLayoutParams(params);

        ListView listView = (ListView)contentView.findViewById(R.id.lvReduce);
        FavourAdapter adapter = new FavourAdapter(favours);
        listView.setAdapter(adapter);

        TextView btnClose = (TextView)contentView.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        if (this.getWindow()!=null) {
            WindowManager.LayoutParams lp = this.getWindow().getAttributes();
            lp.width = CommonUtils.getScreenWidth(this.context);
            this.getWindow().setAttributes(lp);
        }
        super.show();
    }

    @Override
    protected void onStart() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
        contentView.startAnimation(anim);
        super.onStart();
    }

    /**
     * Keeps its own reference to the list passed in, and takes both the count and the row data
     * only from it.
     */
    private class FavourAdapter extends BaseAdapter {
        List<Map<String, String>> favours;

        FavourAdapter(List<Map<String, String>> favours) {
            this.favours = favours;
        }

        @Override
        public int getCount() {
            return favours.size();
        }

        @Override
        public Object getItem(int position) {
            return favours.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row view is reused when the ListView passes one back, so every branch below must
            // set the text to overwrite the old row's content.
            if (convertView == null)
                convertView = LayoutInflater.from(context).inflate(R.layout.list_product_favour, null);
            // A missing or unparsable type or value falls back to zero, so a rule without a type
            // gets the type-0 wording.
            int favourType = CommonUtils.toIntOrZero(favours.get(position).get("type"));
            double favour = CommonUtils.toDoubleOrZero(favours.get(position).get("value"));
            // Every map must contain postage, since equals is called on it directly; only the
            // exact string 1 counts as free postage.
            boolean isFree = favours.get(position).get("postage").equals("1");
            TextView FavourContent = (TextView) convertView.findViewById(R.id.tvFavour);
            // Type 0 picks among three templates. Free postage with a value of 0 shows only the
            // name. Free postage with a value adds that value. Otherwise the limit template takes
            // the value and the name. Any other type uses the member templates.
            if (favourType == 0) {
                if (isFree) { // 包邮
                    if (favour == 0) { // 如果只包邮
                        FavourContent.setText(String.format(context.getResources().getString(R.string.ShoppingCart_FavourLimitPostage2), favours.get(position).get("name")));
                    } else {
                        FavourContent.setText(String.format(context.getResources().getString(R.string.ShoppingCart_FavourLimitPostage), favour, favours.get(position).get("name")));
                    }
                } else { // 不包邮
                    FavourContent.setText(String.format(context.getResources().getString(R.string.ShoppingCart_FavourLimit), favour, favours.get(position).get("name")));
                }
            } else {
                if (isFree) {
                    // The stored value is multiplied by ten before CommonUtils formats it, so 0.85
                    // becomes 8.5 and 0.9 becomes 9.0 at that step.
                    FavourContent.setText(String.format(context.getResources().getString(R.string.ShoppingCart_FavourMemberPostage), CommonUtils.formatDoubleTrimZeros(favour * 10), favours.get(position).get("name")));
                } else {
                    FavourContent.setText(String.format(context.getResources().getString(R.string.ShoppingCart_FavourMember), CommonUtils.formatDoubleTrimZeros(favour * 10), favours.get(position).get("name")));
                }
            }
            return convertView;
        }
    }
}
