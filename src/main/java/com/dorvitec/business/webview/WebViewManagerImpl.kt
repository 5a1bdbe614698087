/*
 * Opens URLs in the web component's activity. Each open installs this instance's settings into the
 * component's shared singleton, then starts the activity from the application context. The
 * settings answer token requests with the current stored token. They also hand back a callback
 * that adds a JS bridge object to each web view as it opens.
 */
package com.dorvitec.business.webview

import android.content.Intent
import android.webkit.WebView
import com.dorvitec.business.wwkk
import com.dorvitec.webcomponent.ExtendsWebComponent
import com.dorvitec.webcomponent.defaultwebview.DefaultWebviewActivity
import com.dorvitec.webcomponent.defaultwebview.ExtendsWebComponentCallBack

/** Opens URLs in the web component's screen, which gets the app's token and the JS bridge [WKBaseJsInterface]. */
open class WebViewManagerImpl : WebViewManager {

    private val mCallback = object : ExtendsWebComponentCallBack {
        override fun onOpened(activity: DefaultWebviewActivity, webView: WebView) {
            // Exposed to page scripts under JS_NAME and bound to the activity that opened.
            webView.addJavascriptInterface(WKBaseJsInterface(activity), JS_NAME)
        }

        override fun onLoaded() {}
        override fun onWebviewPaused() {}
        override fun onWebviewResume() {}
        override fun onWebviewDestroyed() {}
    }

    private val mSetting = object : ExtendsWebComponent.IWebViewSetting {
        override fun getToken(): String = wwkk.getToken()
        override fun getCallback(): ExtendsWebComponentCallBack = mCallback
    }

    override fun open(url: String) {
        // Set on every open, replacing any settings another caller installed.
        ExtendsWebComponent.getInst().webviewSetting = mSetting
        val intent = Intent(wwkk.app(), DefaultWebviewActivity::class.java)
        intent.putExtra(DefaultWebviewActivity.EXTRA_STRING_URL, url)
        // Needed because the activity is started from the application context, not from an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        wwkk.app().startActivity(intent)
    }

    companion object {
        const val JS_NAME = "wkbase"
    }
}
