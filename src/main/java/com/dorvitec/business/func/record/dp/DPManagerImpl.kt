/*
 * Acts as the DPManager implementation. The record, recordByType, recordNoFireBase, recordForR,
 * recordForAppsflyer and recordForFirebase methods forward straight to
 * DataPointCollector.INSTANCE. Most ad-event methods add fixed entries to the caller's map, pass
 * it to RDPHelper when RDPHelper.SRDPAssist is set, and also report to AutoTrack. registerInstance
 * publishes the shared instance to wwkk.Ext.DPManager, and init sets up DPRecorder once and then
 * calls send. openActiveRecord and openRdauActiveRecord share a five-minute throttle based on
 * SharePreUtils timestamps, which the result listeners write when a report returns code 0.
 */
package com.dorvitec.business.func.record.dp

import com.android.fluyt.sdk.Fluyt
import com.beauty.shooting.girl.StringFog
import com.biggroup.tracker.tracer.AutoTrack
import com.cloud.sdk.active.ActiveStatistic
import com.cloud.sdk.active.IActiveResultListener
import com.cloud.us.core.DPRecorder
import com.nip.i.Pas
import com.r_dp.RDPHelper
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import kotlin.math.abs

class DPManagerImpl private constructor() : DPManager {

    companion object {

        @Volatile
        private var instance: DPManagerImpl? = null

        /**
         * Minimum gap after a successful active report: 5 * 60 * 1000 = 300000 ms. Readable from
         * outside but settable only here.
         */
        var ACTIVE_THRESHOLD = 5 * 60 * 1000L
            private set
        /**
         * SharePreUtils key holding the epoch-millis time of the last active report that returned
         * code 0; openActiveRecord compares it against ACTIVE_THRESHOLD.
         */
        var KEY_LAST_ACTIVE_TIME = StringFog.decrypt("")
            private set
        /**
         * Counterpart of KEY_LAST_ACTIVE_TIME for the rdau path; RdauActiveResultListener writes
         * it and openRdauActiveRecord reads it.
         */
        var KEY_LAST_RDAU_ACTIVE_TIME = StringFog.decrypt("")
            private set
        /**
         * Set only after DPRecorder.initialize returns normally, so a failed init can be attempted
         * again by a later call.
         */
        private var isInitCompleted = false
        /**
         * True from the moment openActiveRecord starts a report until activeListener receives a
         * result.
         */
        private var isActiveRequesting: Boolean = false
        /**
         * Internal so RdauActiveResultListener can clear it when the rdau report finishes.
         */
        internal var isRdauActiveRequesting: Boolean = false

        /**
         * Shared callback for every ActiveStatistic.report issued here. Code 0 stores the current
         * time, which starts the five-minute throttle. Code 1 asks TokenProvider to check the
         * token again unless Activator is already activating. Any other code only clears the
         * in-flight flag.
         */
        private val activeListener = object : IActiveResultListener {
            override fun onActiveResult(code: Int, msg: String?) {
                // Cleared first, for every code, so the next openActiveRecord is not held back by
                // this request.
                isActiveRequesting = false
                when (code) {
                    0 -> {
                        wwkk.log(StringFog.decrypt(""))
                        SharePreUtils.getInstance()
                            .putLong(KEY_LAST_ACTIVE_TIME, System.currentTimeMillis())
                    }
                    1 -> {
                        val activator: Activator =
                            Activator.getInstance(wwkk.app().applicationContext)
                        if (!activator.isActivating) {
                            TokenProvider.checkToken(wwkk.app())
                        }
                    }
                }
            }
        }

        /**
         * One ActiveInfoDelegateImpl is passed to every report, both from the token callback and
         * from the direct path in openActiveRecord.
         */
        private val activeInfo = ActiveInfoDelegateImpl()

        /**
         * Registered by openActiveRecord before the token check. When Activator later delivers a
         * token, it sends the report; the token value itself is not used.
         */
        private val mTokenListener = object : Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) {
                ActiveStatistic.report(activeInfo, activeListener)
            }
        }

        /**
         * Creates the instance at most once and publishes it to wwkk.Ext.DPManager; later calls
         * reuse the same object and only reassign the slot.
         */
        fun registerInstance() {
            wwkk.Ext.DPManager = instance ?: synchronized(this) {
                instance ?: DPManagerImpl().also { instance = it }
            }
        }
    }

    /**
     * Returns early once initialization has succeeded. An IllegalArgumentException from
     * DPRecorder.initialize leaves isInitCompleted false and skips send; other exception types
     * propagate to the caller.
     */
    override fun init() {
        if (isInitCompleted) return
        try {
            DPRecorder.initialize(WKDPConfig())
            isInitCompleted = true
            // Triggers an immediate DataPointCollector flush as soon as the recorder is ready.
            send()
        } catch (e: IllegalArgumentException) {
            // 初始化失败时保持未完成状态
        }
    }

    override fun record(key: String) {
        // Key-only variant: forwards the key with a fixed string value from StringFog.decrypt.
        DataPointCollector.INSTANCE.record(key, StringFog.decrypt(""))
    }

    override fun record(key: String, flag: Boolean) {
        DataPointCollector.INSTANCE.record(key, flag)
    }

    override fun record(key: String, map: MutableMap<String, Any>) {
        DataPointCollector.INSTANCE.record(key, map)
    }

    override fun record(key: String, value: Int) {
        DataPointCollector.INSTANCE.record(key, value)
    }

    override fun record(key: String, value: Long) {
        DataPointCollector.INSTANCE.record(key, value)
    }

    override fun record(key: String, value: Float) {
        DataPointCollector.INSTANCE.record(key, value)
    }

    override fun record(key: String, value: Double) {
        DataPointCollector.INSTANCE.record(key, value)
    }

    override fun record(key: String, value: String) {
        DataPointCollector.INSTANCE.record(key, value)
    }

    /**
     * The recordByType overloads pass type and event through unchanged; DataPointCollector decides
     * how they are combined.
     */
    override fun recordByType(type: String, event: String, flag: Boolean) {
        DataPointCollector.INSTANCE.recordByType(type, event, flag)
    }

    override fun recordByType(type: String, event: String, map: MutableMap<String, Any>) {
        DataPointCollector.INSTANCE.recordByType(type, event, map)
    }

    override fun recordByType(type: String, event: String, value: Int) {
        DataPointCollector.INSTANCE.recordByType(type, event, value)
    }

    override fun recordByType(type: String, event: String, value: Long) {
        DataPointCollector.INSTANCE.recordByType(type, event, value)
    }

    override fun recordByType(type: String, event: String, value: Float) {
        DataPointCollector.INSTANCE.recordByType(type, event, value)
    }

    override fun recordByType(type: String, event: String, value: Double) {
        DataPointCollector.INSTANCE.recordByType(type, event, value)
    }

    override fun recordByType(type: String, event: String, value: String) {
        DataPointCollector.INSTANCE.recordByType(type, event, value)
    }

    /**
     * Same shapes as record, routed to DataPointCollector.recordNoFireBase instead.
     */
    override fun recordNoFireBase(key: String, flag: Boolean) {
        DataPointCollector.INSTANCE.recordNoFireBase(key, flag)
    }

    override fun recordNoFireBase(key: String, map: MutableMap<String, Any>) {
        DataPointCollector.INSTANCE.recordNoFireBase(key, map)
    }

    override fun recordNoFireBase(key: String, value: Int) {
        DataPointCollector.INSTANCE.recordNoFireBase(key, value)
    }

    override fun recordNoFireBase(key: String, value: Long) {
        DataPointCollector.INSTANCE.recordNoFireBase(key, value)
    }

    override fun recordNoFireBase(key: String, value: Float) {
        DataPointCollector.INSTANCE.recordNoFireBase(key, value)
    }

    override fun recordNoFireBase(key: String, value: Double) {
        DataPointCollector.INSTANCE.recordNoFireBase(key, value)
    }

    override fun recordNoFireBase(key: String, value: String) {
        DataPointCollector.INSTANCE.recordNoFireBase(key, value)
    }

    override fun recordForR(key: String, map: MutableMap<String, Any>) {
        DataPointCollector.INSTANCE.recordForR(key, map)
    }

    /**
     * Convenience overload that starts from an empty HashMap.
     */
    override fun recordTriggerPV(id: Int, position: Int) {
        recordTriggerPV(id, HashMap(), position)
    }

    /**
     * Mutates the caller's map: puts 713 and a fixed string under two fixed keys, overwriting any
     * values already there, then hands the map to Fluyt.rDataCollector. Nothing is sent when that
     * collector is null.
     */
    override fun recordTriggerPV(id: Int, map: MutableMap<String, Any>, position: Int) {
        map[StringFog.decrypt("")] = 713
        map[StringFog.decrypt("")] = StringFog.decrypt("")
        Fluyt.rDataCollector?.recordTriggerPV(id, map, position)
    }

    override fun recordADFeaturePv(id: Int) {
        recordADFeaturePv(id, HashMap())
    }

    /**
     * The map stamping and the RDPHelper report happen only when RDPHelper.SRDPAssist is non-null;
     * otherwise the call does nothing and the map stays unchanged.
     */
    override fun recordADFeaturePv(id: Int, map: MutableMap<String, Any>) {
        if (RDPHelper.SRDPAssist != null) {
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdFeaturePV(id, map)
        }
    }

    override fun recordADShouldShow(id: Int, extra: String) {
        recordADShouldShow(id, HashMap(), extra)
    }

    /**
     * The RDPHelper part is gated as in recordADFeaturePv. AutoTrack and the armada manager are
     * notified regardless, with id converted to a string and extra passed as the last argument.
     */
    override fun recordADShouldShow(id: Int, map: MutableMap<String, Any>, extra: String) {
        if (RDPHelper.SRDPAssist != null) {
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdShouldShow(id, map)
        }

        AutoTrack.onADEvent(Pas.Ad.AD_SHOULD_SHOW, id.toString(), null, extra)
        // Of the ad methods here, only this non-unique should-show path also updates the armada
        // manager.
        wwkk.fluyt().getArmadaManager().recordShouldShow(id)
    }

    override fun recordADShouldShowUnique(id: Int, extra: String) {
        recordADShouldShowUnique(id, HashMap(), extra)
    }

    /**
     * Sends the same AutoTrack AD_SHOULD_SHOW event as recordADShouldShow; the only difference is
     * the RDPHelper method called.
     */
    override fun recordADShouldShowUnique(id: Int, map: MutableMap<String, Any>, extra: String) {
        if (RDPHelper.SRDPAssist != null) {
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdShouldShowUnique(id, map)
        }

        AutoTrack.onADEvent(Pas.Ad.AD_SHOULD_SHOW, id.toString(), null, extra)
    }

    override fun recordADShown(id: Int, source: String, type: String?) {
        recordADShown(id, HashMap(), source, type)
    }

    /**
     * source and type go only to AutoTrack, not into the map; a null type is passed on as is.
     */
    override fun recordADShown(id: Int, map: MutableMap<String, Any>, source: String, type: String?) {
        if (RDPHelper.SRDPAssist != null) {
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdShown(id, map)
        }

        AutoTrack.onADEvent(Pas.Ad.AD_SHOWN, id.toString(), type, source)
    }

    override fun recordADShownUnique(id: Int, source: String, type: String?) {
        recordADShownUnique(id, HashMap(), source, type)
    }

    override fun recordADShownUnique(
        id: Int,
        map: MutableMap<String, Any>,
        source: String,
        type: String?
    ) {
        if (RDPHelper.SRDPAssist != null) {
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdShownUnique(id, map)
        }

        AutoTrack.onADEvent(Pas.Ad.AD_SHOWN, id.toString(), type, source)
    }

    override fun recordADLoadFail(id: Int, extra: String) {
        recordADLoadFail(id, HashMap(), extra)
    }

    /**
     * AutoTrack receives null as the third argument and extra as the last.
     */
    override fun recordADLoadFail(id: Int, map: MutableMap<String, Any>, extra: String) {
        if (RDPHelper.SRDPAssist != null) {
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdLoadFail(id, map)
        }

        AutoTrack.onADEvent(Pas.Ad.AD_LOAD_FAIL, id.toString(), null, extra)
    }

    override fun recordADClick(id: Int, source: String, type: String?) {
        recordADClick(id, HashMap(), source, type)
    }

    /**
     * Same pattern as recordADShown, with the click method on RDPHelper and AD_CLICK for
     * AutoTrack.
     */
    override fun recordADClick(id: Int, map: MutableMap<String, Any>, source: String, type: String?) {
        if (RDPHelper.SRDPAssist != null) {
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdClick(id, map)
        }

        AutoTrack.onADEvent(Pas.Ad.AD_CLICK, id.toString(), type, source)
    }

    override fun recordADClose(id: Int, source: String, type: String?) {
        recordADClose(id, HashMap(), source, type)
    }

    override fun recordADClose(id: Int, map: MutableMap<String, Any>, source: String, type: String?) {
        if (RDPHelper.SRDPAssist != null) {
            map[StringFog.decrypt("")] = 713
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            RDPHelper.getInstance()?.recordAdClose(id, map)
        }

        AutoTrack.onADEvent(Pas.Ad.AD_CLOSE, id.toString(), type, source)
    }

    /**
     * Public flush entry; init also calls it after a successful initialize.
     */
    override fun send() {
        DataPointCollector.INSTANCE.send()
    }

    /**
     * Sends the active report at most once per ACTIVE_THRESHOLD after a success. A call made while
     * a request is in flight clears the flag and returns without reporting, so the call after it
     * may start a new request.
     */
    override fun openActiveRecord() {

        // PV频控
        if (isActiveRequesting) {
            isActiveRequesting = false
            return
        }

        // 五分钟内不发送PV
        val lastTime =
            SharePreUtils.getInstance().getLong(KEY_LAST_ACTIVE_TIME, 0)

        // abs also treats a stored time in the future as recent. For example, with last = now +
        // 60000 the gap is 60000 < 300000, so the call returns. With no stored time the default 0
        // gives a very large gap, and the report proceeds.
        if (abs(System.currentTimeMillis() - lastTime) < ACTIVE_THRESHOLD) {
            return
        }

        // Runs on every call that passes both checks, before the token state is known.
        wwkk.appsflyer().activate()

        isActiveRequesting = true
        val activator: Activator = Activator.getInstance(wwkk.app().applicationContext)
        activator.registerActivateListener(mTokenListener)

        // When checkToken returns true, the listener is removed and the report is sent directly,
        // so it is sent only once. When it returns false, mTokenListener sends the report once a
        // token arrives.
        if (TokenProvider.checkToken(wwkk.app())) {
            activator.unregisterActivateListener(mTokenListener)
            ActiveStatistic.report(activeInfo, activeListener)
        }
    }

    /**
     * Uses the same throttle logic as openActiveRecord, with its own flag and timestamp. The
     * report is delegated to TokenProvider.tokenValidAction with a callback built from key.
     * RdauActiveResultListener clears the flag.
     */
    override fun openRdauActiveRecord(key: String) {
        // PV频控
        if (isRdauActiveRequesting) {
            isRdauActiveRequesting = false
            return
        }

        // 频控防抖
        val lastTime = SharePreUtils.getInstance().getLong(KEY_LAST_RDAU_ACTIVE_TIME, 0)
        if (abs(System.currentTimeMillis() - lastTime) < ACTIVE_THRESHOLD) {
            return
        }

        isRdauActiveRequesting = true
        TokenProvider.tokenValidAction(RdauActiveRecordCallBack(key))
    }

    override fun recordForAppsflyer(key: String, map: Map<String, Any>?) {
        // A null map becomes an empty map, so DataPointCollector never receives null.
        DataPointCollector.INSTANCE.appsFlyerRecord(key, map ?: emptyMap())
    }

    override fun recordForAppsflyer(key: String) {
        recordForAppsflyer(key, null)
    }

    override fun recordForFirebase(key: String) {
        // Key-only Firebase event sent with a fixed string value.
        recordForFirebase(key, StringFog.decrypt(""))
    }

    override fun recordForFirebase(key: String, value: String) {
        DataPointCollector.INSTANCE.firebaseRecord(key, value)
    }

    override fun recordForFirebase(key: String, map: MutableMap<String, Any>) {
        DataPointCollector.INSTANCE.firebaseRecord(key, map)
    }

    override fun doTest() {
    }

}
