/*
 * Routes Unity Ads SDK callbacks, keyed by placement name, to the interstitial and banner loaders
 * and materials waiting on them. The single lazy instance initializes the SDK once in its
 * constructor. It uses the foreground activity or, failing that, a ContextActivity bound to the
 * application context. Loaders park in pending maps through requestInterstitial and requestBanner,
 * and the SDK callbacks remove them to report success or failure. Materials register separately to
 * receive show, click, finish and hide events for their placement.
 */
package com.gardavio.android.armada.impl.unity

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.view.View
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.unity3d.ads.IUnityAdsListener
import com.unity3d.ads.UnityAds
import com.unity3d.services.banners.IUnityBannerListener
import com.unity3d.services.banners.UnityBanners

/**
 * Global listener for all Unity ads and banners
 */
internal class UnityAdsRouter private constructor() : IUnityAdsListener, IUnityBannerListener {
    companion object {
        /**
         * The first access runs init and so UnityAds.initialize, so ArmadaInitializer.hostContext
         * must already be set by then; otherwise initialized stays false for the whole life of
         * this instance.
         */
        val instance by lazy { UnityAdsRouter() }
    }

    /**
     * Cached ContextActivity, built once by findActivity and reused on later calls.
     */
    private var activity: Activity? = null

    private fun findActivity(context: Context?): Activity? {
        if (context == null) {
            return null
        }
        // The application context is attached and also written by reflection into a field declared
        // by the superclass, so the object can be passed where the SDK expects an Activity. If the
        // lookup or write throws, the error is printed and activity stays null, so the next call
        // tries again.
        if (activity == null) {
            val contextActivity = ContextActivity()
            contextActivity.attachHostContext(context.applicationContext)
            try {
                val field =
                    contextActivity.javaClass.superclass.getDeclaredField(StringFog.decrypt(""))
                field.isAccessible = true
                field[contextActivity] = context.applicationContext
                activity = contextActivity
            } catch (e: NoSuchFieldException) {
                e.printStackTrace()
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
            }
        }
        return activity
    }

    /**
     * Computed once in init; false when there is no host context or no activity could be found,
     * after which every interstitial and banner request fails at once.
     */
    private val initialized: Boolean

    init {
        initialized = initialize(ArmadaInitializer.hostContext)
    }

    private fun initialize(hostContext: Context?): Boolean {
        if (hostContext == null) {
            return false
        }
        // The foreground activity is preferred; findActivity is only the fallback when there is no
        // reference or it has been cleared.
        val foreground = ArmadaInitializer.mForegroundActivity
        var initActivity: Activity? = null
        if (foreground != null) {
            initActivity = foreground.get()
        }
        if (initActivity == null) {
            initActivity = findActivity(hostContext)
        }
        if (initActivity == null) {
            return false
        }

        // Consent metadata is committed before UnityAds.initialize, and the banner listener is set
        // before it too, so both are in place when the SDK starts.
        UnityConsentHelper.applyConsent(hostContext)
        UnityBanners.setBannerListener(this)
        UnityAds.initialize(
            initActivity,
            ArmadaInitializer.unityGameId,
            this,
            ArmadaInitializer.unityTestAdEnabled
        )
        return true
    }

    /**
     * interstitial
     */
    private val pendingInterstitials = HashMap<String, UnityInterstitialLoader>()

    /**
     * Three outcomes: not initialized fails at once, an already ready placement finishes at once,
     * otherwise the loader waits for onUnityAdsReady or onUnityAdsError. A second request for the
     * same placement replaces the first loader, which then gets no callback.
     */
    fun requestInterstitial(loader: UnityInterstitialLoader) {
        val placement = loader.placementName
        if (!initialized) {
            loader.loadFailed(StringFog.decrypt(""))
        } else if (UnityAds.isReady(placement)) {
            loader.finishLoading()
        } else {
            pendingInterstitials[placement] = loader
        }
    }

    /**
     * Removes whatever loader is stored under this placement name, not only this loader.
     */
    fun cancelInterstitial(loader: UnityInterstitialLoader){
        pendingInterstitials.remove(loader.placementName)
    }

    private val interstitialCallbacks = HashMap<String, UnityInterstitialMaterial>()

    /**
     * A null placement is ignored; a later callback for the same placement replaces the earlier
     * one.
     */
    fun registerInterstitialCallback(callback: UnityInterstitialMaterial) {
        val placement = callback.placement
        if (placement != null) {
            interstitialCallbacks[placement] = callback
        }
    }

