package com.qh.yyw.util;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.qh.yyw.R;

public class DialogCustomProgress extends Dialog
{
    /**
     * Holds the dialog from the latest create() call. setLoadHint works on this instance, not on
     * the one it is called on.
     */
    private static DialogCustomProgress sharedInstance;


    public DialogCustomProgress(Context context){
        super(context);
    }

    private DialogCustomProgress(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Each call replaces the shared instance.
     */
    public static DialogCustomProgress create(Context context){
        sharedInstance = new DialogCustomProgress(context, R.style.CustomProgressDialog);
        sharedInstance.setContentView(R.layout.layout_loading_error);

        sharedInstance.getWindow().getAttributes().gravity = Gravity.CENTER;

        return sharedInstance;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {


        if (null == sharedInstance)
            return;

    }

    /**
     * hint must not be null. An empty hint hides the text view. create() must have run first.
     */
    public void setLoadHint(String hint){
        TextView txtHint = (TextView) sharedInstance.findViewById(R.id.txtLoadHint);
        if(hint.length() > 0){
            txtHint.setText(hint);
            txtHint.setVisibility(View.VISIBLE);
        }
        else {
            txtHint.setVisibility(View.GONE);
        }

    }
}
