/*
 * Inherits the parent's intent handling but replaces onResp, so only pay replies are acted on.
 * Each pay reply goes to the primary handler with the error code as what and the error text as
 * obj; login and share replies are dropped here.
 */
package com.qh.yyw.wxapi;

import android.os.Handler;

import com.qh.yyw.util.HandlerRegistry;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * 微信支付结果回调。结果交给 HandlerRegistry 的 primary handler（OrderPayNewActivity）：
 * what=errCode（0 成功），obj=errStr。
 */
public class WXPayEntryActivity extends WXEntryActivity {
    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Handler handler = HandlerRegistry.getInstance().getPrimaryHandler();
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(resp.errCode, resp.errStr));
            }
        }
    }
}
