/*
 * Chooses which product-detail fragment and action button to show from the activity's time window.
 * updateStatus turns the begin and end strings, a clock offset and the remaining buy count into
 * one of six status codes. showStatusFragment and setupActionButton then read that stored status,
 * so updateStatus or setStatus must run before them. Statuses 0 and 1 use the original fragment,
 * and 2 to 5 use the limited-buy fragment. In the limited-buy states other than buying, the button
 * first switches to the original view and then rebinds itself to open spec choice.
 */
package com.qh.yyw.util;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.qh.utils.CommonUtils;
import com.qh.widget.BaseFragment;
import com.qh.yyw.ProductDetailFragmentActivity;
import com.qh.yyw.R;
import com.qh.yyw.fragment.ProductDetailLimitBuyFragment;
import com.qh.yyw.fragment.ProductDetailOrginalFragment;

import java.util.Date;

/**
 * 商品详情的状态，根据活动时间决定显示的Fragment和按钮。
 */
public class ProductDetailStatus {
    /**
     * Both the begin and end strings are parsed with this pattern, so they must match it.
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy/MM/dd HH:mm:ss";
    private static final int STATUS_NORMAL_ORIGINAL = 0;
    private static final int STATUS_NORMAL_COUNTDOWN = 1;
    private static final int STATUS_FAVOUR_COUNTDOWN = 2;
    public static final int STATUS_FAVOUR_BUYING = 3;
    private static final int STATUS_FAVOUR_NO_PRODUCT = 4;
    private static final int STATUS_FAVOUR_FINISH = 5;
    /**
     * Starts at 0, the same value updateStatus gives when there is no end time.
     */
    private int status = STATUS_NORMAL_ORIGINAL;
    private FragmentActivity activity;
    private int productType;
    private int containerId;
    private TextView priceView;
    private Button actionButton;

    public interface StatusListener {
        void onStatusChanged(int status);
    }

    public ProductDetailStatus(FragmentActivity activity, int productType,
            int containerId, TextView priceView, Button actionButton) {
        this.activity = activity;
        this.productType = productType;
        this.containerId = containerId;
        this.priceView = priceView;
        this.actionButton = actionButton;
    }

    /**
     * For example: with offset 0, a window from 10:00 to 12:00, a current time of 11:00 and
     * buyCount 0, the result is STATUS_FAVOUR_NO_PRODUCT (4). At 09:00 the result is 1 for
     * productType 0 and 2 otherwise. At 13:00 it is 0 for productType 0 and 5 otherwise.
     */
    public void updateStatus(String beginTimeStr, String endTimeStr,
            long timeOffset, int buyCount) {
        if (!TextUtils.isEmpty(endTimeStr)) {
            // The device time is shifted by timeOffset milliseconds, and every comparison below
            // uses this shifted time.
            Long curTimeMillis = new Date().getTime() + timeOffset;
            Date curTime = new Date(curTimeMillis);
            Date beginTime = CommonUtils.parseDate(beginTimeStr, DATE_FORMAT_PATTERN);
            if (curTime.before(beginTime)) {
                if (productType == 0) {
                    status = STATUS_NORMAL_COUNTDOWN;
                } else {
                    status = STATUS_FAVOUR_COUNTDOWN;
                }
            } else {
                Date endTime = CommonUtils.parseDate(endTimeStr, DATE_FORMAT_PATTERN);
                if (curTime.before(endTime)) {
                    // Inside the window, only buyCount decides the result; productType is not
                    // checked.
                    if (buyCount > 0) {
                        status = STATUS_FAVOUR_BUYING;
                    } else {
                        status = STATUS_FAVOUR_NO_PRODUCT;
                    }
                } else {
                    if (productType == 0) {
                        status = STATUS_NORMAL_ORIGINAL;
                    } else {
                        status = STATUS_FAVOUR_FINISH;
                    }
                }
            }
        } else {
            // An empty end time always means the plain original view, whatever the begin time is.
            status = STATUS_NORMAL_ORIGINAL;
        }
    }

    public int getStatus() {
        return status;
    }
    
    public void setStatus(int status) {
        this.status = status;
    }
    
    /**
     * replace swaps out whatever is in containerId. commitAllowingStateLoss lets this run even
     * after the activity has saved its state, but the change may then be lost when that state is
     * restored.
     */
    public void showStatusFragment() {
        FragmentManager manager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        BaseFragment fragment = null;
        switch (status) {
        case STATUS_NORMAL_ORIGINAL:
            System.out.println("STATUS_NORMAL_ORIGNAL");
            fragment = ProductDetailOrginalFragment.newInstance(status);
            break;
        case STATUS_NORMAL_COUNTDOWN:
            System.out.println("STATUS_NORMAL_COUNTDOWN");
            fragment = ProductDetailOrginalFragment.newInstance(status);
            break;
        case STATUS_FAVOUR_COUNTDOWN:
            System.out.println("STATUS_FAVOUR_COUNTDOWN");
            fragment = ProductDetailLimitBuyFragment.newInstance(status);
            break;
        case STATUS_FAVOUR_BUYING:
            System.out.println("STATUS_FAVOUR_BUYING");
            fragment = ProductDetailLimitBuyFragment.newInstance(status);
            break;
        case STATUS_FAVOUR_NO_PRODUCT:
            System.out.println("STATUS_FAVOUR_NO_PRODUCT");
            fragment = ProductDetailLimitBuyFragment.newInstance(status);
            break;
        case STATUS_FAVOUR_FINISH:
            System.out.println("STATUS_FAVOUR_FINISH");
            fragment = ProductDetailLimitBuyFragment.newInstance(status);
            break;
        default:
            break;
        }
        transaction.replace(containerId, fragment);
        transaction.commitAllowingStateLoss();
    }
    
    /**
     * Only the three limited-buy states that do not allow buying change the UI here. The other
     * states leave the price and button as they are.
     */
    public void setupActionButton() {
        switch (status) {
        case STATUS_NORMAL_ORIGINAL:
        case STATUS_NORMAL_COUNTDOWN:
            break;
        case STATUS_FAVOUR_COUNTDOWN:
        case STATUS_FAVOUR_NO_PRODUCT:
        case STATUS_FAVOUR_FINISH:
            priceView.setVisibility(View.GONE);
            actionButton
                    .setText(activity.getString(R.string.ProductDetail_BtnProductOriginal));
            actionButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showOriginalFragment(R.id.layContainer);
                }
            });
            break;
        case STATUS_FAVOUR_BUYING:
            break;
        default:
            break;
        }
    }

    /**
     * Falling back from favour countdown keeps a countdown, because it passes
     * STATUS_NORMAL_COUNTDOWN. The other favour states pass STATUS_NORMAL_ORIGINAL. The activity
     * must be a ProductDetailFragmentActivity for the casts below.
     */
    private void showOriginalFragment(int layoutId) {
        FragmentManager manager2 = activity.getSupportFragmentManager();
        FragmentTransaction transaction2 = manager2.beginTransaction();
        transaction2.replace(layoutId, status == STATUS_FAVOUR_COUNTDOWN ? ProductDetailOrginalFragment.newInstance(STATUS_NORMAL_COUNTDOWN) : ProductDetailOrginalFragment.newInstance(STATUS_NORMAL_ORIGINAL));
        transaction2.commitAllowingStateLoss();
        ((ProductDetailFragmentActivity)activity).setQuickBuy(true);
        
        // Rebinds the same button, so the first tap shows the original view and later taps call
        // chooseSpec.
        actionButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                ((ProductDetailFragmentActivity)activity).chooseSpec();
            }
        });
    }
}
