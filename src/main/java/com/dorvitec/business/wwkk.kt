/*
 * Holds the application, the account config and every manager, exposed through static-style
 * getters. The host must call Ext.init first, then set the managers it provides through the Ext
 * setters before initWKBaseWidgets. Most getters assert non-null and throw if their manager was
 * never set. The IBC, FPush, web view and autobots getters instead create a default implementation
 * on first use. initWKBaseWidgets runs each manager's init in a fixed order and tracks progress in
 * curWKBaseInitStatus.
 */
package com.dorvitec.business

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.dorvitec.business.atc.AntiCheatHelper
import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.config.ConfigManager
import com.dorvitec.business.func.abtest.ABTestManager
import com.dorvitec.business.func.applink.AppLinkManager
import com.dorvitec.business.func.apptracer.AppTracerManager
import com.dorvitec.business.func.appsflyer.AppsflyerManager
import com.dorvitec.business.func.autobots.AutobotsManager
import com.dorvitec.business.func.autobots.AutobotsManagerImpl
import com.dorvitec.business.func.firebase.push.FPushManager
import com.dorvitec.business.func.firebase.push.FPushManagerImpl
import com.dorvitec.business.func.fluyt.FluytManager
import com.dorvitec.business.func.gdpr.GDPRManager
import com.dorvitec.business.func.global.GlobalManager
import com.dorvitec.business.func.ibc.IBCManager
import com.dorvitec.business.func.ibc.IBCManagerImpl
import com.dorvitec.business.func.material.MaterialManager
import com.dorvitec.business.func.opa.OpaManager
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.func.record.dp.DPManager
import com.dorvitec.business.utils.JsonTools
import com.dorvitec.business.utils.WKBLauncherQuitSave
import com.dorvitec.business.webview.WebViewManager
import com.dorvitec.business.webview.WebViewManagerImpl
import com.dorvitec.webcomponent.ExtendsWebComponent

/** The framework's locator: the application, the account config and every manager. */
object wwkk {
    private const val TAG = "wwkk"
    /**
     * Set only by Ext.init; app() throws while it is null.
     */
    private var mApp: Application? = null
    private var mAccount: AccountConfig? = null

    /**
     * Follows the application's debuggable flag and gates the debug, info and verbose logs; errors
     * and warnings always log.
     */
    var isDebug = false
        private set

    val channelCode: String
        get() = account().channelCode ?: ""

    val recommendChannelCode: String
        get() = account().recommendChannelCode ?: ""

    fun app(): Application = mApp!!

    /**
     * Parsed from the stored account config on first use and cached. When parsing gives null, an
     * empty AccountConfig is used and cached the same way.
     */
    fun account(): AccountConfig = mAccount ?: (JsonTools.fromJson(
        ConfigManager.getConfig(ConfigManager.ACCOUNT_CONFIG), AccountConfig::class.java
    ) ?: AccountConfig()).also { mAccount = it }

    /**
     * An empty string stands for no token.
     */
    fun getToken(): String = TokenProvider.getToken(app()) ?: ""

    fun initStatus(): WKBaseInitStatus? = Ext.curWKBaseInitStatus

    fun channel(): Channel = Channel(channelCode)

    fun dp(): DPManager = Ext.DPManager!!

    fun fluyt(): FluytManager = Ext.mFluyt!!

    fun material(): MaterialManager = Ext.mMaterial!!

    fun opa(): OpaManager = Ext.mOpa!!

    fun abtest(): ABTestManager = Ext.mABTest!!

    fun appsflyer(): AppsflyerManager = Ext.appsflyerManager!!

    fun tracer(): AppTracerManager = Ext.mTracer!!

    fun gdprV2(): GDPRManager = Ext.mGdpr!!

    fun applink(): AppLinkManager = Ext.mAppLink!!

    fun global(): GlobalManager = Ext.mGlobal!!

    /**
     * A default implementation is made and stored on first use, unless one was set through Ext
     * before.
     */
    fun ibc(): IBCManager = Ext.mIbc ?: IBCManagerImpl().also { Ext.mIbc = it }

    fun fpush(): FPushManager = Ext.mFPush ?: FPushManagerImpl().also { Ext.mFPush = it }

    fun webview(): WebViewManager = Ext.mWebView ?: WebViewManagerImpl().also { Ext.mWebView = it }

    fun autobots(): AutobotsManager = Ext.mAutobots ?: AutobotsManagerImpl().also { Ext.mAutobots = it }

    fun log(msg: String) = log(TAG, msg)

    fun log(tag: String, msg: String) {
        if (isDebug) Log.d(tag, msg)
    }

    fun loge(msg: String) = loge(TAG, msg)

    fun loge(tag: String, msg: String) {
        Log.e(tag, msg)
    }

