/*
 * Receives callbacks from the WeChat open SDK. onCreate and onNewIntent pass the incoming intent
 * to IWXAPI.handleIntent with this activity as the event handler, then finish, so no screen stays
 * open. A login reply is packed into a Bundle and sent to the secondary handler that
 * HandlerRegistry holds; a share reply only shows a toast. WXPayEntryActivity keeps this intent
 * path and overrides onResp.
 */
package com.qh.yyw.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.qh.utils.CommonUtils;
import com.qh.yyw.R;
import com.qh.yyw.util.HandlerRegistry;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录/分享结果回调。登录结果交给 HandlerRegistry 的 secondary handler
 * （LoginActivity、AccountCenterActivity）：what=1，Bundle 中 errCode、errMsg、retCode（授权码）。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest reply when the running activity is
        // reused.
        setIntent(intent);
        api.handleIntent(intent, this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH) {
            Handler handler = HandlerRegistry.getInstance().getSecondaryHandler();
            // With no secondary handler registered, the login reply is dropped and no message is
            // sent.
            if (handler != null) {
                Message msg = handler.obtainMessage(1);
                Bundle data = new Bundle();
                data.putInt("errCode", resp.errCode);
                data.putString("errMsg", resp.errStr);
                // The cast holds only because the type check above matched COMMAND_SENDAUTH;
                // retCode carries the authorisation code.
                data.putString("retCode", ((SendAuth.Resp) resp).code);
                msg.setData(data);
                handler.sendMessage(msg);
            }
        } else if (resp.getType() == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX) {
            // Any errCode other than OK or user cancel gets the generic error toast.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                CommonUtils.showToast(this, getString(R.string.Share_WxOkHint));
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                CommonUtils.showToast(this, getString(R.string.Share_WxCancelHint));
            } else {
                CommonUtils.showToast(this, getString(R.string.Share_WxErrorHint));
            }
        }
    }
}
