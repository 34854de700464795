/*
 * Shows reduction entries, each with a time range and two amounts, in a bottom sheet that spans
 * the screen width and slides in when started. The constructor keeps the list, inflates the
 * layout, binds an inner ReduceAdapter to a vertical RecyclerView, and makes the close label
 * dismiss. ReduceAdapter reads the shared reduceList field both for its count and for each bound
 * row. That list must therefore be non-null by the time the RecyclerView lays out.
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.qh.utils.CommonUtils;
import com.qh.yyw.R;

import java.util.List;
import java.util.Map;

public class ReduceDialog extends Dialog {

    private View contentView;
    private Context context;
    /**
     * Each map supplies timeBegin, timeEnd, mnyLimit and mnyFavour as strings, and they are shown
     * as given with no formatting applied.
     */
    private List<Map<String, String>> reduceList;

    @SuppressLint("InflateParams")
    public ReduceDialog(@NonNull Context context, List<Map<String, String>> reduceList) {
        super(context, R.style.Dialog);
        this.context = context;
        this.reduceList = reduceList;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_main_reduce_layout, null);
        setContentView(contentView);

        getWindow().getAttributes().gravity = Gravity.BOTTOM;
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(new ReduceAdapter());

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

    class ReduceAdapter extends RecyclerView.Adapter<ReduceAdapter.ReduceViewHolder> {

        @Override
        @NonNull
        public ReduceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating with the parent and attachToRoot false gives the row the RecyclerView's
            // layout params. The RecyclerView then adds the row itself, so it is not attached
            // twice.
            return new ReduceViewHolder(LayoutInflater.from(context).inflate(R.layout.list_product_reduce, parent, false));
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(@NonNull ReduceViewHolder holder, int position) {
            String buyBgn = reduceList.get(position).get("timeBegin");
            String buyEnd = reduceList.get(position).get("timeEnd");
            // The range is plain string concatenation: begin A and end B show as A-B, and a
            // missing key shows the text null on that side.
            holder.timeText.setText(buyBgn + "-" + buyEnd);
            holder.favourText1.setText(reduceList.get(position).get("mnyLimit"));
            holder.favourText2.setText(reduceList.get(position).get("mnyFavour"));
        }

        @Override
        public int getItemCount() {
            return reduceList.size();
        }

        /**
         * Holds the three text views, found once per inflated row, so binding does not search the
         * view tree again.
         */
        class ReduceViewHolder extends RecyclerView.ViewHolder {

            TextView timeText;
            TextView favourText1;
            TextView favourText2;

            ReduceViewHolder(View view) {
                super(view);
                favourText1 = (TextView) view.findViewById(R.id.tvFavour1);
                favourText2 = (TextView) view.findViewById(R.id.tvFavour2);
                timeText = (TextView) view.findViewById(R.id.tvTime);
            }
        }
    }
}
