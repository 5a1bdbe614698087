package com.dorvitec.webcomponent.defaultwebview;

import android.content.Context;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

import com.dorvitec.webcomponent.ExtendsWebComponent;

/** A web view with JavaScript on and a loading spinner shown until {@link #hideProgress()}. */
public class ExtendsWebView extends WebView {

    private final ProgressBar mProgress;
    private WebPageStatusListener mWebPageStatusListener;

    public ExtendsWebView(Context context, ExtendsWebComponent.IWebViewSetting setting) {
        super(context);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        mProgress = new ProgressBar(context);
        addView(mProgress, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
    }

    public void setWebPageStatusListener(WebPageStatusListener listener) {
        mWebPageStatusListener = listener;
    }

    public void hideProgress() {
        mProgress.setVisibility(GONE);
    }

    public void handleOnResume() {
        onResume();
    }

    /** Whether the page itself took the back key; nothing here takes it. */
    public boolean handleBackpress() {
        return false;
    }

    public interface WebPageStatusListener {
        void onModulesLoaded();

        void dismissMaskUntilModulesLoaded();
    }

    public class IWebViewClient extends WebViewClient {
    }
}
