/*
 * Exposes host-app state to the platform library through the IPlatform interface by forwarding
 * each call to the app-wide wwkk facade and its helpers. Most methods are one-line lookups. The
 * lookups cover account token and user id, package name and version, channel codes, VIP state and
 * A/B test values. The region, the default for one A/B parameter and event recording add small
 * rules of their own.
 */
package com.dorvitec.business.func.opa

import com.beauty.shooting.girl.StringFog
import com.cloud.opa.platform.IPlatform
import com.nip.p.TrustMeta
import com.dorvitec.business.wwkk
import com.dorvitec.business.locating.Region
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.RegionHelper
import com.dorvitec.business.utils.TrustUtils
import com.dorvitec.business.utils.Utils

class PlatformImpl : IPlatform {
    override fun getToken(): String = wwkk.getToken()

    override fun getUserId(): String = wwkk.opa().getUserId()

    override fun getAppName(): String = wwkk.app().packageName

    /**
     * The numeric version code is turned into its decimal string form through the string template.
     */
    override fun getAppVersion(): String = "${Utils.getVersionCode(wwkk.app().applicationContext)}"

    override fun getRegion(): String {
        // The test region is used only when both hold: the test server is enabled and the locator
        // reports US for getServerRegion(true). Any other combination falls back to the regular
        // region.
        return if (wwkk.opa().isTestServerEnabled() && ServerLocator.getServerRegion(true) == Region.US) RegionHelper.Opa.getTestRegion() else RegionHelper.Opa.getRegion()
    }

    override fun getServerAddress(): String = ServerLocator.getServerAddress()

    override fun getCompassValue(key: String, defaultValue: String): String {
        // For the single key matched here, the fallback becomes the account's opa pull switch as
        // "true" or "false", and the caller's defaultValue is ignored. Every other key keeps
        // defaultValue. In both cases a value held by the A/B test service takes precedence.
        val defValue = when (key) {
            StringFog.decrypt("") -> wwkk.account().opa.isOpaPullSwitch.toString()
            else -> defaultValue
        }
        return wwkk.abtest().getParamStringValue(key, defValue)
    }

    override fun getExperimentMark(): String = wwkk.abtest().getExperimentMark()

    override fun getChannelCode(): String = wwkk.channelCode

    override fun getRecommendChannel(): String = wwkk.recommendChannelCode

    override fun isVip(): Boolean = wwkk.ibc().isVip

    override fun getAdsVersion(): String {
        return StringFog.decrypt("")
    }

    override fun record(type: String, event: String, map: Map<String, Any>?) {
        // A null map drops the event entirely, so nothing is recorded.
        if (map == null) {
            return
        }
        // toMutableMap hands the recorder a new mutable copy, so the caller's map is not the one
        // passed on.
        wwkk.dp().recordByType(type, event, map.toMutableMap())
    }

    override fun getTrustMeta(): TrustMeta {
        return TrustUtils.getMetaFromAccount()
    }
}
