/*
 * Collects an order memo in a centred dialog and hands the text to a caller-supplied listener. The
 * constructor caps the input length with a LengthFilter, shows that cap in the hint, and wires the
 * confirm and cancel labels. Confirm only proceeds with non-empty text; otherwise it shows an
 * error toast and keeps the dialog open. The listener field is read at click time and invoked
 * directly, so setListener must be called before the user can press confirm.
 */
package com.qh.yyw.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.qh.yyw.R;

/**
 * 订单留言对话框
 */
public class MemoInputDialog extends Dialog {
    private View contentView;

    public void setListener(MemoConfirmListener listener) {
        this.listener = listener;
    }

    private MemoConfirmListener listener;

    /**
     * Receives the entered memo once, after the dialog has already been dismissed.
     */
    public interface MemoConfirmListener {
        public void onConfirm(String content);
    }

    @SuppressLint("InflateParams")
    public MemoInputDialog(@NonNull final Context context, final int MaxTextLength) {
        super(context, R.style.Dialog);
        this.contentView = LayoutInflater.from(context).inflate(R.layout.layout_add_message, null);
        setContentView(this.contentView);

        final EditText memoEdit = (EditText) this.contentView.findViewById(R.id.edit_BuyMemo);

        // LengthFilter rejects characters beyond MaxTextLength as they are typed, and it cuts
        // pasted text to fit. For example, with 50 the hint ends in 50 and a 51st character is not
        // accepted.
        InputFilter[] filters = {new InputFilter.LengthFilter(MaxTextLength)};
        memoEdit.setFilters(filters); // 设置输入范围
        memoEdit.setHint("还可以输入" + MaxTextLength + "字");

        memoEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        TextView confirm = (TextView) this.contentView.findViewById(R.id.tv_ok);
        TextView cancel = (TextView) this.contentView.findViewById(R.id.cancel);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Length is checked without trimming, so a memo made only of spaces counts as
                // non-empty and is accepted.
                if (memoEdit.getText().length() > 0) {
                    // Dismiss runs before onConfirm, so the dialog is already closed when the
                    // listener runs.
                    MemoInputDialog.this.dismiss();
                    MemoInputDialog.this.listener.onConfirm(memoEdit.getText().toString());
                } else {
                    // 提示留言信息有误
                    Toast.makeText(context, context.getResources().getString(R.string.OrderDetail_AddMemoErr), Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MemoInputDialog.this.dismiss();
            }
        });
    }

    @Override
    public void show() {
        WindowManager.LayoutParams wParams = getWindow().getAttributes();
        getWindow().setAttributes(wParams);
        // The window is centred, unlike the bottom sheets in this package, while onStart still
        // plays the bottom slide-in animation.
        getWindow().getAttributes().gravity = Gravity.CENTER;
        super.show();
    }

    @Override
    protected void onStart() {
        Animation push_bottom_in = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
        this.contentView.startAnimation(push_bottom_in);
        super.onStart();
    }
}
