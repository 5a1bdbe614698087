/*
 * Fetches remote on/off switch states from a server on a background thread, stores them in the
 * shared ArmadaManager settings and notifies ArmadaManager of each switch whose stored state
 * changed. Callers start a SwitchFetchTask through the listener or the fetch methods. Forced runs
 * request at once, while non-forced runs first sleep a random number of seconds. The task sends
 * the registered switch ids with device and app data, applies the returned switch array through
 * applySwitchArray, resets the ids the server left out, and records error codes and request
 * counters in settings. onPostExecute then delivers the on and off callbacks, and each run that
 * has switch ids ends by recording a payload of timings and result codes.
 */
package com.gardavio.android.armada.sdk.switches

import android.os.AsyncTask
import android.text.TextUtils
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.http.ArmadaHttpClient
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.Clock
import com.gardavio.android.armada.utility.DeviceInfoUtils
import com.gardavio.android.resource.ui.core.CoreHelper
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Random
import java.util.concurrent.Executors

object SwitchConfigManager {

    /**
     * A single-thread executor makes tasks started from this object run one at a time, so their
     * settings updates do not interleave.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * The policy is created on the first getSwitchPolicy call, not when the object is initialized.
     */
    private val policyLazy = lazy { SwitchPolicy() }

    /**
     * The listener runs a fetch task on the shared executor with the given force flag;
     * resetSwitchListener replaces it with a DefaultSwitchListener.
     */
    var switchListener: SwitchListener = object : SwitchListener {
        override fun requestSwitches(force: Boolean) {
            SwitchFetchTask().executeOnExecutor(executor, force)
        }
    }

    fun resetSwitchListener() {
        switchListener = DefaultSwitchListener()
    }


    /**
     * Non-forced fetch, run only when the policy is enabled; the task sleeps a random delay first
     * and sends the stored transBack value.
     */
    fun fetchSwitchConfigDelayed() {
        if (getSwitchPolicy().isEnabled()) {
            if (ArmadaManager.sDebugMode) {
                AppLog.debug(StringFog.decrypt(""))
            }
            SwitchFetchTask().executeOnExecutor(executor, false)
        }
    }

    /**
     * Forced fetch regardless of the policy: there is no delay, and the stored transBack is left
     * out of the request.
     */
    fun fetchSwitchConfigNow() {
        SwitchFetchTask().executeOnExecutor(executor, true)
    }

    /**
     * Same as fetchSwitchConfigNow but gated on the policy being enabled.
     */
    fun fetchSwitchConfigIfEnabled() {
        if (getSwitchPolicy().isEnabled()) {
            if (ArmadaManager.sDebugMode) {
                AppLog.debug(StringFog.decrypt(""))
            }
            SwitchFetchTask().executeOnExecutor(executor, true)
        }
    }

    /**
     * Called after a 200 or 304 response; it stamps the update time and clears the failed-request
     * counter that incrementConfigRequests raises.
     */
    private fun resetConfigState() {
        ArmadaManager.sSettings?.lastSwitchConfigUpdateTime = Clock.now()
        ArmadaManager.sSettings?.switchConfigRequestTimes = 0
    }

    /**
     * Counts failed requests; only resetConfigState clears the count.
     */
    private fun incrementConfigRequests() {
        ArmadaManager.sSettings?.run {
            switchConfigRequestTimes += 1
        }
    }

