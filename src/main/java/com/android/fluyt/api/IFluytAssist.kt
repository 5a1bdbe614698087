/*
 * Declares what the host app supplies to the SDK: its token, identifiers, channels and region,
 * backup configs keyed by number, consent and usage flags, and the two channels where data points
 * are recorded.
 */
package com.android.fluyt.api

import android.content.Context

interface IFluytAssist {

    fun initializeDP(context: Context)

    fun debugMode(): Boolean

    val backupMaterialConfigs: Map<Int, String>?

    val backupFunctionConfigs: Map<Int, String>?

    fun recordData(event: String, extras: Map<String, Any?>)

    /**
     * Separate from recordData: FirebaseRDP sends R data points here, with the ad space added to
     * the event name.
     */
    fun recordFirebase(event: String, extras: Map<String, Any?>)

    fun getToken(): String?

    fun getAppId(): String?

    fun getChannelCode(): String?

    fun getRecommendChannelCode(): String?

    fun getServerRegion(): String?

    fun forcePersonalizedMaterial(context: Context): Boolean

    fun optionalUsageEnabled(): Boolean
}
