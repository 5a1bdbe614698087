/*
 * Keeps the function config for each ad config id: an in-memory cache backed by the settings
 * store, refreshed from the server once its expiry has passed and the request limiter agrees.
 * fetchFunctionConfig waits on the HTTP response. On a 200 it parses the body into a new
 * FunctionConfig, saves the raw body, sends any switch changes to ArmadaManager on the main thread
 * and replaces the cached entry. A failure leaves the cache as it was, counts a failed attempt and
 * stores an error code, and every attempt ends with one stats event. The settings hold the update
 * time, failure count and error code that the expiry check and the limiter read.
 */
package com.gardavio.android.armada.sdk.config

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.ArmadaHttpClient
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.AdSlot
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.switches.SwitchConfigManager
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.Clock
import com.gardavio.android.armada.utility.DeviceInfoUtils
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.util.Random
import java.util.concurrent.ConcurrentHashMap

class FunctionConfigUpdater(val settings: IMaterialSettings) {

    /**
     * Built from the same settings, so its decisions read the counters that this class writes.
     */
    private val requestLimiter = RequestLimiter(settings)


    /**
     * An entry is replaced only after a successful parse, so a reader gets either the old config
     * or the new one.
     */
    val functionConfigs = ConcurrentHashMap<Int, FunctionConfig>()

    init {
        val hostContext = ArmadaManager.sHostContext
        if (hostContext != null) {
            FunctionConfigLoader(hostContext, this)
        }
    }

