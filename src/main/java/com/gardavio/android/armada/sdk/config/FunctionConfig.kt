/*
 * Parses a server response into function config fields. The outer JSON object supplies the timing
 * values, the version string and the expiry. The config array and config list come either from
 * that same object or, when a security flag is set, from a nested string passed through
 * CoreHelper.get and parsed as JSON. Parse failures never escape parseConfig; they are reported
 * through configErrorCode instead.
 */
package com.gardavio.android.armada.sdk.config

import android.text.TextUtils
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IFunctionConfig
import com.gardavio.android.armada.utility.DeviceInfoUtils
import com.gardavio.android.resource.ui.core.CoreHelper
import org.json.JSONException
import org.json.JSONObject

class FunctionConfig : IFunctionConfig {
    var expireSeconds = 10800L
    var serverTime: Long = 0L
    var versionTime: Long = 0L
    var confUpdateTime: Long = 0L
    //函数返回配置
    override var functionConfig: String? = null
    var configList: String? = null

    var expireTime: Long = 0
    override var version: String? = null
    override var referrer: String? = null

    //标识配置更新是否存在一些异常信息, 比如服务器返回报错
    override var configErrorCode = 0;

    /**
     * The three nullable outputs are cleared first so that a response lacking them does not keep
     * values from the previous parse. The timestamp fields are simply overwritten, with 0 for
     * absent keys.
     */
    fun parseConfig(responseString: String) {
        referrer = null
        functionConfig = null
        configList = null

        try {
            val jo: JSONObject = JSONObject(responseString)

            val enableSecurity: Boolean = jo.optBoolean(StringFog.decrypt(""), false)

            serverTime = jo.optLong(StringFog.decrypt(""), 0L)
            versionTime = jo.optLong(StringFog.decrypt(""), 0L)
            confUpdateTime = jo.optLong(StringFog.decrypt(""), 0L)
            expireTime = jo.optLong(StringFog.decrypt(""), 0L)
            // secured responses carry the config as an encrypted string
            val configJo: JSONObject = if (enableSecurity) {
                val encryptString: String = jo.getString(StringFog.decrypt(""))
                val decryptString: String = CoreHelper.get(encryptString)
                JSONObject(decryptString)
            } else {
                jo
            }

            val serverCode: Long = configJo.optLong(StringFog.decrypt(""), 0L)
            // functionConfig is set only when the array key is present and the server code is zero
            // or negative. A code of 3, for example, leaves it null even if the array exists.
            if (configJo.has(StringFog.decrypt("")) && serverCode <= 0L) {
                functionConfig = configJo.getJSONArray(StringFog.decrypt("")).toString()
            }

            if (configJo.has(StringFog.decrypt(""))) {
                configList = configJo.getJSONArray(StringFog.decrypt("")).toString()
            }

            version = jo.optString(StringFog.decrypt(""))

            // optString yields an empty string for a missing key, so the nested parse is skipped
            // then. A non-empty value that is not a JSON object throws and ends the parse with
            // code 8002.
            if (!TextUtils.isEmpty(version)) {
                val versionObj: JSONObject = JSONObject(version)
                referrer = versionObj.optString(StringFog.decrypt(""))
            }

            // An absent key keeps the current value, which starts at 10800 seconds, three hours.
            expireSeconds = jo.optLong(StringFog.decrypt(""), expireSeconds)

            // Both branches store the parsed code unchanged, so a successful parse leaves
            // configErrorCode equal to whatever parseJsonInt returns.
            val code: Int = DeviceInfoUtils.parseJsonInt(responseString)
            if (code != 0) {
                configErrorCode = code
            } else {
                configErrorCode = 0
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            configErrorCode = 8002
        } catch (e: Exception) {
            e.printStackTrace()
            configErrorCode = 8004
        }
    }
}
