/*
 * Sends each analytics event to up to three sinks: the DPRecorder server log, Firebase through
 * FBUsageCollector, and AppsFlyer, each gated by a flag in the companion object. Typed overloads
 * turn their value into a string and hand it to the String or map variant, which wraps a single
 * value in a one-entry map under a fixed key. Before a map reaches DPRecorder, or Firebase when
 * value upload is on, putAdditionalValue adds token, session, version, SDK level, a random
 * per-event id and tracer ids when available. The flags are process-wide statics, so each setter
 * affects every later call on the shared INSTANCE.
 */
package com.dorvitec.business.func.record.dp

import android.os.Build

import com.appsflyer.AppsFlyerLib
import com.beauty.shooting.girl.StringFog
import com.biggroup.tracker.tracer.Tracer
import com.cloud.us.core.DPRecorder
import com.r_dp.RDPConst
import com.dorvitec.business.func.firebase.FBUsageCollector
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

import java.util.HashMap
import java.util.UUID

class DataPointCollector private constructor() {
    init {
        // DPRecorder is configured once, when the single instance is built, with WKDPConfig
        // supplying token, server address and upload timing.
        DPRecorder.initialize(WKDPConfig())
    }

    fun record(action: String, value: Boolean) {
        record(action, value.toString())
    }
    fun record(action: String, value: Int) {
        record(action, value.toString())
    }
    fun record(action: String, value: Long) {
        record(action, value.toString())
    }
    fun record(action: String, value: Float) {
        record(action, value.toString())
    }
    fun record(action: String, value: Double) {
        record(action, value.toString())
    }
    /**
     * Sinks are independent: a disabled flag skips only that sink, and with all three off the
     * event is dropped. Exceptions from any sink, including dpType throwing, are not caught here
     * and reach the caller.
     */
    fun record(action: String, value: String) {
        if (usageLogEnable) {
            dpRecord(action, value)
        }
        if (firebaseLogEnable) {
            firebaseRecord(action, value)
        }
        if (appsFlyerLogEnable) {
            appsFlyerRecord(action, value)
        }
    }
    /**
     * The caller's map is changed in place and shared by every sink: after dpRecord it already
     * holds the extra keys, so AppsFlyer receives them too. A second putAdditionalValue in
     * firebaseRecord overwrites them, including a fresh random id.
     */
    fun record(action: String, map: MutableMap<String, Any>) {
        if (usageLogEnable) {
            dpRecord(action, map)
        }
        if (firebaseLogEnable) {
            firebaseRecord(action, map)
        }
        if (appsFlyerLogEnable) {
            appsFlyerRecord(action, map)
        }
    }

    fun recordByType(type: String, action: String, value: Boolean) {
        recordByType(type, action, value.toString())
    }

    fun recordByType(type: String, action: String, value: Int) {
        recordByType(type, action, value.toString())
    }

    fun recordByType(type: String, action: String, value: Long) {
        recordByType(type, action, value.toString())
    }

    fun recordByType(type: String, action: String, value: Float) {
        recordByType(type, action, value.toString())
    }

    fun recordByType(type: String, action: String, value: Double) {
        recordByType(type, action, value.toString())
    }

