/*
 * Hosts a full-screen ExtendsWebView that loads a URL passed in the launching Intent, optionally
 * with a token from ExtendsWebComponent's web settings added as a cookie and to the query.
 * onCreate runs a fixed sequence: it reads the settings and callback, builds the web view, parses
 * the Intent (which also installs the WebViewClient), attaches the view and sets up the token,
 * then installs the chrome client and progress bar before the first load. A thin bar along the top
 * tracks load progress, and the settings' callback is told about open, first full load, pause,
 * resume and destroy. When the component reports a new token, the URL is rebuilt from the original
 * and reloaded. The nested listener and closure pairs route back and reload clicks through
 * ClickAspect before running the actual action.
 */
package com.dorvitec.webcomponent.defaultwebview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beauty.shooting.girl.StringFog;
import com.dorvitec.webcomponent.BaseActivity;
import com.dorvitec.webcomponent.DefaultConfig;
import com.dorvitec.webcomponent.ExtendsWebComponent;
import com.dorvitec.webcomponent.R;
import com.nip.j.ClickAspect;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

public class DefaultWebviewActivity extends BaseActivity  implements ExtendsWebComponent.OnTokenUpdatedListener {

    private static final String TAG = StringFog.decrypt("");
    public static final String EXTRA_STRING_TOAST_ID = StringFog.decrypt("");
    public static final String EXTRA_STRING_URL = StringFog.decrypt("");
    public static final String EXTRA_STRING_PKGNAME = StringFog.decrypt("");
    public static final String EXTRA_INT_ACTION_TYPE = StringFog.decrypt("");
    public static final String EXTRA_BOOL_REQUEST_TOKEN = StringFog.decrypt("");
    public static final String EXTRA_BOOL_SHOW_PROGRESS = StringFog.decrypt("");
    public static final String EXTRA_STRING_ACTION_CONFIRM_TEXT = StringFog.decrypt("");
    public static final String EXTRA_STRING_TITLE = StringFog.decrypt("");
    public static final String EXTRA_STRING_APP_NAME = StringFog.decrypt("");
    public static final String EXTRA_BOOL_NEED_INSTALL = StringFog.decrypt("");
    public static final String EXTRA_BOOL_AUTO_INSTALL = StringFog.decrypt("");
    public static final String EXTRA_BOOL_DOWNLOAD_CONFIRM = StringFog.decrypt("");
    public static final String EXTRA_BOOL_NON_WIFI_REMINDER = StringFog.decrypt("");
    public static final String ACTION_DELETE_NOTIFICATION = StringFog.decrypt("");
    public static final String ACTION_CLICK_NOTIFICATION = StringFog.decrypt("");
    private Context mContext;
    private RelativeLayout mLayout;
    private View mProcessBar;
    private int mScreenWidth;
    private String mUrl;
    private String mOriginUrl;
    /**
     * Set in parseIntent: false only when a token was requested and the settings currently hold an
     * empty token; true in every other case, including when there are no settings.
     */
    private boolean mTokenExist;
    private String mTitle;
    private boolean mRequestToken;
    /**
     * Cleared by dismissMaskUntilModulesLoaded, which moves hiding the progress from
     * onPageFinished to onModulesLoaded.
     */
    private boolean mDismissProgressWhenFinished = true;
    private boolean mShowProgress = true;

    /**
     * Ensures callOnLoaded fires once per activity, although progress can reach 100 again on
     * reloads or navigation.
     */
    private boolean mLoadedMsgSent = false;
    private String mCookie;

    private ExtendsWebComponentCallBack mExtendsWebComponentCallBack;
    private ExtendsWebComponent.IWebViewSetting mWebSetting;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        initView();

        // The settings and callback must be read before the web view is built and parseIntent
        // runs, because both use mWebSetting.
        mWebSetting = ExtendsWebComponent.getInst().getWebviewSetting();
        updateTpWebComponentCallback();
        ExtendsWebComponent.getInst().registOnTokenUpdateListeners(this);
        mWebView = new ExtendsWebView(this, ExtendsWebComponent.getInst().getWebviewSetting());
        // Page JavaScript can call only this activity's @JavascriptInterface methods, here
        // destoryWebView, under the given object name.
        mWebView.addJavascriptInterface(this, StringFog.decrypt(""));
        mWebView.setWebPageStatusListener(new ExtendsWebView.WebPageStatusListener() {

            @Override
            public void onModulesLoaded() {
                mWebView.hideProgress();
            }

            @Override
            public void dismissMaskUntilModulesLoaded() {
                mDismissProgressWhenFinished = false;
            }
        });

        if (DefaultConfig.sDebuggable && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            android.webkit.WebView.setWebContentsDebuggingEnabled(true);
        }

