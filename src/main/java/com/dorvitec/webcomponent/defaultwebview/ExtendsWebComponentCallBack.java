package com.dorvitec.webcomponent.defaultwebview;

import android.webkit.WebView;

public interface ExtendsWebComponentCallBack {
    void onOpened(DefaultWebviewActivity activity, WebView webView);

    void onLoaded();

    void onWebviewPaused();

    void onWebviewResume();

    void onWebviewDestroyed();
}
