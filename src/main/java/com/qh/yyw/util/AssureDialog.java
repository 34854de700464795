/*
 * Shows a list of assurance entries in a sheet pinned to the bottom of the screen, stretched to
 * full screen width and sliding in each time it starts. The constructor inflates the layout, binds
 * the given list to a vertical RecyclerView through AssureAdapter, and wires the close label to
 * dismiss. show widens the window, and onStart replays the slide-in.
 */
package com.qh.yyw.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.qh.utils.CommonUtils;
import com.qh.yyw.R;
import com.qh.yyw.product.AssureAdapter;

import java.util.List;
import java.util.Map;

public class AssureDialog extends Dialog {

    private View contentView;
    private Context context;

    @SuppressLint("InflateParams")
    public AssureDialog(@NonNull Context context, List<Map<String, String>> assures) {
        super(context, R.style.Dialog);
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_assure_layout, null);
        setContentView(contentView);

        // Gravity is set on the window attributes at construction, and show later writes the same
        // attributes object back with the width added.
        getWindow().getAttributes().gravity = Gravity.BOTTOM;
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        AssureAdapter adapter = new AssureAdapter(context, assures, 2);
        recyclerView.setAdapter(adapter);

        TextView close = (TextView) contentView.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Width is applied just before super.show on every call, so the sheet always spans the
        // screen width that CommonUtils returns.
        lp.width = CommonUtils.getScreenWidth(context);
        getWindow().setAttributes(lp);
        super.show();
    }

    @Override
    protected void onStart() {
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
        contentView.startAnimation(anim);
        super.onStart();
    }
}
