/*
 * Lists product specifications as name and value rows in a bottom sheet that fills the screen
 * width and slides in on start. The constructor stores the spec list, inflates the layout and
 * calls setupSpecList. For a non-empty list, setupSpecList binds SpecAdapter to the ListView. For
 * an empty list, it replaces the whole window content with a placeholder view. The adapter reads
 * the specs field on every call, so rows reflect that list's contents at the moment they are
 * drawn.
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
import com.qh.widget.NullDataLayout;
import com.qh.yyw.R;

import java.util.List;
import java.util.Map;

public class ProductParamDialog extends Dialog {

    private View contentView;
    private Context context;
    /**
     * Each map is expected to hold the keys name and value; a missing key reaches setText as null,
     * which leaves that text view empty.
     */
    private List<Map<String, String>> specs;
    private ListView specListView;

    @SuppressLint("InflateParams")
    public ProductParamDialog(Context context, List<Map<String, String>> specs) {
        super(context, R.style.Dialog);
        this.context = context;
        this.specs = specs;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_product_parameter, null);
        setContentView(contentView);

        getWindow().getAttributes().gravity = Gravity.BOTTOM;
        specListView = (ListView) findViewById(R.id.listSpec);
        // Must run after specListView is looked up, because the non-empty branch sets its adapter.
        setupSpecList();
        contentView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void show() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Full screen width is reapplied each time show is called, before the window becomes
        // visible.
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

    private void setupSpecList() {
        // Specs must be non-null. With zero entries the placeholder becomes the window's only
        // content, so the inflated layout is no longer shown, including its close label.
        if (specs.size() == 0) {
            NullDataLayout nullDataLayout = new NullDataLayout(context);
            nullDataLayout.setTextTip(context.getString(R.string.productDetail_Null_Data_Spec));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            setContentView(nullDataLayout);
        } else {
            SpecAdapter adapter = new SpecAdapter();
            specListView.setAdapter(adapter);
        }
    }

    class SpecAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return specs.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, not the row's map.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint({"ViewHolder", "InflateParams"})
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_product_spec, null);
            TextView tvInfo1 = (TextView) convertView.findViewById(R.id.tvInfo1);
            TextView tvInfo2 = (TextView) convertView.findViewById(R.id.tvInfo2);
            tvInfo1.setText(specs.get(position).get("name"));
            tvInfo2.setText(specs.get(position).get("value"));
            return convertView;
        }
    }
}
