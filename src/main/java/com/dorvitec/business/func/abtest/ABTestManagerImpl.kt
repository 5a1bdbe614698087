/*
 * Wraps the shared ABTestClient behind the ABTestManager interface and registers a single lazily
 * created instance with wwkk.Ext. The init method must run before results are meaningful. It sets
 * debug mode, initializes the client with the app, package, identifier, account metadata and
 * auto-trigger list, and then marks the manager initialized. After that it forwards login tokens
 * from Activator and from the current session to the client. A listener set before init is held
 * and fired once from init; one set after init fires immediately. Parameter and experiment queries
 * delegate straight to the client.
 */
package com.dorvitec.business.func.abtest

import android.text.TextUtils
import com.beauty.shooting.girl.StringFog
import com.cloud.sdk.abtest.ABTestClient
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.TrustUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

class ABTestManagerImpl private constructor() : ABTestManager {

    private var isInitialized = false
    private var mInitializeListener: ABTestManager.OnInitializeListener? = null

    override fun getExperimentMark(): String {
        return ABTestClient.getInstance().experimentMark
    }

    companion object {
        @Volatile
        private var instance: ABTestManagerImpl? = null

        fun registerInstance() {
            // Double-checked locking: the volatile field is read, then read again inside
            // synchronized, so racing callers create only one instance; repeated calls re-register
            // that same instance.
            wwkk.Ext.setABTestManager(instance ?: synchronized(this) {
                instance ?: ABTestManagerImpl().also { instance = it }
            })
        }
    }

    override fun init() {
        // The token is read once here and used later only for the initial push; tokens issued
        // afterwards arrive through the Activator listener.
        val token = wwkk.getToken()

        // debug setting
        ABTestClient.setDebugMode(wwkk.isDebug)


        // 自动触发域表
        val abTestBean = wwkk.account().abtest
        // With no abtest configuration the list starts empty, so only the entry added next is
        // auto-triggered.
        val autoTriggerDivs = abTestBean?.autoTriggerDivs ?: ArrayList()
        autoTriggerDivs.add(StringFog.decrypt(""))
        ABTestClient.getInstance().initialize(
            wwkk.app(),
            wwkk.account().getPkg(),
            Utils.getIdentifier(wwkk.app().applicationContext),
            TrustUtils.getMetaFromAccount(),
            autoTriggerDivs
        )

        // The flag is set before the callback, so a listener registered from inside onInitialized
        // fires at once instead of being stored and lost.
        isInitialized = true
        mInitializeListener?.onInitialized()
        // Cleared so the pending listener fires at most once even if init runs again.
        mInitializeListener = null

        /**
         * abtest init 后需要马上注册激活监听
         */
        val activator = Activator.getInstance(wwkk.app().applicationContext)
        activator.registerActivateListener(object : Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) {
                triggerOnTokenUpdate(token)
            }
        })
        // The initial push needs a non-empty token that also passes TokenProvider.checkToken;
        // otherwise the client waits for the listener.
        if (token != null && token.isNotEmpty() && TokenProvider.checkToken(wwkk.app())) {
            triggerOnTokenUpdate(token)
        }
    }

    private fun triggerOnTokenUpdate(token: String?) {
        // Null or empty tokens are dropped, which guards both the listener path and the initial
        // push.
        if (TextUtils.isEmpty(token)) return

        ABTestClient.getInstance()
            .triggerTokenUpdate(token, ServerLocator.getServerAddress())
    }

    override fun triggerDiversion(type: String) {
        val list: ArrayList<String> = ArrayList()
        list.add(type)
        ABTestClient.getInstance().triggerDiversion(list)
    }

    override fun triggerDiversion(types: ArrayList<String>) {
        ABTestClient.getInstance().triggerDiversion(types)
    }

    override fun getParamStringValue(paramName: String, defaultValue: String): String {
        return ABTestClient.getInstance().getParamValue(paramName, defaultValue)
    }

    override fun getParamBoolValue(paramName: String, defaultValue: Boolean): Boolean {
        // The default travels as "true" or "false", so a missing parameter round-trips to it;
        // toBoolean gives true only for "true" in any letter case, so any other stored value
        // yields false.
        return ABTestClient.getInstance().getParamValue(paramName, defaultValue.toString()).toBoolean()
    }

    override fun belongsToExperiment(experimentName: String): Boolean {
        return ABTestClient.getInstance().belongsToExperiment(experimentName)
    }

    override fun setOnInitializeListener(onInitializeListener: ABTestManager.OnInitializeListener) {
        if (isInitialized) {
            onInitializeListener.onInitialized()
        }else{
            // Only one pending listener is kept: a second call before init replaces the first.
            this.mInitializeListener = onInitializeListener
        }
    }

    override fun destroy() {
    }
}