    /**
     * Stores each entry's state in settings as 3 for on and 2 for off, and adds an id to toOn or
     * toOff only when its stored value differed. For example, an id stored as 1 that arrives on is
     * set to 3 and added to toOn, while one already at 3 goes only into fetched. A null list is
     * skipped.
     */
    fun applySwitchArray(
        arr: JSONArray?, fetched: MutableList<Int>?,
        toOn: MutableList<Int>?, toOff: MutableList<Int>?
    ) {
        val settings = ArmadaManager.sSettings
        if (arr == null || settings == null) {
            return
        }
        for (i in 0 until arr.length()) {
            try {
                val o = arr.getJSONObject(i)
                val id = o.getInt(StringFog.decrypt(""))
                val on = o.getBoolean(StringFog.decrypt(""))
                if (on && settings.getSwitch(id) != 3) {
                    settings.setSwitch(id, 3)
                    toOn?.add(id)
                } else if (!on && settings.getSwitch(id) != 2) {
                    settings.setSwitch(id, 2)
                    toOff?.add(id)
                }
                // fetched receives every id that parsed, changed or not, so the caller can tell
                // which registered ids the server answered.
                fetched?.add(id)
            } catch (e: JSONException) {
                if (ArmadaManager.sDebugMode) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Appends a prefix and then each id followed by a separator, so the separator also follows the
     * last id. A null list yields an empty string, and an empty list yields just the prefix.
     */
    private fun joinIds(ids: List<Int>?): String {
        if (ids == null) {
            return ""
        }

        val buffer = StringBuilder().append(StringFog.decrypt(""))
        for (id in ids) {
            buffer.append(id).append(StringFog.decrypt(""))
        }
        return buffer.toString()
    }

    private fun getSwitchPolicy(): SwitchPolicy = policyLazy.value

    /**
     * doInBackground fills onSwitchIds and offSwitchIds and onPostExecute reads them; an AsyncTask
     * instance executes only once, so each fetch creates a new task.
     */
    class SwitchFetchTask : AsyncTask<Boolean, Void, String>() {

        private val onSwitchIds = mutableListOf<Int>()
        private val offSwitchIds = mutableListOf<Int>()

        /**
         * Records the request time on the calling thread before the background work begins.
         */
        override fun onPreExecute() {
            ArmadaManager.sSettings?.run {
                switchConfigLastRequestTime = Clock.now()
            }
        }

        /**
         * @param params params[0] -> forceSync
         * @return always null
         */
        override fun doInBackground(vararg params: Boolean?): String? {
            // A null flag skips both the delay and the request, so nothing is sent.
            val force = params[0]
            if (force != null) {
                if (!force) {
                    // The delay is a whole number of seconds below the bound. For example, nextInt
                    // returning 42 sleeps 42000 ms. In debug mode nextInt(1) is always 0, so there
                    // is no wait.
                    val delay = ((Random()).nextInt(if (ArmadaManager.sDebugMode) 1 else MAX_RANDOM_DELAY_SECONDS) * 1000L)
                    try {
                        Thread.sleep(delay)
                    } catch (e: InterruptedException) {
                        // An interrupted sleep is only logged, and the request still goes out.
                        e.printStackTrace()
                    }
                }
                syncSwitches(force)
            }
            return null
        }

        /**
         * Runs after syncSwitches returns, so the callbacks see settings already updated; every
         * on-callback fires before any off-callback.
         */
        override fun onPostExecute(result: String?) {
            for (id in onSwitchIds) {
                ArmadaManager.getInstance().onSwitchOn(id)
            }
            for (id in offSwitchIds) {
                ArmadaManager.getInstance().onSwitchOff(id)
            }
        }

        private fun syncSwitches(force: Boolean) {
            val settings = ArmadaManager.sSettings
            val switchIds = ArmadaManager.getInstance().getSwitchIds()
            // With no registered ids nothing is requested, no counter or error code changes and no
            // payload is recorded.
            if (switchIds.isEmpty()) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.error(StringFog.decrypt(""))
                }
                // no switch id
                return
            }

            val paramMap = hashMapOf<String, Any>()
            // The transBack saved from an earlier successful response is sent only on non-forced
            // runs.
            if (force != true) {
                val trans = settings?.switchTransBack
                if (!TextUtils.isEmpty(trans)) {
                    paramMap[StringFog.decrypt("")] = trans!!
                }
            }

            paramMap[StringFog.decrypt("")] = switchIds
            DeviceInfoUtils.getCountryCode(ArmadaManager.sHostContext)?.let {
                if (!TextUtils.isEmpty(it)) {
                    paramMap[StringFog.decrypt("")] = it
                }
            }

            paramMap[StringFog.decrypt("")] = ArmadaManager.sDebugMode

            DeviceInfoUtils.getLocaleTag(ArmadaManager.sHostContext)?.let {
                if (!TextUtils.isEmpty(it)) {
                    paramMap[StringFog.decrypt("")] = it
                }
            }

            DeviceInfoUtils.getSimOperator(ArmadaManager.sHostContext)?.let {
                // Only operator codes longer than five characters are sent, cut to their first
                // three characters; a six-character code keeps its first three.
                if (!TextUtils.isEmpty(it) && it.length > 5) {
                    paramMap[StringFog.decrypt("")] = it.substring(0, 3)
                }
            }

            ArmadaManager.sUtility?.run {
                paramMap[StringFog.decrypt("")] = versionCode
                paramMap[StringFog.decrypt("")] = getFluytVersionCode()
            }

            paramMap[StringFog.decrypt("")] = true

            // fillDeviceInfo adds more device fields to the same map before the request.
            DeviceInfoUtils.fillDeviceInfo(ArmadaManager.sHostContext, paramMap)

            var httpCode = 0
            var serverCode = 0
            var serverCost: Long = 0
            var serverSwitchVersionTime: Long = 0
            var serverSwitchConfUpdateTime: Long = 0
            var serverVersionUpdateTime: Long = 0
            val beginTime = System.currentTimeMillis()
            // Times only the network call; endTime - beginTime goes into the payload.
            val response = postSwitchRequest(paramMap)
            val endTime = System.currentTimeMillis()
            if (response != null) {
                try {
                    // An empty body becomes an empty JSONObject, so every optional field falls
                    // back to 0. A non-JSON body throws, and the catch below stores 8002.
                    val respStr: String = response.body()?.string() ?: ""
                    httpCode = response.code()
                    val respData = if (TextUtils.isEmpty(respStr)) JSONObject() else JSONObject(respStr)
                    serverCode = respData.optInt(StringFog.decrypt(""), 0)
                    serverCost = respData.optLong(StringFog.decrypt(""), 0)
                    serverSwitchVersionTime = respData.optLong(StringFog.decrypt(""), 0)
                    serverSwitchConfUpdateTime = respData.optLong(StringFog.decrypt(""), 0)
                    serverVersionUpdateTime = respData.optLong(StringFog.decrypt(""), 0)
                    // Success needs both HTTP 200 and server code 0; a 200 with a nonzero server
                    // code takes the error branch and stores that server code.
                    if (httpCode == 200 && serverCode == 0) {
                        if (ArmadaManager.sDebugMode) {
                            AppLog.debug(StringFog.decrypt("") + respStr)
                        }
                        // server target switches
                        var switches: JSONArray? = null
                        // When the response flags its content as encoded, the array is read from
                        // the JSON that CoreHelper.get returns. An empty encoded field leaves
                        // switches null, so applySwitchArray applies nothing and every registered
                        // id is then reset to 1.
                        val encrypted = respData.optBoolean(StringFog.decrypt(""), false)
                        if (!encrypted) {
                            switches = respData.optJSONArray(StringFog.decrypt(""))
                        } else {
                            val enccon = respData.optString(StringFog.decrypt(""))
                            if (!TextUtils.isEmpty(enccon)) {
                                val decoded = CoreHelper.get(enccon)
                                switches = JSONObject(decoded).optJSONArray(StringFog.decrypt(""))
                            }
                        }
                        // update server switch cache
                        val serverIds = mutableListOf<Int>()
                        applySwitchArray(switches, serverIds, onSwitchIds, offSwitchIds)
                        // reset switches missing from the server response
                        switchIds.removeAll(serverIds)
                        for (local in switchIds) {
                            ArmadaManager.sSettings?.setSwitch(local, 1)
                        }
                        // save transBack
                        val transBack = respData.optString(StringFog.decrypt(""))
                        if (!TextUtils.isEmpty(transBack)) {
                            // saveReferrer reads the previous referrer before the new transBack is
                            // stored.
                            saveReferrer(transBack)
                            ArmadaManager.sSettings?.switchTransBack = transBack
                        }
                        resetConfigState()
                        val serverResultCode = DeviceInfoUtils.parseJsonInt(respStr)
                        if (serverResultCode != 0) {
                            ArmadaManager.sSettings?.run {
                                switchConfigErrorCode = serverResultCode
                            }
                        } else {
                            ArmadaManager.sSettings?.run {
                                switchConfigErrorCode = 0
                            }
                        }
                    } else if (httpCode == 304) {
                        resetConfigState()
                        if (ArmadaManager.sDebugMode) {
                            AppLog.error(StringFog.decrypt(""))
                        }
                    } else {
                        if (ArmadaManager.sDebugMode) {
                            AppLog.error(StringFog.decrypt("") + httpCode)
                        }
                        ArmadaManager.sSettings?.run {
                            // Prefers the server code and falls back to the HTTP status. For
                            // example, HTTP 500 with server code 0 stores 500, while HTTP 400 with
                            // server code 5 stores 5.
                            switchConfigErrorCode = if (serverCode == 0) httpCode else serverCode
                        }
                    }
                } catch (e: Exception) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.error(StringFog.decrypt("") + e.message)
                    }
                    ArmadaManager.sSettings?.run {
                        switchConfigErrorCode = 8002
                    }
                }
            } else {
                if (ArmadaManager.sDebugMode) {
                    AppLog.error(StringFog.decrypt(""))
                }
                ArmadaManager.sSettings?.run {
                    switchConfigErrorCode = 8004
                }
            }


            val payload = hashMapOf<String, Any>()
            // Server timestamps are kept only when positive and newer than the stored ones, so a
            // zero or older value never moves them back. serverCost is stored along with whichever
            // one advances.
            if (httpCode == 200 && serverCode == 0) {
                // https success
                // 如果时间有效则更新本地Settings时间
                settings?.run {
                    if (serverSwitchVersionTime > 0 && serverSwitchVersionTime > switchConfigVersionTimestamp) {
                        switchConfigVersionTimestamp = serverSwitchVersionTime
                        switchConfigUpdateServerTimestamp = serverCost
                    }
                    if (serverSwitchConfUpdateTime > 0 && serverSwitchConfUpdateTime > switchConfigConfigTimestamp) {
                        switchConfigConfigTimestamp = serverSwitchConfUpdateTime
                        switchConfigUpdateServerTimestamp = serverCost
                    }
                }
                payload[StringFog.decrypt("")] = true
            } else if (httpCode == 304) {
                // server return 304  no need to update local switch config
                payload[StringFog.decrypt("")] = true
            } else {
                payload[StringFog.decrypt("")] = false
                // http error or server error
                incrementConfigRequests()
            }
            payload[StringFog.decrypt("")] = joinIds(onSwitchIds)
            payload[StringFog.decrypt("")] = joinIds(offSwitchIds)
            payload[StringFog.decrypt("")] = serverCost
            settings?.run {
                payload[StringFog.decrypt("")] = switchConfigUpdateServerTimestamp
            }
            payload[StringFog.decrypt("")] = serverSwitchVersionTime
            payload[StringFog.decrypt("")] = serverSwitchConfUpdateTime
            payload[StringFog.decrypt("")] = serverVersionUpdateTime
            settings?.getLastVersionCode()?.let {
                payload[StringFog.decrypt("")]=it
            }
            settings?.getCurrentVersionCode()?.let {
                payload[StringFog.decrypt("")]=it
            }
            // After a success this lists only the registered ids the server left out; on other
            // outcomes it lists the full registered set.
            payload[StringFog.decrypt("")] = joinIds(switchIds)

            payload[StringFog.decrypt("")]=StringFog.decrypt("")
            payload[StringFog.decrypt("")] = httpCode
            payload[StringFog.decrypt("")] = serverCode
            payload[StringFog.decrypt("")] = endTime - beginTime

            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), payload)
        }

        /**
         * Returns null when the endpoint URL is null or the call throws; the exception is logged
         * only in debug mode, so callers see failure just as a null result.
         */
        fun postSwitchRequest(params: MutableMap<String, Any>): Response? {
            var result: Response? = null
            try {
                val url = CMD.SW_CONF.url
                if (url != null) {
                    result = ArmadaHttpClient.instance.getSync(url, params)
                }
            } catch (e: Exception) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.error(StringFog.decrypt("") + e.javaClass.name)
                }
            }

            return result
        }

        /**
         * Reads one field from the transBack JSON; if parsing fails, ref stays null and null is
         * stored as the referrer. Both old and new values go to onSwitchReferrerUpdated, even when
         * equal.
         */
        private fun saveReferrer(transBack: String) {

            var prevRef: String? = null
            var ref: String? = null

            try {
                ref = JSONObject(transBack).getString(StringFog.decrypt(""))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            ArmadaManager.sSettings?.run {
                prevRef = getSwitchReferrer()
            }
            ArmadaManager.sSettings?.run {
                setSwitchReferrer(ref)
            }
            ArmadaManager.getInstance().onSwitchReferrerUpdated(prevRef, ref)
        }

        companion object {

            /**
             * upper bound of the random delay before a non-forced request, in seconds
             */
            private var MAX_RANDOM_DELAY_SECONDS = 300
        }
    }
}
