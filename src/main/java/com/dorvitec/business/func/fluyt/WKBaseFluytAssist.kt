/*
 * Implements IFluytAssist by delegating each query to wwkk's services. Data recording goes to the
 * dp recorder after null-valued extras are dropped. Ids and channels come from the account and
 * wwkk, and the region comes from ServerLocator. Personalised material is never forced.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context

import com.android.fluyt.api.IFluytAssist
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.wwkk

/** Fluyt's view of the framework: debug flag, data points, token, channels and backup configs all come from wwkk. */
class WKBaseFluytAssist : IFluytAssist {

    override fun initializeDP(context: Context) {
        wwkk.dp().init()
    }

    override fun debugMode(): Boolean = wwkk.isDebug

    override val backupMaterialConfigs: Map<Int, String>?
        get() = wwkk.account().backupMaterialConfigs

    override val backupFunctionConfigs: Map<Int, String>?
        get() = wwkk.account().backupFunctionConfigs

    override fun recordData(event: String, extras: Map<String, Any?>) {
        // recordData goes to recordNoFireBase and recordFirebase goes to recordForFirebase. Both
        // pass their extras through nonNull first.
        wwkk.dp().recordNoFireBase(event, nonNull(extras))
    }

    override fun recordFirebase(event: String, extras: Map<String, Any?>) {
        wwkk.dp().recordForFirebase(event, nonNull(extras))
    }

    override fun getToken(): String? = wwkk.getToken()

    override fun getAppId(): String? = wwkk.account().pkg

    override fun getChannelCode(): String? = wwkk.channelCode

    override fun getRecommendChannelCode(): String? = wwkk.recommendChannelCode

    override fun getServerRegion(): String? = ServerLocator.getServerRegion(false).name

    override fun forcePersonalizedMaterial(context: Context): Boolean = false

    // optional usage records follow the user's data-collection consent
    override fun optionalUsageEnabled(): Boolean = wwkk.gdprV2().isDPCollectEnabled()

    /**
     * Copies only non-null entries into a fresh HashMap, so {a=1, b=null} becomes {a=1}. An empty
     * or all-null map yields an empty map.
     */
    private fun nonNull(extras: Map<String, Any?>): MutableMap<String, Any> {
        val map = HashMap<String, Any>()
        extras.forEach { (key, value) -> if (value != null) map[key] = value }
        return map
    }
}