        // parseIntent needs mWebView to exist already, since it installs the WebViewClient on it.
        parseIntent();
        // The callback's onOpened sees the web view before it is put into the layout or has loaded
        // anything.
        callOnCreate(this, mWebView);
        setContentView(R.layout.default_webview_layout);
        mLayout = findViewById(R.id.layout);
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);

        mLayout.addView(mWebView, layoutParams);

        // The token is resolved before loadUrl below, so with a token present the first load
        // already uses the token-bearing URL. With no token, a broadcast asks for one, and
        // onTokenUpdated reloads once a token arrives.
        if (mRequestToken) {
            String token = null;
            if (mWebSetting != null) {
                token = mWebSetting.getToken();
            }
            if (TextUtils.isEmpty(token)) {
                sendNeedTokenBroadcast();
            } else {
                setupToken(token);
            }
        }

        mWebView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // A title passed in the Intent takes priority, and page titles fill the toolbar
                // only when none was given.
                if (TextUtils.isEmpty(mTitle)) {
                    setToolbarTitle(title);
                }

            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (mShowProgress) {
                    ViewGroup.LayoutParams layoutParams = mProcessBar.getLayoutParams();
                    // The bar width scales with progress, for example 40% on a 1080 px wide screen
                    // gives 40 * 1080 / 100 = 432 px. Multiplying before dividing keeps integer
                    // division from rounding small steps to zero.
                    layoutParams.width = (newProgress * mScreenWidth) / 100;
                    mProcessBar.setLayoutParams(layoutParams);

                    if (100 == newProgress) {
                        // At 100% the bar is removed from the layout rather than hidden, so it
                        // does not show again on later loads.
                        mLayout.removeView(mProcessBar);
                    }
                }

                if (newProgress == 100 && !mLoadedMsgSent) {
                    callOnLoaded();
                    mLoadedMsgSent = true;
                }

                super.onProgressChanged(view, newProgress);
            }
        });

        initProgressBar();
        mWebView.loadUrl(mUrl);
    }

    private void sendNeedTokenBroadcast() {

        Intent intent = new Intent();
        // The broadcast is limited to this app's own package through setPackage.
        intent.setAction(StringFog.decrypt(""));
        intent.setPackage(mContext.getPackageName());
        mContext.sendBroadcast(intent);
    }

    /**
     * Each callOnX helper forwards to the callback only when the settings supplied one, so a
     * missing callback makes these no-ops.
     */
    private void callOnCreate(DefaultWebviewActivity activity, WebView webView) {
        if (mExtendsWebComponentCallBack != null) {
            mExtendsWebComponentCallBack.onOpened(activity, webView);
        }
    }

    private void callOnLoaded() {
        if (mExtendsWebComponentCallBack != null) {
            mExtendsWebComponentCallBack.onLoaded();
        }
    }

    private void callOnPaused() {
        if (mExtendsWebComponentCallBack != null) {
            mExtendsWebComponentCallBack.onWebviewPaused();
        }
    }

    private void callOnResume() {
        if (mExtendsWebComponentCallBack != null) {
            mExtendsWebComponentCallBack.onWebviewResume();
        }
    }

    private void callOnDestroyed() {
        if (mExtendsWebComponentCallBack != null) {
            mExtendsWebComponentCallBack.onWebviewDestroyed();
        }
    }

    private void initView() {
        // The title starts empty and is filled by the Intent title or by the page title.
        setActionBarTitle("");
        setOnClickNavigateListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doOnBackPressed();
            }
        });

        // Reload does nothing when the web view is gone, for example after onDestroy has cleared
        // it.
        ImageButton reloadBtn = toolbar.findViewById(R.id.reload_web_btn);
        reloadBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mWebView != null) {
                    mWebView.reload();
                }
            }
        });
    }

    public void setToolbarTitle(String title) {
        TextView titleView = findViewById(R.id.webview_title);
        titleView.setText(title);
    }

    private void initProgressBar() {
        mProcessBar = new View(this);
        mProcessBar.setBackgroundColor(getResources().getColor(R.color.default_webview_process_bar_color));
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.default_webview_process_bar_height);
        layoutParams.width = 0;
        // The full display width is the 100% reference for the bar, not the layout's measured
        // width.
        mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        mLayout.addView(mProcessBar, layoutParams);
    }

    private void parseIntent() {
        final Intent intent = getIntent();
        mUrl = intent.getStringExtra(EXTRA_STRING_URL);
        // The URL extra is URL-decoded once before use, and the decoded form is kept as
        // mOriginUrl, the base for every token rebuild.
        mUrl = Uri.decode(mUrl);
        mOriginUrl = mUrl;

        // finish() does not return early, so the rest of setup still runs with the empty URL.
        if (TextUtils.isEmpty(mUrl)) {
            finish();
        }

        String title = intent.getStringExtra(EXTRA_STRING_TITLE);
        if (!TextUtils.isEmpty(title)) {
            mTitle = title;
            setToolbarTitle(title);
        }

        mShowProgress = intent.getBooleanExtra(EXTRA_BOOL_SHOW_PROGRESS, true);
        mRequestToken = intent.getBooleanExtra(EXTRA_BOOL_REQUEST_TOKEN, false);
        // The token check only matters when a token was requested; otherwise the token counts as
        // present.
        if (mRequestToken && mWebSetting != null) {
            mTokenExist = !TextUtils.isEmpty(mWebSetting.getToken());
        } else {
            mTokenExist = true;
        }

        final ExtendsWebViewClientDelegate webViewClientDelegate = new ExtendsWebViewClientDelegate();

        mWebView.setWebViewClient(mWebView.new IWebViewClient() {

            @Override
            public void onPageFinished(WebView webView, String url) {
                // Progress is hidden here unless dismissMaskUntilModulesLoaded has asked to wait
                // for onModulesLoaded instead.
                if (mDismissProgressWhenFinished && mWebView != null) {
                    mWebView.hideProgress();
                }

                super.onPageFinished(webView, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every URL navigation decision goes to ExtendsWebViewClientDelegate, together
                // with the activity context.
                return webViewClientDelegate.shouldOverrideUrlLoading(view, url, mContext);
            }

        });

    }

    /**
     * The URL is always rebuilt from mOriginUrl, never from mUrl, so repeated token updates
     * replace the token rather than add another. The joining string chosen depends on whether the
     * original URL contains a given substring.
     */
    private void setupToken(String token) {
        if (TextUtils.isEmpty(mUrl)) {
            return;
        }
        // The cookie is set for the current mUrl before mUrl is rewritten below.
        String cookie = getCookie();
        syncCookies(this, mUrl, cookie);

        if (mOriginUrl.contains(StringFog.decrypt(""))) {
            mUrl = mOriginUrl + StringFog.decrypt("") + token;
        } else {
            mUrl = mOriginUrl + StringFog.decrypt("") + token;
        }
    }

    /**
     * mCookie is rebuilt only when the settings hold a non-empty token; otherwise the last built
     * value is returned, which is null if none was ever built.
     */
    private String getCookie() {
        if (mWebSetting != null) {
            String token = mWebSetting.getToken();
            if (!TextUtils.isEmpty(token)) {
                mCookie = StringFog.decrypt("") + token + StringFog.decrypt("");
            }
        }
        return mCookie;
    }

    private void syncCookies(Context context, String url, String value) {
        // createInstance must come before the CookieSyncManager.getInstance call below, which
        // throws IllegalStateException otherwise.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        if (DefaultConfig.sDebuggable) {
            Log.d(StringFog.decrypt(""), StringFog.decrypt(""));
        }
        cookieManager.setCookie(url, value);
        if (DefaultConfig.sDebuggable) {
            Log.d(StringFog.decrypt(""), StringFog.decrypt(""));
        }

        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            // pauseTimers affects every WebView in the process, not only this one, and onResume
            // undoes it.
            mWebView.pauseTimers();
        }

        callOnPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.handleOnResume();
            mWebView.resumeTimers();
        }

        callOnResume();
    }

    @Override
    public void onBackPressed() {
        doOnBackPressed();
    }

    final void doOnBackPressed() {
        if (mWebView != null) {
            // ExtendsWebView gets the first chance to consume back; if it does, no history
            // navigation or finish happens.
            boolean handled = mWebView.handleBackpress();
            if (handled) {
                return;
            }

            // History is used only when the current page's URL differs from the URL originally
            // requested for it. Otherwise, or with no history, the activity closes.
            if (mWebView.canGoBack() && !TextUtils.equals(mWebView.getUrl(), mWebView.getOriginalUrl())) {
                mWebView.goBack();
            } else {
                finish();
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // The web view is detached from its parent before destroy(). removeAllViews on the
            // parent also removes the progress bar if it is still attached.
            if (mWebView.getParent() != null) {
                ((ViewGroup) mWebView.getParent()).removeAllViews();
            }

            mWebView.removeAllViews();
            mWebView.destroy();
            // Clearing the field turns the null-guarded paths in the listeners, lifecycle methods
            // and back handling into no-ops after destruction.
            mWebView = null;
        }

        // Unregistering keeps the component from calling onTokenUpdated on a destroyed activity.
        ExtendsWebComponent.getInst().unRegistOnTokenUpdateListeners(this);

        callOnDestroyed();
        System.gc();
    }

    ExtendsWebView mWebView;

    /**
     * If there are no settings, the current callback stays as it is.
     */
    public void updateTpWebComponentCallback() {
        if (mWebSetting != null) {
            mExtendsWebComponentCallBack = mWebSetting.getCallback();
        }

    }

    public WebView getWebview() {
        return mWebView;
    }

    /**
     * Exposed to page JavaScript; it closes the activity rather than destroying the view directly,
     * and cleanup happens in onDestroy.
     */
    @JavascriptInterface
    public void destoryWebView() {
        finish();
    }

    @Override
    public void onTokenUpdated(String token) {
        // A non-empty URL is rebuilt with the new token and its cookie refreshed. With an empty
        // URL, setupToken returns early and the old mUrl is reloaded.
        setupToken(token);

        if (mWebView != null) {
            mWebView.loadUrl(mUrl);
        }
    }

    static class BackClickListener implements View.OnClickListener {
        /**
         * Built once per class by the static initializer through initJoinPoints, and used by every
         * onClick to create the runtime join point.
         */
        private static JoinPoint.StaticPart clickJoinPoint = null;


        final DefaultWebviewActivity activity;
        private static void initJoinPoints() {
            Factory factory = new Factory(StringFog.decrypt(""), BackClickListener.class);
            clickJoinPoint = factory.makeSJP(StringFog.decrypt(""), factory.makeMethodSig(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), "",  StringFog.decrypt("")), 191);
        }

        // Invoked by BackClickClosure when the click aspect proceeds
        static final void onClick_aroundBody0(final BackClickListener listener, View view, JoinPoint joinPoint) {
            listener.activity.doOnBackPressed();
        }


        BackClickListener(DefaultWebviewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            // The click is not handled here; the listener, view and join point are packed into a
            // closure and handed to ClickAspect.aspectViewOnClick, and the back action runs only
            // when that closure is run.
            JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, view);
            ClickAspect aspect = ClickAspect.aspectOf();
            Object[] state = new Object[] { this, view, joinPoint };
            aspect.aspectViewOnClick(new BackClickClosure(state).linkClosureAndJoinPoint(69648));
        }
        static {
            initJoinPoints();
        }
    }

    static class BackClickClosure extends AroundClosure {

        BackClickClosure(Object[] state) {
            super(state);
        }

        @Override
        public Object run(Object[] args) {
            Object[] state = this.state;
            // The casts depend on the element order set in BackClickListener.onClick (listener,
            // view, join point), so both places must change together.
            BackClickListener.onClick_aroundBody0((BackClickListener) state[0], (View) state[1], (JoinPoint) state[2]);
            return null;
        }
    }

    static class ReloadClickListener implements View.OnClickListener {
        /**
         * Same pattern as BackClickListener, but the action reached through the closure is a
         * reload.
         */
        private static JoinPoint.StaticPart clickJoinPoint = null;


        final DefaultWebviewActivity activity;
        private static void initJoinPoints() {
            Factory factory = new Factory(StringFog.decrypt(""), ReloadClickListener.class);
            clickJoinPoint = factory.makeSJP(StringFog.decrypt(""), factory.makeMethodSig(StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), "",  StringFog.decrypt("")), 198);
        }

        // Invoked by ReloadClickClosure when the click aspect proceeds
        static final void onClick_aroundBody0(final ReloadClickListener listener, View view, JoinPoint joinPoint) {
            // Guarded like the toolbar reload button, so a click after onDestroy does nothing.
            if (listener.activity.mWebView != null) {
                listener.activity.mWebView.reload();
            }
        }


        ReloadClickListener(DefaultWebviewActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            JoinPoint joinPoint = Factory.makeJP(clickJoinPoint, this, this, view);
            ClickAspect aspect = ClickAspect.aspectOf();
            Object[] state = new Object[] { this, view, joinPoint };
            // As with the back listener, the reload runs only if ClickAspect runs the closure.
            aspect.aspectViewOnClick(new ReloadClickClosure(state).linkClosureAndJoinPoint(69648));
        }
        static {
            initJoinPoints();
        }
    }

    static class ReloadClickClosure extends AroundClosure {

        ReloadClickClosure(Object[] state) {
            super(state);
        }

        @Override
        public Object run(Object[] args) {
            Object[] state = this.state;
            // Reads state in the order written by ReloadClickListener.onClick: listener, view,
            // join point.
            ReloadClickListener.onClick_aroundBody0((ReloadClickListener) state[0], (View) state[1], (JoinPoint) state[2]);
            return null;
        }
    }
}
