/*
 * Receives AppsFlyer attribution callbacks and sends each outcome to three sinks through
 * DataPointCollector: recordByType with dpType, firebaseRecord and appsFlyerRecord. Successful
 * conversion data, and a URL read from it, are also stored on wwkk.appsflyer(). Failures and null
 * results are recorded with fixed fallback strings. The conversion event is reported once per app
 * version code, tracked through an int kept in SharePreUtils.
 */
package com.dorvitec.business.func.appsflyer

import android.text.TextUtils
import com.appsflyer.AppsFlyerConversionListener
import com.beauty.shooting.girl.StringFog
import com.dorvitec.business.func.record.dp.DataPointCollector
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

class WKAppsFlyerConversionListener : AppsFlyerConversionListener {

    override fun onConversionDataSuccess(map: MutableMap<String, Any>?) {
        // 保存conversion数据
        wwkk.appsflyer().afConversionData = map
        if (map != null) {
            // 获取url
            map[StringFog.decrypt("")]?.toString()?.let {
                // Empty values are skipped, so an earlier stored URL is kept rather than replaced
                // by an empty string.
                if (it.isNotEmpty()) {
                    wwkk.appsflyer().afUrl = it
                }
            }
            // 打点 每个版本只记录一次
            val recordVersion = SharePreUtils.getInstance().getInt(StringFog.decrypt(""), -1)
            val versionCode = Utils.getVersionCode(wwkk.app().applicationContext)

            if (recordVersion != versionCode) {
                // The version is saved before the events are sent, so if a recorder throws, the
                // event is not retried on the next callback for this version.
                SharePreUtils.getInstance().putInt(StringFog.decrypt(""), versionCode)
                // recordByType and firebaseRecord get this copy as a HashMap<String, Any>, while
                // appsFlyerRecord gets the original map.
                val params = HashMap<String, Any>()
                map.forEach { (key, value) ->
                    params[key] = value
                }
                DataPointCollector.INSTANCE.recordByType(
                    DataPointCollector.dpType,
                    StringFog.decrypt(""),
                    params
                )
                DataPointCollector.INSTANCE.firebaseRecord(
                    StringFog.decrypt(""),
                    params
                )
                DataPointCollector.INSTANCE.appsFlyerRecord(
                    StringFog.decrypt(""),
                    map
                )
            }
        }
    }

    /**
     * Each sink gets the error message, or a fixed fallback string when the message is null or
     * empty. The takeIf expression is evaluated separately for each call.
     */
    override fun onConversionDataFail(errorMessage: String?) {
        DataPointCollector.INSTANCE.recordByType(
            DataPointCollector.dpType,
            StringFog.decrypt(""),
            errorMessage.takeIf { !it.isNullOrEmpty() } ?: StringFog.decrypt("")
        )
        DataPointCollector.INSTANCE.firebaseRecord(
            StringFog.decrypt(""),
            errorMessage.takeIf { !it.isNullOrEmpty() } ?: StringFog.decrypt("")
        )
        DataPointCollector.INSTANCE.appsFlyerRecord(
            StringFog.decrypt(""),
            errorMessage.takeIf { !it.isNullOrEmpty() } ?: StringFog.decrypt("")
        )
    }

    /**
     * Unlike onConversionDataSuccess, this records on every call, with no version check and no
     * stored state.
     */
    override fun onAppOpenAttribution(map: MutableMap<String, String>?) {
        if (map != null) {
            // The String values are copied into the same HashMap<String, Any> shape that
            // onConversionDataSuccess builds.
            val params = HashMap<String, Any>()
            map.forEach { (key, value) ->
                params[key] = value
            }
            DataPointCollector.INSTANCE.recordByType(
                DataPointCollector.dpType,
                StringFog.decrypt(""),
                params
            )
            DataPointCollector.INSTANCE.firebaseRecord(
                StringFog.decrypt(""),
                params
            )
            DataPointCollector.INSTANCE.appsFlyerRecord(
                StringFog.decrypt(""),
                map
            )
        } else {
            // A null map is still reported, with fixed placeholder strings in place of the
            // parameters.
            DataPointCollector.INSTANCE.recordByType(
                DataPointCollector.dpType,
                StringFog.decrypt(""),
                StringFog.decrypt("")
            )
            DataPointCollector.INSTANCE.firebaseRecord(
                StringFog.decrypt(""),
                StringFog.decrypt("")
            )
            DataPointCollector.INSTANCE.appsFlyerRecord(
                StringFog.decrypt(""),
                StringFog.decrypt("")
            )
        }
    }

    override fun onAttributionFailure(errorMessage: String) {
        // errorMessage is declared non-null, so this check only separates empty from non-empty.
        // Empty messages fall back to fixed strings, as in onConversionDataFail.
        if (!TextUtils.isEmpty(errorMessage)) {
            DataPointCollector.INSTANCE.recordByType(
                DataPointCollector.dpType,
                StringFog.decrypt(""),
                errorMessage
            )
            DataPointCollector.INSTANCE.firebaseRecord(
                StringFog.decrypt(""),
                errorMessage
            )
            DataPointCollector.INSTANCE.appsFlyerRecord(StringFog.decrypt(""), errorMessage)
        } else {
            DataPointCollector.INSTANCE.recordByType(
                DataPointCollector.dpType,
                StringFog.decrypt(""),
                StringFog.decrypt("")
            )
            DataPointCollector.INSTANCE.firebaseRecord(
                StringFog.decrypt(""),
                StringFog.decrypt("")
            )
            DataPointCollector.INSTANCE.appsFlyerRecord(StringFog.decrypt(""), StringFog.decrypt(""))
        }
    }
}