    override fun onUnityAdsReady(placementId: String?) {
        // Ready events with no pending loader are ignored; remove makes finishLoading run once per
        // request.
        placementId ?: return
        if (pendingInterstitials.containsKey(placementId)) {
            pendingInterstitials.remove(placementId)?.finishLoading()
        }
    }

    override fun onUnityAdsStart(placementId: String?) {
        placementId ?: return
        if (interstitialCallbacks.containsKey(placementId)) {
            // The callback stays registered here so it can still receive the finish event.
            interstitialCallbacks[placementId]?.onSSPShown()
        }
    }

    override fun onUnityAdsFinish(placementId: String?, finishState: UnityAds.FinishState?) {
        // A null finishState returns early and leaves the callback registered; otherwise the
        // callback is removed, so a material must register again before its next show.
        placementId ?: return
        finishState ?: return
        if (interstitialCallbacks.containsKey(placementId)) {
            interstitialCallbacks.remove(placementId)?.onAdFinished(finishState)
        }
    }

    /**
     * Errors reach only pending interstitial loaders, not registered callbacks; a null error
     * becomes an empty message.
     */
    override fun onUnityAdsError(error: UnityAds.UnityAdsError?, placementId: String?) {
        placementId ?: return
        if (pendingInterstitials.containsKey(placementId)) {
            pendingInterstitials.remove(placementId)?.loadFailed(error?.name ?: "")
        }
    }

    /**
     * Banner
     */
    private val bannerLoaders = HashMap<String, UnityBannerLoader>()

    fun requestBanner(loader: UnityBannerLoader) {
        val placement = loader.placementName
        if (!initialized) {
            loader.loadFailed(
                StringFog.decrypt("")
            )

        } else {
            // Stored before loading so onUnityBannerLoaded and onUnityBannerError can find the
            // loader.
            bannerLoaders[placement] = loader
            loadBanner(placement, loader, 0)
        }
    }

    private fun  loadBanner(
        placement: String,
        loader: UnityBannerLoader,
        retry: Int) {
        // Banners load only into the current foreground activity, never into the ContextActivity.
        if (UnityAds.isInitialized()) {
            val foregroundActivity = ArmadaInitializer.mForegroundActivity?.get()
            if (foregroundActivity != null) {
                UnityBanners.loadBanner(foregroundActivity, placement)
            } else {
                bannerLoaders.remove(placement)
                loader.loadFailed(StringFog.decrypt("")) // 获取不到 Activity 暂不加载
            }
        } else {
            retryBanner(loader, placement, retry)
        }
    }

    /**
     * The first call passes retry 0, so up to ten delayed attempts (retry 1 to 10) run about one
     * second apart; if the SDK is still not initialized when retry is 10, the loader fails.
     */
    private fun  retryBanner(
        loader: UnityBannerLoader,
        placement: String,
        retry: Int
    ) {
        if (retry >= 10) {
            bannerLoaders.remove(placement)
            loader.loadFailed(StringFog.decrypt(""))
        } else {
            // Handler() binds to the calling thread's Looper, so requestBanner must run on a
            // thread that has one.
            Handler().postDelayed({ loadBanner(placement, loader, retry + 1) }, 1000)
        }
    }

    /**
     * Banner materials by placement, kept for show and click events until the banner is hidden.
     */
    private val bannerListeners = HashMap<String, UnityBannerMaterial>()

    fun registerBannerCallback(bannerMaterial: UnityBannerMaterial) {
        val placement = bannerMaterial.placement
        if (placement != null) {
            bannerListeners[placement] = bannerMaterial
        }
    }

    override fun onUnityBannerLoaded(placementId: String?, view: View?) {
        placementId ?: return
        // The loader is removed whether or not a view arrived, so each request is answered at most
        // once.
        val loader = bannerLoaders.remove(placementId)
        if (view != null) {
            loader?.loadBannerView(view)
        } else {
            loader?.loadFailed(
                StringFog.decrypt("")
            )
        }
    }

    override fun onUnityBannerUnloaded(placementId: String?) {
    }

    override fun onUnityBannerShow(placementId: String?) {
        placementId ?: return
        val material = bannerListeners[placementId]
        material?.notifyShown()
    }

    override fun onUnityBannerClick(placementId: String?) {
        placementId ?: return
        bannerListeners[placementId]?.notifyClick()
    }

    override fun onUnityBannerHide(placementId: String?) {
        placementId ?: return
        // After hiding, later show or click events for this placement reach no material.
        bannerListeners.remove(placementId)
    }

    override fun onUnityBannerError(message: String?) {
        // the error carries no placementId, so notify every waiting banner loader
        bannerLoaders.values.forEach { loader ->
            loader.loadFailed(message ?: "")
        }
        bannerLoaders.clear()
    }

}
