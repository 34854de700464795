/*
 * Shows a bottom dialog listing a seller's coupons, each with its amount, spending threshold,
 * name, validity dates and a receive button whose label and enabled state come from the item's
 * "status". Tapping the button sends a "setUserCollectFavour" request with the user token and the
 * coupon id. On success the item is marked received in the caller's list, the list is redrawn, and
 * all coupons are passed back to the listener as JSON text. The list area is sized for at most
 * three rows, and setListener must be called before a receive can succeed, because the success
 * path calls the listener directly.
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
import android.widget.Toast;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;
import com.qh.yyw.R;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 作用：商家优惠领取对话框
 */
public class SellerFavourDialog extends Dialog {
    /**
     * Receives the JSON array text of every coupon after one has been received.
     */
    public interface FavourReceiveListener {
        void onFavourReceived(String modifiedFavours);
    }
    private Context context;
    private FavourAdapter adapter;
    private View rootView;
    /**
     * The caller's list is kept by reference and status changes are written into its maps, so the
     * caller's data changes too.
     */
    private List<Map<String, String>> favours;
    private FavourReceiveListener listener = null;

    private static final int MAX_VISIBLE_ROWS = 3;

    @SuppressLint("InflateParams")
    public SellerFavourDialog(Context context, List<Map<String, String>> favours) {
        super(context, R.style.Dialog);

        this.context = context;
        this.favours = favours;
        this.rootView = LayoutInflater.from(this.context).inflate(R.layout.dialog_seller_favour, null);

        setContentView(this.rootView);

        // The gravity is written into the window's attributes object, and show() later passes that
        // same object to setAttributes.
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;

        LinearLayout layList = rootView.findViewById(R.id.layList);
        LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) layList.getLayoutParams();
        // Each row takes the item height dimension plus 12 dp. With 2 coupons the area is 2 rows
        // tall, with 5 it stays at 3 rows and the list scrolls, and an empty list gives a height
        // of 0.
        if (this.favours.size() < MAX_VISIBLE_ROWS) {
            listParams.height = (context.getResources().getDimensionPixelSize(R.dimen.item_seller_favoure_height)
                    + CommonUtils.dpToPx(this.context, 12)) * this.favours.size();
        } else {
            listParams.height = (context.getResources().getDimensionPixelSize(R.dimen.item_seller_favoure_height)
                    + CommonUtils.dpToPx(this.context, 12)) * MAX_VISIBLE_ROWS;
        }
        layList.setLayoutParams(listParams);

        ListView lvFavour = rootView.findViewById(R.id.lvFavour);

        this.adapter = new FavourAdapter(this.favours);
        lvFavour.setAdapter(this.adapter);

