package com.qh.yyw.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.qh.yyw.R;

public class DialogCustomProgress extends Dialog
{
    public DialogCustomProgress(Context context){
        super(context);
    }

    private DialogCustomProgress(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Each call returns a new dialog.
     */
    public static DialogCustomProgress create(Context context){
        DialogCustomProgress dialog = new DialogCustomProgress(context, R.style.CustomProgressDialog);
        dialog.setContentView(R.layout.layout_loading_error);

        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;

        return dialog;
    }

    /**
     * hint must not be null. An empty hint hides the text view. create() must have run first. It
     * works on the instance it is called on.
     */
    public void setLoadHint(String hint){
        TextView txtHint = (TextView) findViewById(R.id.txtLoadHint);
        if(hint.length() > 0){
            txtHint.setText(hint);
            txtHint.setVisibility(View.VISIBLE);
        }
        else {
            txtHint.setVisibility(View.GONE);
        }

    }
}
