/*
 * Sends server commands and turns each reply into a callback on the main thread. send starts an
 * HttpRequestThread with the main-looper handler, and the handler passes each message's status
 * (what) and "data" string to onReply. A reply with status 1 is parsed as JSON and checked for
 * statusCode 1 before onSuccess; every other outcome goes to fail, which toasts unless
 * callerShowsError and then calls onFailure. While a request runs, a loading view can cover a
 * bound content view, or a dialog can show instead.
 */
package com.qh.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qh.common.Constants;
import com.qh.yyw.R;

import org.json.JSONObject;

/**
 * 网络请求：在 HttpRequestThread 上发送命令，在主线程解析返回并回调 ResponseCallback。
 * 服务器返回 statusCode != 1 时 onFailure(2, statusCode, statusMsg)；网络、HTTP 或解析错误时
 * onFailure(1, 0, 错误内容)。未指定由调用方处理错误时，这里先提示错误。
 */
public class HandlerThread {

    public interface ResponseCallback {
        void onSuccess(JSONObject response) throws Exception;

        void onFailure(int kind, int code, String msg);
    }

    /**
     * Used for the toasts in fail and handed to HttpRequestThread.
     */
    private Context context;
    /** true：错误由调用方自行提示 */
    private boolean callerShowsError;
    /**
     * May be null; results are then only toasted, and success passes silently.
     */
    private ResponseCallback callback;
    private FrameLayout loadingParent;
    private View contentView;
    /**
     * Non-null only while the inflated loading layout is attached to loadingParent.
     */
    private View loadingView;

    /**
     * Bound to the main looper, so onReply and every callback run on the UI thread whichever
     * thread sends the message; a message without a "data" string gives an empty body.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            onReply(msg.what, msg.getData().getString("data", ""));
        }
    };

    public HandlerThread(Context context) {
        this(context, false);
    }

    public HandlerThread(Context context, boolean callerShowsError) {
        this.context = context;
        this.callerShowsError = callerShowsError;
    }

    /**
     * The activity is taken at construction, so the fragment must already be attached or context
     * is null.
     */
    public HandlerThread(Fragment fragment) {
        this(fragment.getActivity(), false);
    }

    public HandlerThread(Fragment fragment, boolean callerShowsError) {
        this(fragment.getActivity(), callerShowsError);
    }

    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    public void setResponseCallback(ResponseCallback callback) {
        setCallback(callback);
    }

    /** 请求期间在 parent 中显示加载中界面并隐藏 content */
    public void bindLoadingView(FrameLayout parent, View content) {
        this.loadingParent = parent;
        this.contentView = content;
    }

    public void setLoadingLayout(FrameLayout parent, LinearLayout content) {
        bindLoadingView(parent, content);
    }

    public void request(boolean showDialog, String cmd, String json) {
        send(showDialog, false, cmd, json, "");
    }

    public void request(boolean showDialog, String cmd, String json, String loadingMsg) {
        send(showDialog, false, cmd, json, loadingMsg);
    }

    public void request(boolean showDialog, boolean showLoading, String cmd, String json) {
        send(showDialog, showLoading, cmd, json, "");
    }

    /** showLoading 时显示绑定的加载界面，未绑定时显示加载对话框 */
    public void requestWithLoading(boolean showLoading, String cmd, String json) {
        send(false, showLoading, cmd, json, "");
    }

    public void requestWithLoading(boolean showLoading, String cmd, String json, String loadingMsg) {
        send(false, showLoading, cmd, json, loadingMsg);
    }

    /**
     * With showLoading and a bound parent the in-layout loading view is shown; without a bound
     * parent showDialog is forced on. Example: requestWithLoading(true, ...) with no
     * bindLoadingView call shows the dialog.
     */
    private void send(boolean showDialog, boolean showLoading, String cmd, String json, String loadingMsg) {
        if (showLoading && loadingParent != null) {
            showLoadingView(loadingMsg);
        } else if (showLoading) {
            showDialog = true;
        }
        // The handler is passed in so the reply comes back to onReply; loadingMsg also goes along
        // as the dialog hint.
        new HttpRequestThread(handler).execute2(context, showDialog, Constants.url, cmd, json, loadingMsg);
    }

    private void showLoadingView(String loadingMsg) {
        // The view is inflated only when none is attached; a second request before the reply just
        // updates the hint of the view already shown.
        if (loadingView == null) {
            loadingView = LayoutInflater.from(loadingParent.getContext()).inflate(R.layout.layout_loading_error, loadingParent, false);
            loadingParent.addView(loadingView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        TextView hint = (TextView) loadingView.findViewById(R.id.txtLoadHint);
        // An empty message falls back to the default hint.
        hint.setText(loadingMsg.length() > 0 ? loadingMsg : "加载中...");
        if (contentView != null) {
            contentView.setVisibility(View.GONE);
        }
    }

    private void hideLoadingView() {
        if (loadingView != null) {
            // Removing and nulling lets the next request inflate a fresh view; when no loading
            // view was shown, as with dialog requests, this method does nothing.
            loadingParent.removeView(loadingView);
            loadingView = null;
            if (contentView != null) {
                contentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void onReply(int status, String data) {
        // Hidden before any outcome, so the loading view never stays up after a reply, whether
        // success or failure.
        hideLoadingView();
        // A status other than 1 means the request itself failed; the data string is then passed on
        // as the kind-1 message.
        if (status != 1) {
            fail(1, 0, data);
            return;
        }
        JSONObject response;
        try {
            response = new JSONObject(data);
        } catch (Exception e) {
            fail(1, 0, e.toString());
            return;
        }
        // A missing statusCode reads as 0 and so counts as a server failure: kind 2 with code 0.
        int statusCode = response.optInt("statusCode", 0);
        if (statusCode != 1) {
            fail(2, statusCode, response.optString("statusMsg", ""));
            return;
        }
        if (callback != null) {
            try {
                // An exception from onSuccess is logged and becomes a kind-1 failure, so onFailure
                // can run for the same reply after onSuccess has started.
                callback.onSuccess(response);
            } catch (Exception e) {
                e.printStackTrace();
                fail(1, 0, e.toString());
            }
        }
    }

    private void fail(int kind, int code, String msg) {
        if (!callerShowsError) {
            // Kind 1 toasts a fixed network message rather than msg, which may be a raw exception
            // string; kind 2 toasts the server's statusMsg only when it is not empty. onFailure
            // runs in both cases, after any toast.
            if (kind == 1) {
                CommonUtils.showToast(context, "网络连接失败，请稍后重试");
            } else if (msg.length() > 0) {
                CommonUtils.showToast(context, msg);
            }
        }
        if (callback != null) {
            callback.onFailure(kind, code, msg);
        }
    }
}
