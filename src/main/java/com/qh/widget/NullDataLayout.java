/*
 * Builds in code a vertical, centred placeholder for an empty list: a grey tip text and a hidden
 * button. Each child gets a resource id, so screens can find them with findViewById as if they
 * came from XML. setTextTip replaces the default tip.
 */
package com.qh.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qh.yyw.R;

/** The "no data" placeholder (id layNullData): a centred tip text (id tvTip) and a hidden button (id btnNoData). */
public class NullDataLayout extends LinearLayout {
    private final TextView tvTip;

    public NullDataLayout(Context context) {
        super(context);
        setId(R.id.layNullData);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // 160 dp converted to pixels (480 px at density 3.0), so the placeholder keeps a visible
        // height even when its parent wraps content.
        setMinimumHeight((int) (160 * getResources().getDisplayMetrics().density));
        tvTip = new TextView(context);
        tvTip.setId(R.id.tvTip);
        tvTip.setText("暂无数据");
        tvTip.setTextColor(Color.parseColor("#999999"));
        tvTip.setGravity(Gravity.CENTER);
        addView(tvTip, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        Button btnNoData = new Button(context);
        btnNoData.setId(R.id.btnNoData);
        btnNoData.setText("返回首页");
        btnNoData.setVisibility(GONE);
        addView(btnNoData, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setTextTip(String tip) {
        tvTip.setText(tip);
    }
}