        TextView closeButton = findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SellerFavourDialog.this.dismiss();
            }
        });
    }

    @Override
    public void show() {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.width = CommonUtils.getScreenWidth(context);
        getWindow().setAttributes(layoutParams);

        super.show();
    }

    @Override
    protected void onStart() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
        this.rootView.startAnimation(animation);

        super.onStart();
    }

    private class FavourAdapter extends BaseAdapter {
        List<Map<String, String>> items;

        FavourAdapter(List<Map<String, String>> items) {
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
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A row view may be reused, so every text and the button's label, colour, enabled
            // state and listener are set on each call.
            if (view == null) {
                view = LayoutInflater.from(SellerFavourDialog.this.context).inflate(R.layout.list_seller_favour, null);
            }

            TextView tvMoney = view.findViewById(R.id.tvMoney);
            tvMoney.setText(this.items.get(position).get("mnyFavour"));

            TextView tvReduce = view.findViewById(R.id.tvReduce);
            tvReduce.setText(String.format(SellerFavourDialog.this.context.getResources().getString(R.string.ShoppingCart_ListReduceHint), this.items.get(position).get("mnyLimit")));

            TextView tvName = view.findViewById(R.id.tvName);
            tvName.setText(this.items.get(position).get("name"));

            TextView tvTime = view.findViewById(R.id.tvTime);
            tvTime.setText(String.format(SellerFavourDialog.this.context.getResources().getString(R.string.ShoppingCart_ListTimeHint),
                    CommonUtils.toDateOnlyString(this.items.get(position).get("timeBegin")), CommonUtils.toDateOnlyString(this.items.get(position).get("timeEnd"))));

            TextView receiveButton = view.findViewById(R.id.btnReceive);
            // The coupon id is stored on the button's tag and read back in the click handler.
            receiveButton.setTag(this.items.get(position).get("id"));

            // "1" means already received and "0" means it can still be received; any other value
            // shows the fixed sold-out label with the button disabled. A null status throws,
            // because a switch on a null String fails.
            switch (this.items.get(position).get("status")) {
                case "1":
                    receiveButton.setText(R.string.ShoppingCart_BtnReceiveOk);
                    receiveButton.setTextColor(context.getResources().getColor(R.color.colorTextMain));
                    receiveButton.setEnabled(false);
                    break;
                case "0":
                    receiveButton.setText(R.string.ShoppingCart_BtnReceive);
                    receiveButton.setTextColor(context.getResources().getColor(R.color.colorMain));
                    receiveButton.setEnabled(true);
                    break;
                default:
                    receiveButton.setText("领完了");
                    receiveButton.setTextColor(context.getResources().getColor(R.color.clColorCCC));
                    receiveButton.setEnabled(false);
                    break;
            }

            // A new listener is made on each bind, so the captured position always matches the row
            // now shown.
            receiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String id = view.getTag().toString();
                    receiveFavour(position, id);
                }
            });

            return view;
        }
    }

    /**
     * 领取优惠券
     * @param index 优惠券索引
     * @param favourId 优惠券ID
     */
    private void receiveFavour(final int index, final String favourId) {
        HandlerThread handler = new HandlerThread(this.context, true);
        handler.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                // Uses the index captured at bind time to mark that coupon received in the shared
                // list, then redraws so its button becomes disabled.
                favours.get(index).put("status", "1");
                adapter.notifyDataSetChanged();

                // The listener gets every favour, not just this one, as a JSON array with id,
                // name, times, amounts and status. The received id is forced to status "1".
                JSONArray arrItems = new JSONArray();

                for (int i = 0; i < favours.size(); i++) {
                    JSONObject objItem = new JSONObject();
                    objItem.put("id", favours.get(i).get("id"));
                    objItem.put("name", favours.get(i).get("name"));
                    objItem.put("timeBegin", favours.get(i).get("timeBegin"));
                    objItem.put("timeEnd", favours.get(i).get("timeEnd"));
                    objItem.put("mnyLimit", favours.get(i).get("mnyLimit"));
                    objItem.put("mnyFavour", favours.get(i).get("mnyFavour"));
                    if (favourId.equals(favours.get(i).get("id"))) {
                        objItem.put("status", "1");
                    } else {
                        objItem.put("status", favours.get(i).get("status"));
                    }

                    arrItems.put(objItem);
                }

                listener.onFavourReceived(arrItems.toString());
            }

            @Override
            public void onFailure(int errCode, int errSubCode, String msg) {
                // The server's message is shown as a toast, and an empty message shows nothing.
                if (msg.length() > 0)
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });

        // If put throws, the catch only prints the stack trace and the request is still sent, with
        // the global user token and the coupon id.
        JSONObject params = new JSONObject();
        try {
            params.put("userKey", Constants.userToken);
            params.put("favourId", favourId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        handler.request(true, "setUserCollectFavour", params.toString());
    }

    /**
     * Must be called before a receive can succeed, because the success callback calls the listener
     * without a null check.
     */
    public void setListener(FavourReceiveListener listener) {
        this.listener = listener;
    }
}
