/*
 * Fetches the policy list from the server and loads it into the SDK. fetchPolicy checks the
 * inputs, network, token and a 3-hour throttle, then sends a GET. PolicyCallback receives the
 * reply and checks it with isResponseOk. It turns the reply into a map of PolicyState with
 * parsePolicyMap and passes that map to sPolicyControl.setPolicies. It then stores the raw reply
 * and the current time in settings, and the next fetchPolicy call reads that time back. Every
 * reply and every error is also recorded through sDataCollect.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.text.TextUtils

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.http.ArmadaHttpClient
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.http.ResultCallback
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.DeviceInfoUtils
import com.gardavio.android.resource.ui.core.CoreHelper

import java.util.concurrent.TimeUnit

import org.json.JSONException
import org.json.JSONObject

/**
 * 从服务端获取 policy 列表
 */
object PolicyLoader {

    fun fetchPolicy(context: Context?, settings: IMaterialSettings?) {

        if (context == null || settings == null) {
            return
        }
        if (!DeviceInfoUtils.isWifiOrNot2G(context)) {
            return
        }
        if (ArmadaManager.sUtility?.token.isNullOrEmpty()) {
            return
        }

        val lastUpdated = settings.policyUpdateTime
        // A stored time of 0 or less counts as never fetched, so the request goes ahead.
        if (lastUpdated > 0) {
            val current = System.currentTimeMillis()
            // For example, with the last update at 10:00 and the current time at 12:59, the
            // difference is under 3 hours, so the call returns. At 13:00 or later the request is
            // sent.
            if (current - lastUpdated < TimeUnit.HOURS.toMillis(3)) {
                return
            }
        }

        // When the command has no URL, the call returns quietly and nothing is requested.
        val url = CMD.PLC_CONF.url ?: return
        ArmadaHttpClient.instance
            .get(url, LinkedHashMap<String, Any>(), PolicyCallback(settings))
    }

    /**
     * Returns true when the status field is 0, and also when it is absent, because the default is
     * 0. Text that is not valid JSON returns false.
     */
    fun isResponseOk(response: String): Boolean {
        try {
            val rootJo = JSONObject(response)
            return rootJo.optInt(StringFog.decrypt(""), 0) == 0
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return false
    }

    fun parsePolicyMap(response: String): Map<String, PolicyState> {

        val result = linkedMapOf<String, PolicyState>()
        val codedPolicy = StringFog.decrypt("")
        val onlyOne = StringFog.decrypt("")
        try {
            val rootJo = JSONObject(response)
            var policyJo: JSONObject? = null
            // A non-empty encoded field wins. If CoreHelper.get returns null for it, policyJo
            // stays null and the result is an empty map.
            val policyCode = rootJo.optString(codedPolicy)
            // 解密成功则使用解密后的文本
            if (!TextUtils.isEmpty(policyCode)) {
                val policyDecode = CoreHelper.get(policyCode)
                if (policyDecode != null) {
                    policyJo = JSONObject(policyDecode)
                }
            } else {
                // getJSONObject throws when the field is missing. The catch below handles it, and
                // an empty map is returned.
                policyJo = rootJo.getJSONObject(StringFog.decrypt(""))
            }
            val policies = policyJo
            // Every key except onlyOne becomes an entry, in the order the keys come. If one value
            // is not an object, the JSONException ends the loop, but the entries already parsed
            // are still returned.
            policies?.keys()?.forEach { key ->
                if (key != onlyOne) {
                    val jo = policies.getJSONObject(key)
                    result[key] = parsePolicyConfig(jo)
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return result
    }

    private fun parsePolicyConfig(jo: JSONObject): PolicyState {
        val ps = PolicyState()
        // Missing numeric fields all default to 0. optInt without an explicit default also gives
        // 0.
        ps.requestIntervalSeconds = jo.optLong(StringFog.decrypt(""), 0L)
        ps.maxClicks = jo.optInt(StringFog.decrypt(""), 0)
        ps.fastClickSeconds = jo.optLong(StringFog.decrypt(""), 0)
        ps.maxFastClicks = jo.optInt(StringFog.decrypt(""), 0)
        ps.maxImpressions = jo.optInt(StringFog.decrypt(""))
        val ja = jo.optJSONArray(StringFog.decrypt(""))
        if (ja != null) {
            // For an empty array the range 0..-1 is empty. Each element must split into exactly
            // two parts. For example, "5" and "60" give maxRequests 5 and periodSeconds 60. A
            // non-number part throws, and only that element is skipped.
            for (i in 0..ja.length() - 1) {
                try {
                    val text = ja.getString(i)
                    val datas = text.split(StringFog.decrypt(""))
                    if (datas.size == 2) {
                        val maxRequests = datas[0].toInt()
                        val periodSeconds = datas[1].toLong()
                        val pe = PolicyState.PolicyEntry()
                        pe.maxRequests = maxRequests
                        pe.periodSeconds = periodSeconds
                        ps.entries.add(pe)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return ps
    }

    /**
     * Holds the settings object that the success path writes the policy and its timestamp into.
     */
    private class PolicyCallback(private val settings: IMaterialSettings) : ResultCallback<String?>() {
        override fun onError(e: Exception) {
            val kvMap = mapOf<String, Any>(
                StringFog.decrypt("") to StringFog.decrypt(""),
                StringFog.decrypt("") to (e.message ?: "")
            )
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), kvMap)
        }

        override fun onResult(code: Int, result: String?) {
            result?.let {
                // The settings are left alone unless the code is 200 and the status field is OK.
                // In that case the next fetchPolicy is not throttled and retries.
                if (code == 200 && isResponseOk(result)) {
                    val policyStateMap = parsePolicyMap(result)
                    ArmadaManager.sPolicyControl?.setPolicies(policyStateMap)
                    // The raw reply and the time are saved only after the parsed map has been
                    // handed to policy control.
                    settings.policy = result
                    settings.policyUpdateTime = System.currentTimeMillis()
                }
            }
            // This record is sent for every reply, whatever its outcome. A null result is recorded
            // as an empty string.
            val kvMap = mapOf<String, Any>(
                StringFog.decrypt("") to StringFog.decrypt(""),
                StringFog.decrypt("") to code,
                StringFog.decrypt("") to (result ?: "")
            )
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), kvMap)
        }
    }
}
