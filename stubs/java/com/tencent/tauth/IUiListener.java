// Stand-in for the QQ SDK's com.tencent.tauth.IUiListener (the QQ SDK is not served by Maven
// Central): how a QQ share ends.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
