/*
 * Shows the logged-in user's push notification switches and quiet-time range, fetched from the
 * server with the getPushSwitch call and rebuilt into a list of rows. loadSwitches parses the
 * reply into switchBean, which showSwitches and toggleSwitch both read afterwards, so rows exist
 * only once a load has succeeded. Tapping an editable row sends setPushSwitch with just that one
 * switch plus the current time range, and the row's icon flips only after the server answers with
 * success. The time row opens PushTimeActivity with the bean's begin and end times, and returning
 * from it reloads everything.
 */
package com.qh.yyw;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.qh.common.Constants;
import com.qh.utils.CommonUtils;
import com.qh.utils.HandlerThread;
import com.qh.widget.MyActivity;
import com.qh.yyw.bean.PushSwitchBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetPushActivity extends MyActivity {

    /**
     * Last parsed server reply; null until the first getPushSwitch call succeeds, and replaced on
     * every reload.
     */
    private PushSwitchBean switchBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_push);
        showBackTitle(R.string.Title_SetPush);
        RelativeLayout layTimePeriod = findViewById(R.id.layTimePeriod);
        layTimePeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentTime = new Intent(SetPushActivity.this, PushTimeActivity.class);
                // Reads switchBean at click time, so the values passed are those of the most
                // recent successful load.
                intentTime.putExtra("beginTime", switchBean.getTimeBegin());
                intentTime.putExtra("endTime", switchBean.getTimeEnd());
                startActivity(intentTime);
            }
        });
        loadSwitches();
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs each time the activity comes back from being stopped, for instance after
        // PushTimeActivity closes, so edits made there are fetched again instead of being kept
        // from the old reply.
        loadSwitches();
    }

    public void loadSwitches() {
        HandlerThread ht = new HandlerThread(this);
        // The loading view covers the content frame while the request runs.
        ht.bindLoadingView((FrameLayout) findViewById(R.id.layAll), (LinearLayout) findViewById(R.id.layDispAll));
        ht.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) throws Exception {
                Gson gson = new Gson();
                // Only the returnData object of the reply is mapped onto PushSwitchBean; the rest
                // of the envelope is dropped.
                switchBean = gson.fromJson(response.getJSONObject("returnData").toString(),
                        PushSwitchBean.class);
                showSwitches();
            }

            @Override
            public void onFailure(int kind, int code, String errMsg) {
            }
        });
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("userKey", Constants.userToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The token is sent as userKey; a JSONException from put is only printed, and the request
        // still goes out with whatever was added.
        ht.requestWithLoading(true, "getPushSwitch", jsonParam.toString());
    }

    @SuppressLint("SetTextI18n")
    private void showSwitches() {
        LinearLayout laySwitchList = findViewById(R.id.laySwitchList);
        // Clearing first keeps repeated loads from stacking duplicate rows.
        laySwitchList.removeAllViews();
        for (int i = 0; i < switchBean.getSwitchList().size(); i++) {
            View viewOneSwitch = getLayoutInflater().inflate(R.layout.layout_push_switch, null);
            RelativeLayout layPushSwitch = viewOneSwitch.findViewById(R.id.layPushSwitch);
            View viewPushSwitch = viewOneSwitch.findViewById(R.id.viewPushSwitch);
            TextView tvPushSwitch = viewOneSwitch.findViewById(R.id.tvPushSwitch);
            ImageView ivPushSwitch = viewOneSwitch.findViewById(R.id.ivPushSwitch);
            // Only the first row hides viewPushSwitch, so with three switches rows two and three
            // show it and row one does not.
            if (i == 0)
                viewPushSwitch.setVisibility(View.GONE);
            else
                viewPushSwitch.setVisibility(View.VISIBLE);
            layPushSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // an empty tag marks a switch that cannot be modified
                    if (view.getTag().toString().length() <= 0)
                        CommonUtils.showToast(SetPushActivity.this,
                                getString(R.string.SetPush_DiskableModifyHint));
                    else
                        toggleSwitch(view.getTag().toString(), ivPushSwitch);
                }
            });
            tvPushSwitch.setText(switchBean.getSwitchList().get(i).getName());
            // The row tag carries the switch id for editable switches and an empty string for
            // locked ones; the click listener reads that tag to choose between toggling and the
            // hint toast.
            if (switchBean.getSwitchList().get(i).isModify()) {
                ivPushSwitch.setBackground(getResources().getDrawable(R.drawable.checkbox_push_selector));
                ivPushSwitch.setSelected(switchBean.getSwitchList().get(i).isStatus());
                layPushSwitch.setTag(switchBean.getSwitchList().get(i).getId());
            } else {
                ivPushSwitch.setBackground(getResources().getDrawable(R.mipmap.icon_check_push_lock));
                layPushSwitch.setTag("");
            }
            laySwitchList.addView(viewOneSwitch);
        }
        // A stored end of 24:00 is rewritten in the bean itself, so the label reads for example
        // 22:00 - 23:59, and later setPushSwitch requests and the time screen also get 23:59.
        if (switchBean.getTimeEnd().equals("24:00"))
            switchBean.setTimeEnd("23:59");
        TextView tvPushTime = findViewById(R.id.tvPushTime);
        tvPushTime.setText(switchBean.getTimeBegin() + " - " + switchBean.getTimeEnd());
    }

    /**
     * The icon's selected state stands for the switch's current value, so the request asks for its
     * opposite.
     */
    private void toggleSwitch(String id, final ImageView icon) {
        final HandlerThread ht = new HandlerThread(this);
        ht.setCallback(new HandlerThread.ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                icon.setSelected(!icon.isSelected());
            }

            @Override
            public void onFailure(int kind, int code, String errMsg) {
            }
        });
        JSONObject jsonParam = new JSONObject();
        try {
            jsonParam.put("userKey", Constants.userToken);
            JSONObject jsonItem = new JSONObject();
            jsonItem.put("id", id);
            // With the icon currently selected (on), status is sent as false; the same negation is
            // applied to the icon on success.
            jsonItem.put("status", !icon.isSelected());
            JSONArray jArr = new JSONArray();
            jArr.put(jsonItem);
            jsonParam.put("switchList", jArr);
            // The time range goes out with every toggle, taken from the bean after any 24:00
            // rewrite.
            jsonParam.put("timeBegin", switchBean.getTimeBegin());
            jsonParam.put("timeEnd", switchBean.getTimeEnd());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Unlike loadSwitches, no loading view is bound here; only a successful reply changes the
        // icon.
        ht.request(true, "setPushSwitch", jsonParam.toString());
    }
}
