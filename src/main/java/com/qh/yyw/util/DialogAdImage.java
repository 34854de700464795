/*
 * Shows a full-screen ad image dialog as soon as the four-argument constructor runs. That
 * constructor inflates the layout, starts the image load, shows the dialog and records the ad id.
 * Showing goes through the overridden show(), which widens the window to the screen width, and
 * then through Dialog's own onCreate and onStart. Those clear the background, bind the two click
 * handlers and slide the view in. The AdCallback decides whether an image tap hides the dialog,
 * and it is told when the close button is pressed.
 */
package com.qh.yyw.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.qh.utils.CommonUtils;
import com.qh.utils.GlideUtils;
import com.qh.yyw.R;

public class DialogAdImage extends Dialog
{
    Context context;

    /**
     * Image URL handed to GlideUtils; it stays empty unless the constructor gets a non-empty one.
     */
    private String imageUrl = "";
    private String adId = "";
    private AdCallback callback = null;
    private View adView;

    /**
     * Supplied by the caller: canDismiss is asked on each image tap, and onClose runs after each
     * close-button tap.
     */
    public interface AdCallback
    {
        boolean canDismiss();
        void onClose();
    }


    public DialogAdImage(Context context)
    {
        super(context);
        this.context = context;
    }

    protected DialogAdImage(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
    }

    public DialogAdImage(Context context, int theme)
    {
        super(context, theme);
    }

    /**
     * 构造函数
     * @param context 上下文
     */
    public DialogAdImage(Context context, String imageUrl, String adId, AdCallback callback)
    {
        // imageUrl must not be null; an empty one leaves the field at its empty default.
        super(context, R.style.CustomProgressDialog);

        if (imageUrl.length() > 0)
            this.imageUrl = imageUrl;

        this.adId = adId;
        this.context = context;
        this.callback = callback;

        // Runs in the constructor so adView exists before onCreate binds listeners to it; the
        // dialog shows at once.
        initView();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A transparent window background plus a match-parent layout lets the inflated ad view
        // fill the screen.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);

        // Tapping the image consults canDismiss.
        bindClickListeners();
    }

    private void bindClickListeners() {
        adView.findViewById(R.id.ivAdImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DialogAdImage.this.callback.canDismiss()) {
                    DialogAdImage.this.hide();
                }
            }
        });

        adView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The close button hides the dialog without asking canDismiss, then notifies the
                // callback.
                DialogAdImage.this.hide();
                DialogAdImage.this.callback.onClose();
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initView()
    {
        adView = View.inflate(context, R.layout.dialog_adview, null);
        setContentView(adView);

        ImageView ivAdImage = (ImageView) adView.findViewById(R.id.ivAdImage);
        GlideUtils.loadImage(context, imageUrl, ivAdImage);

        // Goes through the overridden show(), so the window width is set before Dialog.show runs
        // onCreate and onStart.
        DialogAdImage.this.show();

        SharedPreferences sharedPreferences = DialogAdImage.this.context.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Records the ad id under "adid" in the private "data" preferences, so the same ad pops up
        // only once. apply() writes in the background.
        editor.putString("adid", adId);
        editor.apply();
    }

    @Override
    public void show() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = CommonUtils.getScreenWidth(context);
        getWindow().setAttributes(params);

        super.show();
    }

    @Override
    protected void onStart() {
        // Runs on every start, so each showing replays the push_bottom_in slide on adView.
        Animation slideIn = AnimationUtils.loadAnimation(getContext(), R.anim.push_bottom_in);
        slideIn.setInterpolator(new AccelerateDecelerateInterpolator());
        adView.startAnimation(slideIn);
        super.onStart();
    }
}
