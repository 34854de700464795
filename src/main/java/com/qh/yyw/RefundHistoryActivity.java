/*
 * Shows the history of one refund, chosen by the "id" extra, as a vertical list. onCreate attaches
 * a HistoryAdapter to historyItems and calls loadHistory. The "getRefundHistoryList" response goes
 * to parseHistory, which turns each entry into a map of strings and nested lists and appends it to
 * historyItems. The adapter holds the same list object, so one notifyDataSetChanged after parsing
 * makes the new rows appear. Each row shows who acted, the time, the status, one text line per
 * content item, and up to five thumbnails that open the album viewer.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.MyActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RefundHistoryActivity extends MyActivity {

    /**
     * Refund id from the launching intent, sent as "refundId"; it is null when the extra is
     * absent.
     */
    private String refundId;
    /**
     * Shared by reference with the adapter. parseHistory only appends, so loading twice would list
     * every entry twice.
     */
    private List<Map<String, Object>> historyItems;
    private RefundHistoryActivity.HistoryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refund_history);
        showBackTitle(getString(R.string.Title_Refund_History));
        historyItems = new ArrayList<>();
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        refundId = getIntent().getStringExtra("id");

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new RefundHistoryActivity.HistoryAdapter(this, historyItems);
        // Both listener methods are empty, so row taps do nothing; image taps are handled inside
        // bindHolder.
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        });
        recyclerView.setAdapter(adapter);
        loadHistory();
    }

    /**
     * The failure callback is empty, so on error the list simply stays empty.
     */
    private void loadHistory() {
        HandlerThread hThread = new HandlerThread(this);
        hThread.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                parseHistory(data);
            }

            @Override
            public void onFailure(int status, int errorCode, String message) {
            }
        });
        JSONObject params = new JSONObject();
        try {
            params.put("userKey", Constants.userToken);
            params.put("refundId", refundId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        hThread.request(true, "getRefundHistoryList", params.toString());
    }

    private void parseHistory(JSONObject data) {
        try {
            JSONObject rData = data.getJSONObject("returnData");
            // This guard reads the value as a string. An array reads back as its JSON text, so an
            // empty array gives "[]" and still passes, and the loop below then adds nothing. A
            // missing key throws and is caught below.
            if (rData.getString("historyList").length() > 0) {
                JSONArray array = rData.getJSONArray("historyList");
                for (int i = 0; i < array.length(); i++) {
                    // Each entry becomes a map whose "contentList" and "imageList" values are
                    // themselves lists of maps, which bindHolder casts back to that type.
                    JSONObject item = (JSONObject) array.opt(i);
                    Map<String, Object> history = new HashMap<>();

                    // 0-自己 1-卖家 2-系统
                    history.put("mine", item.getString("mine"));
                    history.put("status", item.getString("status"));
                    history.put("time", item.getString("time"));

                    JSONArray cArray = item.getJSONArray("contentList");
                    List<Map<String, Object>> contentList = new ArrayList<>();
                    for (int j = 0; j < cArray.length(); j++) {
                        JSONObject item2 = (JSONObject) cArray.opt(j);
                        Map<String, Object> content = new HashMap<>();
                        content.put("label", item2.getString("label"));
                        content.put("content", item2.getString("content"));

                        contentList.add(content);
                    }
                    history.put("contentList", contentList);

                    JSONArray imgArray = item.getJSONArray("imageList");
                    List<Map<String, Object>> imageList = new ArrayList<>();
                    for (int j = 0; j < imgArray.length(); j++) {
                        Map<String, Object> image = new HashMap<>();
                        // The image array holds bare URL strings, wrapped here under "imgUrl" so
                        // bindHolder can read them like the other maps.
                        image.put("imgUrl", (String) imgArray.opt(j));

                        imageList.add(image);
                    }
                    history.put("imageList", imageList);

                    historyItems.add(history);
                }

                // Reached only when every entry parses. If the third entry throws, the first two
                // stay in historyItems but no refresh is sent for them.
                adapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Binds each history map to an item_refund_history row; its list is normally the activity's
     * historyItems.
     */
    public class HistoryAdapter extends RecyclerView.Adapter {
        private Context context;
        private List<Map<String, Object>> items;
        private RefundHistoryActivity.OnItemClickListener itemClickListener;

        HistoryAdapter(Context context, List<Map<String, Object>> items) {
            this.context = context;
            this.items = items;
        }

        public void setOnItemClickListener(RefundHistoryActivity.OnItemClickListener listener) {
            this.itemClickListener = listener;
        }

        /**
         * Replaces the list reference, after which the adapter no longer follows historyItems or
         * what parseHistory appends to it.
         */
        public void setItems(List items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // A null list yields zero rows instead of failing.
            if (items == null) return 0;
            return items.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createHolder is the only source of holders and always returns
            // a HistoryViewHolder.
            bindHolder((RefundHistoryActivity.HistoryAdapter.HistoryViewHolder) holder, position);
        }

        public class HistoryViewHolder extends RecyclerView.ViewHolder {
            TextView whoText;
            LinearLayout contentLayout;
            TextView timeText;
            TextView statusText;
            LinearLayout imageLayout;
            /**
             * Fixed pool of five thumbnail views. With more than five images only the first five
             * get thumbnails, though the album opened from them receives every image.
             */
            List<View> imageViews;

            public HistoryViewHolder(View itemView) {
                super(itemView);
                contentLayout = (LinearLayout) itemView.findViewById(R.id.layContentList);
                imageLayout = (LinearLayout) itemView.findViewById(R.id.ll_imageList);
                whoText = (TextView) itemView.findViewById(R.id.tv_historywho);
                timeText = (TextView) itemView.findViewById(R.id.tv_historyTime);
                statusText = (TextView) itemView.findViewById(R.id.tv_refundStatus);

                /*保存图像*/
                imageViews = new ArrayList<>();
                imageViews.add(itemView.findViewById(R.id.iv_01));
                imageViews.add(itemView.findViewById(R.id.iv_02));
                imageViews.add(itemView.findViewById(R.id.iv_03));
                imageViews.add(itemView.findViewById(R.id.iv_04));
                imageViews.add(itemView.findViewById(R.id.iv_05));
            }
        }

        @NonNull
        public RefundHistoryActivity.HistoryAdapter.HistoryViewHolder createHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_refund_history, parent, false);
            return new RefundHistoryActivity.HistoryAdapter.HistoryViewHolder(view);
        }

        @SuppressLint("SetTextI18n")
        public void bindHolder(@NonNull RefundHistoryActivity.HistoryAdapter.HistoryViewHolder holder, final int position) {
            // A "mine" value other than the three handled ones matches no case. whoText then keeps
            // whatever a recycled row last set.
            String who = items.get(position).get("mine").toString();
            switch (who) {
                case "0":
                    holder.whoText.setText("自己");
                    break;
                case "1":
                    holder.whoText.setText("卖家");
                    break;
                case "2":
                    holder.whoText.setText("系统");
                    break;
            }
            holder.timeText.setText(items.get(position).get("time").toString());
            holder.statusText.setText(items.get(position).get("status").toString());

            // Rows are recycled, so earlier content lines are cleared before new ones are added;
            // without this each rebind would stack more lines.
            holder.contentLayout.removeAllViews();
            final List<Map<String, Object>> contentList = (List<Map<String, Object>>) items.get(position).get("contentList");
            for(int i = 0; i < contentList.size(); i++) {
                TextView textView = new TextView(context);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, CommonUtils.dpToPx(context, 5.0),0,0);
                textView.setLayoutParams(params);
                textView.setTextColor(RefundHistoryActivity.this.getResources().getColor(R.color.color33));
                // Each line reads label, a full-width colon, then content, at 12sp with a 5dp top
                // gap.
                textView.setText((String) contentList.get(i).get("label") + "：" + (String) contentList.get(i).get("content"));
                holder.contentLayout.addView(textView);
            }

            final List<Map<String, Object>> imageList = (List<Map<String, Object>>) items.get(position).get("imageList");
            // With two images, iv_01 and iv_02 show them and iv_03 to iv_05 become INVISIBLE,
            // keeping their space. With none, the whole strip is GONE.
            if(imageList.size() > 0) {
                holder.imageLayout.setVisibility(View.VISIBLE);
                for(int i = 0; i < holder.imageViews.size(); i++) {
                    final ImageView imageView = (ImageView) holder.imageViews.get(i);
                    if(i < imageList.size()) {
                        // display images
                        imageView.setVisibility(View.VISIBLE);
                        Map<String, Object> image = imageList.get(i);
                        GlideUtils.loadImage(context, (String)image.get("imgUrl"), imageView);
                        // The index is kept on the view as a string tag and parsed back on click,
                        // so tapping iv_02 opens the album at "pos" 1.
                        imageView.setTag(R.id.tag_refund_history_image, "" + i);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(RefundHistoryActivity.this, DisplayAlbumActivity.class);
                                int idx = CommonUtils.toIntOrZero(v.getTag(R.id.tag_refund_history_image).toString());
                                intent.putExtra("pos", idx);
                                // The album expects each URL under "image", so the list is rebuilt
                                // from imageList on every tap. An ArrayList of HashMaps is
                                // Serializable, which lets it travel as an extra.
                                List<Map<String, Object>> data = new ArrayList<>();
                                for(int i = 0; i < imageList.size(); i++) {
                                    Map<String, Object> item = new HashMap<>();
                                    item.put("image", (String)imageList.get(i).get("imgUrl"));
                                    data.add(item);
                                }
                                intent.putExtra("AlbumData", (Serializable)data);
                                RefundHistoryActivity.this.startActivity(intent);
                            }
                        });
                    }
                    else {
                        // Hides thumbnails beyond this entry's count, including any a recycled row
                        // still shows from an earlier entry.
                        imageView.setVisibility(View.INVISIBLE);
                    }
                }
            }
            else {
                holder.imageLayout.setVisibility(View.GONE);
            }
        }

    }

}