    /**
     * Returns the cached config while it is still fresh or while the limiter refuses a request;
     * otherwise it returns the result of a new request. Even a failed request returns a new object
     * that copies the cached fields and carries the new error code.
     */
    fun fetchFunctionConfig(adConfigId: Int): FunctionConfig {
        val functionConfig = loadCachedConfig(adConfigId)
        //update time
        val lastUpdateTime = settings.getFunctionConfigUpdateTime(adConfigId)
        val interval = functionConfig.expireSeconds
        val now = Clock.now()
        // For example, with expireSeconds 3600 and a last update 10 minutes ago, 600,000 <
        // 3,600,000 ms, so the cached config is returned. The update time is set only by
        // resetRequestState, after a 200 success or a 304.
        if (now-lastUpdateTime < interval * 1000) {
            if (ArmadaManager.sDebugMode) {
                AppLog.info(AdSlot(adConfigId), StringFog.decrypt(""))
            }
            //return the last config
            return functionConfig
        }
        if (!requestLimiter.shouldRequest(adConfigId)) {
            return functionConfig
        }

        // Stamped before the request is sent, so failed attempts also count for the limiter.
        settings.setFunctionConfigLastRequestTime(adConfigId, now)
        // Starts as a copy of the cached fields, so a failed request still returns usable data.
        val fetchFunctionConfig = FunctionConfig()
        fetchFunctionConfig.functionConfig = functionConfig.functionConfig
        fetchFunctionConfig.referrer = functionConfig.referrer
        fetchFunctionConfig.version = functionConfig.version
        fetchFunctionConfig.configErrorCode = functionConfig.configErrorCode
        val requestData = HashMap<String, Any>()
        requestData[StringFog.decrypt("")] = adConfigId
        // The version is sent only when one is cached; a 304 answer below keeps the cached config.
        functionConfig.version?.let {
            requestData[StringFog.decrypt("")] = it
        }
        val countryCode = DeviceInfoUtils.getCountryCode(ArmadaManager.sHostContext)
        if (!TextUtils.isEmpty(countryCode)) {
            requestData[StringFog.decrypt("")] = countryCode
        }
        var mccs: String? = null
        val simOperator = DeviceInfoUtils.getSimOperator(ArmadaManager.sHostContext)
        // Only SIM operator strings of at least five digits are used, and only the first three
        // digits are sent; for example, "310260" sends "310".
        if (!TextUtils.isEmpty(simOperator) && simOperator.length >= 5) {
            mccs = simOperator.substring(0, 3)
            requestData[StringFog.decrypt("")] = mccs
        }
        val localeTag = DeviceInfoUtils.getLocaleTag(ArmadaManager.sHostContext)
        if (!TextUtils.isEmpty(localeTag)) {
            requestData[StringFog.decrypt("")] = localeTag
        }
        //get app version code
        ArmadaManager.sUtility?.let {
            requestData[StringFog.decrypt("")] = it.getVersionCode()
            requestData[StringFog.decrypt("")] = it.getFluytVersionCode()
        }
        requestData[StringFog.decrypt("")] = ""
        DeviceInfoUtils.fillDeviceInfo(ArmadaManager.sHostContext, requestData)
        var response: Response? = null
        // Elapsed wall time of the request, reported in the stats event.
        val startTime4httpGet = System.currentTimeMillis()
        try {
            response = sendRequest(requestData)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val durationTime4httpGet = System.currentTimeMillis() - startTime4httpGet
        var responseCode = 0
        var businessCode = 0
        var responseBody: String = ""
        // No response gives 8004. A 200 with business code 0 parses and caches the config, and a
        // 200 with any other business code reports that code. A 304 only resets the request state.
        // Any other status is recorded with its HTTP code.
        when (response) {
            null -> {
                fetchFunctionConfig.configErrorCode = 8004
                recordError(adConfigId, 8004)
            }
            else -> {
                responseCode = response.code()
                when (responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        try {
                            val body = response.body()
                            if (body != null) {
                                responseBody = body.string()
                            }
                            businessCode = JSONObject(responseBody).optInt(StringFog.decrypt(""), 0)
                            if (businessCode == 0) {
                                try {
                                    fetchFunctionConfig.parseConfig(responseBody)
                                    // The body is saved only after parseConfig has succeeded, so
                                    // the stored body is always one that parsed.
                                    settings.setFunctionConfig(adConfigId, responseBody)

                                    // Switch changes are sent before the new config goes into the
                                    // cache.
                                    dispatchSwitches(
                                            fetchFunctionConfig.configList
                                    )

                                    if (ArmadaManager.sDebugMode) {
                                        AppLog.warn(StringFog.decrypt("") + adConfigId + StringFog.decrypt("") + fetchFunctionConfig.functionConfig)
                                        AppLog.warn(StringFog.decrypt("") + adConfigId + StringFog.decrypt("") + fetchFunctionConfig.referrer)
                                        AppLog.warn(StringFog.decrypt("") + adConfigId + StringFog.decrypt("") + fetchFunctionConfig.expireSeconds)
                                    }
                                    // About one success in a hundred also records the whole
                                    // response body as a sample.
                                    if (Random().nextInt(100) == 0) {
                                        val inhouseData = HashMap<String, Any?>()
                                        inhouseData[StringFog.decrypt("")] = adConfigId
                                        inhouseData[StringFog.decrypt("")] = StringFog.decrypt("")
                                        if (!TextUtils.isEmpty(mccs)) {
                                            inhouseData[StringFog.decrypt("")] = mccs!!
                                        }
                                        if (!TextUtils.isEmpty(countryCode)) {
                                            inhouseData[StringFog.decrypt("")] = countryCode
                                        }
                                        inhouseData[StringFog.decrypt("")] = responseBody
                                        if (ArmadaManager.getInstance().isInternalSpace(adConfigId)) {
                                            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), inhouseData)
                                        } else {
                                            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), inhouseData)
                                        }
                                    }
                                    // Resets the update time and the failure count, which starts a
                                    // new expiry window.
                                    resetRequestState(adConfigId)
                                    functionConfigs[adConfigId] = fetchFunctionConfig
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                    fetchFunctionConfig.configErrorCode = 8002
                                    recordError(adConfigId, 8002)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    fetchFunctionConfig.configErrorCode = 8004
                                    recordError(adConfigId, 8004)
                                }

                            } else {
                                fetchFunctionConfig.configErrorCode = businessCode
                                recordError(adConfigId, businessCode)
                                // the business code is reported in place of the HTTP code
                                responseCode = businessCode
                            }
                        } catch (e: JSONException) {
                            // A body that is not JSON gives 8002; any other exception, including
                            // one raised while reading the body, gives 8004.
                            e.printStackTrace()
                            fetchFunctionConfig.configErrorCode = 8002
                            recordError(adConfigId, 8002)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            fetchFunctionConfig.configErrorCode = 8004
                            recordError(adConfigId, 8004)
                        }

                    }
                    // A 304 keeps the copied cached fields and starts a new expiry window without
                    // counting a failure.
                    HttpURLConnection.HTTP_NOT_MODIFIED -> {
                        resetRequestState(adConfigId)
                    }
                    else -> {
                        fetchFunctionConfig.configErrorCode = responseCode
                        recordError(adConfigId, responseCode)
                    }
                }
            }
        }


        // The cached config takes the new error code only when it already had a nonzero code; a
        // cached config with code 0 keeps 0.
        if (functionConfig.configErrorCode != 0) {
            functionConfig.configErrorCode = fetchFunctionConfig.configErrorCode
        }
        if (ArmadaManager.sDebugMode) {
            AppLog.warn("" + adConfigId + StringFog.decrypt("") + responseCode + StringFog.decrypt("") + businessCode)
        }
        val statsData = HashMap<String, Any?>()
        // Server timestamps are stored only after a fully successful fetch, and only when they
        // move forward; a 0 from the body is skipped.
        if (responseCode == HttpURLConnection.HTTP_OK && businessCode == 0) {
            val materialSettings = ArmadaManager.sSettings
            if (materialSettings != null) {
                if (fetchFunctionConfig.versionTime > 0) {
                    if (fetchFunctionConfig.versionTime > materialSettings.getFunctionConfigVersionTimestamp(adConfigId)) {
                        materialSettings.setFunctionConfigVersionTimestamp(adConfigId, fetchFunctionConfig.versionTime)
                        materialSettings.setFunctionConfigUpdateServerTimestamp(adConfigId, fetchFunctionConfig.serverTime)
                    }
                }
                if (fetchFunctionConfig.confUpdateTime > 0) {
                    if (fetchFunctionConfig.confUpdateTime > materialSettings.getFunctionConfigConfigTimestamp(adConfigId)) {
                        materialSettings.setFunctionConfigConfigTimestamp(adConfigId, fetchFunctionConfig.confUpdateTime)
                        materialSettings.setFunctionConfigUpdateServerTimestamp(adConfigId, fetchFunctionConfig.serverTime)
                    }
                }
            }
            statsData[StringFog.decrypt("")] = true
        } else if (responseCode == 304) {
            statsData[StringFog.decrypt("")] = true
        } else {
            statsData[StringFog.decrypt("")] = false
        }
        // The event carries the parsed and stored timestamps, the version codes, the id, both
        // result codes and the duration. A business error appears in place of the HTTP code
        // because responseCode was overwritten above.
        statsData[StringFog.decrypt("")] = fetchFunctionConfig.serverTime
        val materialSettings = ArmadaManager.sSettings
        if (materialSettings != null) {
            statsData[StringFog.decrypt("")] = materialSettings.getFunctionConfigUpdateServerTimestamp(adConfigId)
        }
        statsData[StringFog.decrypt("")] = fetchFunctionConfig.versionTime
        statsData[StringFog.decrypt("")] = fetchFunctionConfig.confUpdateTime
        statsData[StringFog.decrypt("")] = fetchFunctionConfig.expireTime
        val lastVersion = ArmadaManager.sSettings?.lastVersionCode
        if (lastVersion != null) {
            statsData[StringFog.decrypt("")] = lastVersion
        }
        val currentVersionCode = ArmadaManager.sSettings?.currentVersionCode
        if (currentVersionCode != null) {
            statsData[StringFog.decrypt("")] = currentVersionCode
        }
        statsData[StringFog.decrypt("")] = adConfigId
        statsData[StringFog.decrypt("")] = StringFog.decrypt("")
        statsData[StringFog.decrypt("")] = responseCode
        statsData[StringFog.decrypt("")] = businessCode
        statsData[StringFog.decrypt("")] = durationTime4httpGet
        // Internal spaces report through recordInternalData and all others through recordData, the
        // same split as for the body sample above.
        if (ArmadaManager.getInstance().isInternalSpace(adConfigId)) {
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), statsData)
        } else {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), statsData)
        }

        return fetchFunctionConfig

    }

    /**
     * 重置更新請求的數據為新的數據
     */
    private fun resetRequestState(adConfigId: Int) {
        // Called after a 200 success or a 304. The new update time restarts the expiry window
        // checked in fetchFunctionConfig, and the zeroed count is what the limiter then reads.
        val now = Clock.now()
        settings.setFunctionConfigUpdateTime(adConfigId, now)
        settings.setFunctionConfigRequestTimes(adConfigId, 0)
    }

    /**
     * Each failure raises the stored count by one and replaces the stored error code, which
     * loadCachedConfig restores after a restart.
     */
    private fun recordError(adConfigId: Int, errorCode: Int) {
        //increase failed counts
        val failedCounts = settings.getFunctionConfigRequestTimes(adConfigId)
        settings.setFunctionConfigRequestTimes(adConfigId, failedCounts + 1)
        settings.setFunctionConfigErrorCode(adConfigId, errorCode)
    }

    @Throws(Exception::class)
    fun sendRequest(requestData: HashMap<String,Any>):Response?{
        // Adds one more fixed flag to the caller's map before sending. A null URL returns null,
        // which the caller turns into 8004.
        requestData[StringFog.decrypt("")] = true
        val url = CMD.FUN_CONF.url
        if (url != null) {
            return ArmadaHttpClient.instance.getSync(url, requestData)
        }
        return null
    }

    /**
     * Checks memory first. Otherwise it builds a config from the stored body, falling back to the
     * backup body when the stored one is empty, and caches the result even when neither body
     * exists.
     */
    fun loadCachedConfig(adConfigId: Int):FunctionConfig{
        val cachedFunctionConfig = functionConfigs[adConfigId]
        if (cachedFunctionConfig != null) {
            return cachedFunctionConfig
        } else {
            val config = FunctionConfig()
            var functionConfigStr: String? = settings.getFunctionConfig(adConfigId)
            val backupFunctionConfig: String? = settings.getBackupFunctionConfig(adConfigId)
            config.configErrorCode = settings.getFunctionConfigErrorCode(adConfigId)

            if (TextUtils.isEmpty(functionConfigStr)) {
                functionConfigStr = backupFunctionConfig
            }
            when {
                !TextUtils.isEmpty(functionConfigStr) -> {
                    config.parseConfig(functionConfigStr!!)
                }
                // With no body and no stored error the code becomes 8001, so callers can tell a
                // config that never arrived from one whose request failed.
                config.configErrorCode == 0 -> {
                    //The config is null and no error code
                    config.configErrorCode = 8001
                }
            }

            functionConfigs[adConfigId] = config
            return config

        }

    }


    /**
     * Applies the switch array through SwitchConfigManager, which fills the lists of ids turned on
     * and off. The ArmadaManager callbacks are posted to the main thread only when something
     * changed and a host context exists.
     */
    private fun dispatchSwitches(switchJson: String?) {
        if (TextUtils.isEmpty(switchJson)) {
            return
        }
        try {
            val array = JSONArray(switchJson)
            val onIds = ArrayList<Int>()
            val offIds = ArrayList<Int>()
            SwitchConfigManager.applySwitchArray(array, null, onIds, offIds)
            if ((onIds.size > 0 || offIds.size > 0) && ArmadaManager.sHostContext != null) {
                Handler(Looper.getMainLooper())
                        .post(SwitchDispatchTask(onIds, offIds))
            }
        } catch (e: JSONException) {
            // malformed switch data is ignored
        }
    }


    private class SwitchDispatchTask(
            private val switchOnIds: ArrayList<Int>,
            private val switchOffIds: ArrayList<Int>
    ) : Runnable {
        /**
         * All switch-on callbacks run before the switch-off callbacks.
         */
        override fun run() {
            switchOnIds.forEach { ArmadaManager.getInstance().onSwitchOn(it) }
            switchOffIds.forEach { ArmadaManager.getInstance().onSwitchOff(it) }
        }
    }
}