    fun logw(msg: String) {
        Log.w(TAG, msg)
    }

    fun logs(msg: String) {
        if (isDebug) Log.i(TAG, msg)
    }

    fun logv(tag: String, msg: String) {
        if (isDebug) Log.v(tag, msg)
    }

    class Channel(val channel: String)

    enum class WKBaseInitStatus { NONE, INITIALIZING, COMPLETE }

    interface OnWKBaseInitOKCallBack {
        fun onInitOK()
    }

    object Ext {
        var DPManager: DPManager? = null
        var appsflyerManager: AppsflyerManager? = null
        /**
         * Volatile so that readers on other threads see status changes made under the init lock.
         */
        @Volatile
        var curWKBaseInitStatus: WKBaseInitStatus? = WKBaseInitStatus.NONE
        internal var mFluyt: FluytManager? = null
        internal var mMaterial: MaterialManager? = null
        internal var mOpa: OpaManager? = null
        internal var mABTest: ABTestManager? = null
        internal var mTracer: AppTracerManager? = null
        internal var mGdpr: GDPRManager? = null
        internal var mAppLink: AppLinkManager? = null
        internal var mGlobal: GlobalManager? = null
        internal var mIbc: IBCManager? = null
        internal var mFPush: FPushManager? = null
        internal var mWebView: WebViewManager? = null
        internal var mAutobots: AutobotsManager? = null

        /** The host hands its Application over before anything else; the debug flag follows the app's debuggable flag. */
        fun init(application: Application) {
            mApp = application
            isDebug = application.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        }

        fun setFluytManager(manager: FluytManager) {
            mFluyt = manager
        }

        fun setMaterialManager(manager: MaterialManager) {
            mMaterial = manager
        }

        /**
         * Unlike the other setters, this one accepts null, after which opa() throws.
         */
        fun setOpa(manager: OpaManager?) {
            mOpa = manager
        }

        fun setABTestManager(manager: ABTestManager) {
            mABTest = manager
        }

        fun setAppTracerManager(manager: AppTracerManager) {
            mTracer = manager
        }

        fun setGdprManager(manager: GDPRManager) {
            mGdpr = manager
        }

        fun setAppLinkManager(manager: AppLinkManager) {
            mAppLink = manager
        }

        fun setGlobalManager(manager: GlobalManager) {
            mGlobal = manager
        }

        fun setIBCManager(manager: IBCManager) {
            mIbc = manager
        }

        fun setFPushManager(manager: FPushManager) {
            mFPush = manager
        }

        fun setWebViewManager(manager: WebViewManager) {
            mWebView = manager
        }

        fun setAutobotsManager(manager: AutobotsManager) {
            mAutobots = manager
        }

        /**
         * Inits every manager once: NONE -> INITIALIZING, then COMPLETE when a token is stored already,
         * otherwise when the activation that checkToken starts answers (Activator).
         */
        @Synchronized
        fun initWKBaseWidgets(callback: OnWKBaseInitOKCallBack) {
            // INITIALIZING and COMPLETE both call back at once without running init again; a null
            // status counts as NONE.
            if (curWKBaseInitStatus != null && curWKBaseInitStatus != WKBaseInitStatus.NONE) {
                callback.onInitOK()
                return
            }
            // Set before the manager inits, so a nested call made from one of them returns at once
            // instead of starting over.
            curWKBaseInitStatus = WKBaseInitStatus.INITIALIZING
            val app = app()
            // Each of these getters asserts that its manager was set. A missing one throws here
            // with the status left at INITIALIZING, and later calls then only call back.
            gdprV2().init()
            dp().init()
            tracer().init()
            tracer().register(app)
            appsflyer().init()
            abtest().init()
            opa().init()
            applink().init()
            global().init()
            material().init()
            fluyt().init()
            AntiCheatHelper.get()?.init()
            WKBLauncherQuitSave.INSTANCE.init(app)
            // Each token the Activator reports is posted to the main thread and passed to the web
            // component; the listener is not removed here.
            Activator.getInstance(app).registerActivateListener(object : Activator.OnTokenAvailable {
                override fun onTokenAvailable(token: String) {
                    Handler(Looper.getMainLooper()).post { ExtendsWebComponent.getInst().notifyTokenUpdated(token) }
                }
            })
            // Only a stored token for the current version marks COMPLETE here. Otherwise
            // checkToken starts activation, and the status stays INITIALIZING within this method.
            if (TokenProvider.checkToken(app)) {
                curWKBaseInitStatus = WKBaseInitStatus.COMPLETE
            }
            // Called whether or not a token exists, so the callback means the managers were
            // inited, not that activation finished.
            callback.onInitOK()
        }
    }
}