    /**
     * Only the server log is written, under the given type instead of dpType; the flags are
     * ignored, and exceptions are printed rather than rethrown.
     */
    fun recordByType(type: String, action: String, value: String) {
        try {
            dpRecordByType(type, action, value)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun recordByType(type: String, action: String, map: MutableMap<String, Any>) {
        try {
            dpRecordByType(type, action, map)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun recordNoFireBase(action: String, value: Int) {
        recordNoFireBase(action, value.toString())
    }
    fun recordNoFireBase(action: String, value: Long) {
        recordNoFireBase(action, value.toString())
    }
    fun recordNoFireBase(action: String, value: Float) {
        recordNoFireBase(action, value.toString())
    }
    fun recordNoFireBase(action: String, value: Double) {
        recordNoFireBase(action, value.toString())
    }
    fun recordNoFireBase(action: String, value: Boolean) {
        recordNoFireBase(action, value.toString())
    }
    /**
     * Writes only to the server log and, unlike record, ignores usageLogEnable.
     */
    fun recordNoFireBase(action: String, value: String) {
        dpRecord(action, value)
    }
    fun recordNoFireBase(action: String, map: MutableMap<String, Any>) {
        dpRecord(action, map)
    }

    /**
     * 广告相关打点，FireBase 事件名拼接广告位
     */
    fun recordForR(action: String, map: MutableMap<String, Any>) {
        if (usageLogEnable) {
            dpRecord(action, map)
        }
        try {
            // The Firebase name is the action, a fixed separator and the ad-space value; if that
            // key is absent the lookup yields null and the name ends in the text null.
            val eventName = action + StringFog.decrypt("") + map[RDPConst.R_DP_ADSPACE]
            if (firebaseLogEnable) {
                firebaseRecord(eventName, StringFog.decrypt(""))
            }
            if (appsFlyerLogEnable) {
                // AppsFlyer receives the unsuffixed action with a fixed value.
                appsFlyerRecord(action, StringFog.decrypt(""))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Changes the caller's map in place by adding the context keys, then logs through wwkk.
     */
    private fun dpRecord(action: String, map: MutableMap<String, Any>) {
        putAdditionalValue(map)
        DPRecorder.record(dpType, action, map)
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + action + " " + map)
    }

    /**
     * 分类型打点，单值打点
     */
    private fun dpRecordByType(type: String, action: String, value: String) {
        val map: MutableMap<String, Any> = HashMap()
        map[StringFog.decrypt("")] = value
        putAdditionalValue(map)
        DPRecorder.record(type, action, map)
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + type + " " + action + " " + map)
    }

    /**
     * 分类型打点，Map打点
     */
    private fun dpRecordByType(type: String, action: String, map: MutableMap<String, Any>) {
        putAdditionalValue(map)
        DPRecorder.record(type, action, map)
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + type + " " + action + " " + map)
    }

    /**
     * 非分类型打点，只上传dp
     */
    private fun dpRecord(action: String, value: String) {
        val map: MutableMap<String, Any> = HashMap()
        map[StringFog.decrypt("")] = value
        putAdditionalValue(map)
        DPRecorder.record(dpType, action, map)
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + action + " " + map)
    }

    /**
     * Context keys overwrite any caller keys of the same name; the UUID differs on every call, so
     * a map passed through twice keeps the second id.
     */
    private fun putAdditionalValue(map: MutableMap<String, Any>) {
        val appsUrl = wwkk.appsflyer().afUrl
        // The AppsFlyer URL is added only when it is non-null and non-empty; otherwise no key is
        // written.
        if (appsUrl != null && appsUrl.length > 0) {//打点中包含AFUrl
            map[StringFog.decrypt("")] = appsUrl
        }
        // A null token is stored as an empty string, so the key is always present.
        map[StringFog.decrypt("")] = wwkk.getToken() ?: ""
        map[StringFog.decrypt("")] = wwkk.tracer().appSessionId
        map[StringFog.decrypt("")] = wwkk.tracer().pageSessionId
        map[StringFog.decrypt("")] = "" + Utils.getVersionCode(wwkk.app().applicationContext)
        map[StringFog.decrypt("")] = StringFog.decrypt(if (wwkk.isDebug) "" else "")
        map[StringFog.decrypt("")] = wwkk.account().getPkg() ?: ""
        map[StringFog.decrypt("")] = "" + Build.VERSION.SDK_INT
        map[StringFog.decrypt("")] = UUID.randomUUID().toString()
        // Tracer ids are added only when the caller has not already supplied that key and Tracer
        // is initialized; otherwise both keys are left out.
        if (!map.containsKey(StringFog.decrypt(""))) {
            if (Tracer.isInitialized()) {
                Tracer.getInstance().peekGesId().toString().also { map[StringFog.decrypt("")] = it }
                (Tracer.getInstance().peekPageId() ?: StringFog.decrypt("")).also { map[StringFog.decrypt("")] = it }
            }
        }
    }

    /**
     * FireBase 打点，未开启值上传时只上传事件名
     */
    fun firebaseRecord(action: String, value: String) {
        // With values off, Firebase gets only the event name and an empty map, and no context keys
        // are added.
        if (firebaseValuesEnable) {
            val map: MutableMap<String, Any> = HashMap()
            map[StringFog.decrypt("")] = value
            putAdditionalValue(map)
            FBUsageCollector.getInstance(wwkk.app().getApplicationContext()).record(action, map)
        } else {
            FBUsageCollector.getInstance(wwkk.app().getApplicationContext()).record(action, mapOf())
        }
    }

    /**
     * FireBase 打点，未开启值上传时只上传事件名
     */
    fun firebaseRecord(action: String, map: MutableMap<String, Any>) {
        if (firebaseValuesEnable) {
            putAdditionalValue(map)
            FBUsageCollector.getInstance(wwkk.app().getApplicationContext()).record(action, map)
        } else {
            FBUsageCollector.getInstance(wwkk.app().getApplicationContext()).record(action, mapOf())
        }
    }

    fun appsFlyerRecord(action: String, value: String) {
        val map: MutableMap<String, Any> = HashMap()
        map[StringFog.decrypt("")] = value
        appsFlyerRecord(action, map)
    }

    /**
     * The map goes to AppsFlyer without context keys unless an earlier sink already added them to
     * the same object.
     */
    fun appsFlyerRecord(action: String, map: Map<String,Any>) {
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + action + " " + map)
        AppsFlyerLib.getInstance().trackEvent(wwkk.app(),action,map)
    }

    fun send() {
        DPRecorder.send(true)
    }

    companion object {
        /**
         * Defaults: server log and Firebase event names on, Firebase values and AppsFlyer off.
         */
        private var appsFlyerLogEnable = false
        private var firebaseValuesEnable = false
        private var usageLogEnable = true//服务器日志流
        private var firebaseLogEnable = true//FireBase打点也上传

        @Volatile
        private var sIns: DataPointCollector? = null

        /**
         * Computed once when the companion object is first initialized, which also runs
         * DPRecorder.initialize.
         */
        val INSTANCE: DataPointCollector = sIns ?: synchronized(this) {
            sIns ?: DataPointCollector().also { sIns = it }
        }

        /**
         * Read on every default-type server-log write; it throws IllegalArgumentException when the
         * account has no dp or its dp_type is null, so there is no fallback type.
         */
        val dpType: String
            get() {
                val dp = wwkk.account().dp
                dp?.let { dp ->
                    return dp.dp_type ?: throw IllegalArgumentException(StringFog.decrypt(""))
                }
                throw IllegalArgumentException(StringFog.decrypt(""))
            }

        fun setFirebaseLogEnable(enable: Boolean) {
            firebaseLogEnable = enable
        }

        fun setAppsFlyerLogEnable(enable: Boolean) {
            appsFlyerLogEnable = enable
        }

        fun setUsageLogEnable(enable: Boolean) {
            usageLogEnable = enable
        }

        fun setFirebaseValuesEnable(enable: Boolean) {
            firebaseValuesEnable = enable
        }
    }
}
