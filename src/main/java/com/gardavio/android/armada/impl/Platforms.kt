/*
 * One singleton per ad network adapts that network to IPlatform. AdPlatform keeps the run-once
 * initialization and returns null for every loader type, and each object overrides only what its
 * network offers. checkInitConfig copies the network's keys from the config JSON into shared
 * fields. The cms and vungle bootstraps read those fields when initialize calls start, so
 * checkInitConfig must run first for the values to be set. A null loader type means the network
 * has no material of that kind.
 */
package com.gardavio.android.armada.impl

import android.content.Context
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.impl.unity.UnityAdsRouter
import org.json.JSONObject

abstract class AdPlatform(private val platform: Platform) : IPlatform {
    /**
     * Volatile so that isInitialized, called from any thread, sees the flag that the synchronized
     * initialize sets.
     */
    @Volatile
    private var initialized = false

    override fun getPlatformName(): String = platform.name

    override fun isInitialized(): Boolean = initialized

    /**
     * Synchronized so that concurrent callers start the network only once. The flag is set only
     * after start returns, so if start throws, the flag stays false and a later call tries again.
     */
    @Synchronized
    override fun initialize(context: Context) {
        if (!initialized) {
            start(context.applicationContext)
            initialized = true
        }
    }

    /**
     * The default does nothing, so a network without a bootstrap, such as FacebookPlatform, is
     * marked initialized straight away.
     */
    protected open fun start(context: Context) {}

    override fun getVersion(): String = ImplConfig.versionCode.toString()

    /**
     * The default accepts any config; networks that need keys override this check.
     */
    override fun checkInitConfig(context: Context, config: JSONObject): Boolean = true

    override fun getEmbeddedType(): IMaterialLoaderType? = null

    override fun getStripType(): IMaterialLoaderType? = null

    override fun getSpecialStripType(): IMaterialLoaderType? = null

    override fun getPopupType(): IMaterialLoaderType? = null

    override fun getIncentiveType(): IMaterialLoaderType? = null

    override fun getNotificationType(): IMaterialLoaderType? = null
}

object CmsPlatform : AdPlatform(Platform.cms) {
    /**
     * Starts empty. checkInitConfig replaces it with the two values read from config, and the cms
     * bootstrap passes it to MobAds.init.
     */
    @Volatile
    var options = BaseUrlOptions("", "")

    override fun start(context: Context) = com.gardavio.android.armada.impl.cms.AdSdkBootstrap.ensureInitialized(context)

    override fun checkInitConfig(context: Context, config: JSONObject): Boolean {
        // org.json's optString returns an empty string for a missing key, so options are always
        // replaced and this check always passes.
        options = BaseUrlOptions(config.optString(StringFog.decrypt("")), config.optString(StringFog.decrypt("")))
        return true
    }

    override fun getEmbeddedType() = EmbeddedLoaderType.cms

    override fun getStripType() = StripLoaderType.cms_bn

    override fun getSpecialStripType() = StripLoaderType.cms_vd

    override fun getPopupType() = PopupLoaderType.cms

    override fun getNotificationType() = NotificationMaterialLoaderType.cms_notification
}

object FacebookPlatform : AdPlatform(Platform.fb) {
    override fun getEmbeddedType() = MaterialLoaderType.fb
}

object AppLovinPlatform : AdPlatform(Platform.alv) {
    override fun start(context: Context) = com.gardavio.android.armada.impl.applovin.AdSdkBootstrap.prepare(context)

    override fun getPopupType() = PopupLoaderType.alv

    override fun getIncentiveType() = IncentiveLoaderType.alv
}

object VunglePlatform : AdPlatform(Platform.vg) {
    /**
     * Read by the vungle bootstrap as the app id for Vungle.init.
     */
    @Volatile
    var appId = ""

    override fun start(context: Context) = com.gardavio.android.armada.impl.vungle.AdSdkBootstrap.start(context)

    override fun checkInitConfig(context: Context, config: JSONObject): Boolean {
        appId = config.optString(StringFog.decrypt(""))
        // A missing or empty app id fails the check.
        return appId.isNotEmpty()
    }

    override fun getPopupType() = PopupLoaderType.vg

    override fun getIncentiveType() = IncentiveLoaderType.vg
}

object UnityPlatform : AdPlatform(Platform.unt) {
    /**
     * This only reads UnityAdsRouter.instance, so any Unity setup is whatever obtaining that
     * instance does.
     */
    override fun start(context: Context) {
        UnityAdsRouter.instance
    }

    override fun checkInitConfig(context: Context, config: JSONObject): Boolean {
        // The game id and test flag are stored on ArmadaInitializer, not on this object; a missing
        // game id fails the check.
        ArmadaInitializer.unityGameId = config.optString(StringFog.decrypt(""))
        ArmadaInitializer.unityTestAdEnabled = config.optBoolean(StringFog.decrypt(""))
        return ArmadaInitializer.unityGameId.isNotEmpty()
    }

    override fun getPopupType() = PopupLoaderType.unt

    override fun getStripType() = StripLoaderType.unt
}
