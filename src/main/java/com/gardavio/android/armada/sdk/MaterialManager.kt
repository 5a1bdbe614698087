/*
 * Fetches a slot's material config on a background thread and ends every attempt with exactly one
 * call on the source: applyConfigAndShow with the body, retryDisplay when the request is skipped
 * or answered with 304, or reportError with an HTTP code, a business code or a local code. Each
 * attempt updates the shared settings. It stamps the request time, resets a failure counter on
 * success or 304 and raises it on errors, and moves the server timestamps only forward. The config
 * id parsed from each successful body is kept per slot in a process-wide map that versionOf reads.
 */
package com.gardavio.android.armada.sdk

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.AdSpaceConfig
import com.gardavio.android.armada.http.ArmadaHttpClient
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.config.FunctionConfigUpdater
import com.gardavio.android.armada.sdk.config.RequestLimiter
import com.gardavio.android.armada.utility.Clock
import com.gardavio.android.armada.utility.DeviceInfoUtils
import com.gardavio.android.armada.utility.cache.CacheGroupConfig
import com.gardavio.android.resource.ui.core.CoreHelper
import com.google.gson.Gson
import com.google.gson.JsonParseException
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap

/**
 * Fetches a source's material config from the server and hands the answer back to the source.
 */
class MaterialManager(private val source: AdSourceBase, private val updater: FunctionConfigUpdater?) {

    /**
     * Null when no updater was given, which makes every fetch end in retryDisplay.
     */
    fun settings(): IMaterialSettings? = updater?.settings

    /**
     * Returns 0 until a fetch for that slot has succeeded.
     */
    fun versionOf(slotId: Int): Int = versions[slotId] ?: 0

    // Local groups of the test config replace the server's.
    fun isRemoteEnabled(): Boolean = CacheGroupConfig.forSlot(source.slot.slotId) != null

    fun isPreloadOverridden(): Boolean = false

    fun start() {
        // A new thread for each call keeps the blocking HTTP request off the caller's thread. The
        // source callbacks therefore also run on this thread.
        Thread { fetch() }.start()
    }

    // Ends in exactly one of applyConfigAndShow, retryDisplay or reportError.
    private fun fetch() {
        val slotId = source.slot.slotId
        val settings = settings()
        // The limiter is built from the settings and decides, from the counters stored there,
        // whether this slot may be requested now.
        if (settings == null || !RequestLimiter(settings).shouldRequest(slotId)) {
            source.retryDisplay()
            return
        }
        // Stamped before the request is sent, so a request that fails still counts for the
        // limiter.
        settings.setFunctionConfigLastRequestTime(slotId, Clock.now())
        val params = HashMap<String, Any>()
        params[StringFog.decrypt("")] = slotId
        params[StringFog.decrypt("")] = source.configVersion
        // The params carry the slot id, the source's current config version and the device fields.
        DeviceInfoUtils.fillDeviceInfo(ArmadaManager.sHostContext, params)
        params[StringFog.decrypt("")] = true
        var response: Response? = null
        try {
            val url = CMD.MTR_CONF.url
            if (url != null) {
                response = ArmadaHttpClient.instance.getSync(url, params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // No response, whether from a null URL, a thrown exception or an empty result, becomes
        // 8004. A 304 means the source's config is current. Any other status besides 200 is
        // reported with its own code.
        val code = response?.code() ?: 0
        when {
            response == null -> fail(settings, slotId, 8004)
            code == HttpURLConnection.HTTP_NOT_MODIFIED -> {
                resetRequestState(settings, slotId)
                source.retryDisplay()
            }
            code != HttpURLConnection.HTTP_OK -> fail(settings, slotId, code)
            else -> onBody(settings, slotId, response)
        }
    }

    private fun onBody(settings: IMaterialSettings, slotId: Int, response: Response) {
        try {
            val body = response.body()?.string() ?: ""
            val jo = JSONObject(body)
            val businessCode = jo.optInt(StringFog.decrypt(""), 0)
            // A nonzero business code in a 200 body is reported the same way as an HTTP error.
            if (businessCode != 0) {
                fail(settings, slotId, businessCode)
                return
            }
            // Stored before the timestamps and before applyConfigAndShow, so versionOf already
            // returns the new id while the source applies the body.
            versions[slotId] = configIdOf(body)
            val serverTime = jo.optLong(StringFog.decrypt(""), 0L)
            val versionTime = jo.optLong(StringFog.decrypt(""), 0L)
            val configTime = jo.optLong(StringFog.decrypt(""), 0L)
            // Timestamps only advance. For example, with 500 stored and 400 in the body, the
            // stored 500 and the old server time are kept.
            if (versionTime > settings.getMaterialConfigVersionTimestamp(slotId)) {
                settings.setMaterialConfigVersionTimestamp(slotId, versionTime)
                settings.setMaterialConfigUpdateServerTimestamp(slotId, serverTime)
            }
            if (configTime > settings.getMaterialConfigConfigTimestamp(slotId)) {
                settings.setMaterialConfigConfigTimestamp(slotId, configTime)
                settings.setMaterialConfigUpdateServerTimestamp(slotId, serverTime)
            }
            resetRequestState(settings, slotId)
            // applyConfigAndShow runs inside the try, so an exception it throws is also reported,
            // as 8002 for JSON errors and 8004 otherwise.
            source.applyConfigAndShow(body)
        } catch (e: JSONException) {
            e.printStackTrace()
            fail(settings, slotId, 8002)
        } catch (e: JsonParseException) {
            e.printStackTrace()
            fail(settings, slotId, 8002)
        } catch (e: Exception) {
            e.printStackTrace()
            fail(settings, slotId, 8004)
        }
    }

    /**
     * An encrypted config carries its real fields in data, which CoreHelper.get turns into JSON
     * that is parsed a second time. A null from Gson or from CoreHelper gives 0.
     */
    private fun configIdOf(body: String): Int {
        val gson = Gson()
        val config = gson.fromJson(body, AdSpaceConfig::class.java) ?: return 0
        val data = config.data
        if (config.enc && data != null) {
            val plain = CoreHelper.get(data) ?: return 0
            return gson.fromJson(plain.trim(), AdSpaceConfig::class.java)?.adConfigId ?: 0
        }
        return config.adConfigId
    }

    private fun resetRequestState(settings: IMaterialSettings, slotId: Int) {
        settings.setFunctionConfigRequestTimes(slotId, 0)
    }

    /**
     * Each failure adds one to the count the limiter reads, then passes the code to the source.
     */
    private fun fail(settings: IMaterialSettings, slotId: Int, errorCode: Int) {
        settings.setFunctionConfigRequestTimes(slotId, settings.getFunctionConfigRequestTimes(slotId) + 1)
        source.reportError(errorCode)
    }

    companion object {
        /**
         * Kept in the companion, so all managers share it and a slot's version survives the
         * creation of a new manager.
         */
        private val versions = ConcurrentHashMap<Int, Int>()
    }
}
