/*
 * Keeps a pool of ready ad materials for one slot and placement, and refills it through a
 * LoadImpl. startLoad prunes expired materials and runs LoadTask, which checks the no-fill and
 * frequency policies on the ImpressionTracker executor. If the check passes, onLoadResult sets
 * state to loading and posts MSG_LOAD to LoadHandler, which calls sendRequestEvents and then the
 * impl request. LoadImpl answers through the ILoadImplListener methods: these wrap results into
 * materials, record policy, SSP and quality events, and end the request through recordCacheState,
 * which posts LoadCallback notifications on the handler. Results that arrive when state is not
 * loading are discarded. Callers read the pool through peekMaterial or takeMaterials, and loaders
 * sort by ecpm and then by priority.
 */
package com.gardavio.android.armada.loader

import android.content.BroadcastReceiver
import android.content.ComponentCallbacks
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.impl.ILoadImplListener
import com.gardavio.android.armada.impl.IPlatform
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSlot
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.CacheStateRecorder
import com.gardavio.android.armada.sdk.RecentMaterialFilter
import com.gardavio.android.armada.sdk.impression.ImpressionTracker
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.gardavio.android.armada.sdk.policy.PolicyState
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.Clock
import com.gardavio.android.armada.utility.DeviceInfoUtils
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.metis.quality.domestic.MetisRecord
import com.gardavio.metis.quality.model.AdRequestStateMessage

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

abstract class AdLoader(
    private var adSlot: AdSlot,
    protected val impl: LoadImpl,
    protected val placementId: String?,
    protected var index: Int
) : ILoadImplListener, Comparable<AdLoader> {

    /**
     * Used by getEcpm while the underlying ecpm is not positive. It is also published through
     * onEcpmUpdated when the impl cannot report an ecpm itself.
     */
    private var fallbackEcpm = 0.0

    /**
     * Gates delivery of onEcpmReady and onEcpmFailed: the ecpm is stored either way, but the
     * callback runs only while this is true.
     */
    private var notified = false

    /**
     * Tie-breaker in comparePriority when two loaders have equal ecpm; the lower value sorts
     * first.
     */
    private var priority = 0

    /**
     * Reset to false by each startLoad and then set from the policy result in prepareLoad; exposed
     * through isLoading.
     */
    private var loading = false

    /**
     * Nonce from DeviceInfoUtils.createNonce. It is regenerated for each SSP request report and
     * reused afterwards, so the request report, the impl request and the response report share one
     * id.
     */
    private var cachedSearchId: String? = null

    /**
     * Written only inside a runnable posted to handler, and read only in runnables posted to the
     * same handler, so reads and writes run in order on one looper.
     */
    private var callback: LoadCallback? = null

    /**
     * Copied onto every material as its tracking id and into each SSPInfo report.
     */
    var tag: String? = null

    /**
     * Created on first use, so the open getLooper is consulted then rather than while the object
     * is being constructed.
     */
    private val handler: LoadHandler by lazy { LoadHandler(this) }

    // 经过多少毫秒过期
    protected var expiryMillis = 0L

    /**
     * Set from LoadTask when a request starts; stamped onto each new material and merged into the
     * cache event map.
     */
    var extraParams: Map<String, Any>? = null

    /**
     * Number of materials asked for when the request started: maxPreloadCount minus the pool size
     * at that moment.
     */
    private var requestedCount = 0

    /**
     * Accumulates across all batches of one request and is reset to 0 when a new request starts.
     */
    private var filledCount = 0

    /**
     * Decreased by each successful batch; while it stays above 0, onLoadResult's request is
     * repeated for the remainder.
     */
    private var remainingCount = 0

    /**
     * Minimum seconds between impressions; checkPolicy skips this rule when the value is 0 or
     * less.
     */
    private var impressionIntervalSec = 0

    /**
     * Maximum impressions in one day; checkPolicy skips this rule when the value is 0 or less.
     */
    private var impressionLimit = 0

    /**
     * Minimum seconds between clicks; 0 or less disables the rule.
     */
    private var clickIntervalSec = 0

    /**
     * Maximum clicks in one day; 0 or less disables the rule.
     */
    private var clickLimit = 0

    // 单次广告请求的开始时间
    var requestStartTime: Long = 0

    // 单次广告请求的开始时间 (ElapsedRealTime)
    private var requestElapsedStart: Long = 0

    // 统计窗口内允许的无填充次数上限
    private var noFillLimit = 0

    // 无填充统计窗口（小时）
    private var noFillWindowHours = 0

    /**
     * 对外是否需要等待底层 ecpm 回调，底层的ecpm，内部的ecpm如何选取在 getEcpm 接口中处理
     */
    private var awaitingEcpm = false

    /**
     * 底层支持时，从底层获取的ecpm
     */
    private var ecpm = 0.0

    /**
     * Takes STATE_IDLE, STATE_LOADING or STATE_LOADED. Only STATE_LOADING lets listener callbacks
     * add materials, and it blocks a second request from starting.
     */
    private var state = STATE_IDLE

    /**
     * When true, takeMaterials starts an RF load after it hands out at least one material.
     */
    private var autoRefill = true

    var enabled = true

    /**
     * Replaced with the LoadTask's type at each request start. An RF type makes the forced flag
     * true in the request message.
     */
    var requestType = MaterialRequestType.RT

    /**
     * Concurrent queue because it is touched both from the handler looper, through listener
     * callbacks, and from callers of peekMaterial and takeMaterials.
     */
    var materials  : ConcurrentLinkedQueue<BaseMaterial> = ConcurrentLinkedQueue()

    /**
     * Target pool size. onLoadResult requests the difference: with 3 here and 1 cached material, 2
     * are requested.
     */
    abstract val maxPreloadCount: Int

    init {
        // Registers this loader as the impl's listener before any request, so every load and ecpm
        // callback reaches the methods below.
        impl.setLoadImplListener(this)
    }

    /**
     * Protected access to the constructor's slot, which subclasses may replace.
     */
    protected var slot: AdSlot
        get() = this.adSlot
        set(value) {
            this.adSlot = value
        }

    open fun getLooper(): Looper {
        // Uses the impl's own looper when it provides one; otherwise it uses the pooled thread for
        // this loader type, so loaders of one type share a thread.
        return impl.looper ?: LoaderThreadPool.obtainThread(getLoaderType()).looper
    }

    fun getLoaderType(): IMaterialLoaderType {
        return impl.loaderType
    }

    fun getLogPrefix(): String {
        // Concatenates the type name and placementId for debug log lines.
        return getLoaderType().getTypeName() + StringFog.decrypt("") + placementId + StringFog.decrypt("")
    }

    protected val sspId: Int
        get() = impl.sspId

    /**
     * Falls back to the slot id as text when placementId is null or empty. For example, a null
     * placementId with slot id 12 gives "12".
     */
    val placementKey: String
        get() = if (placementId.isNullOrEmpty()) {
            adSlot.id.toString()
        } else {
            placementId
        }?:adSlot.id.toString()

    val isStateLoading: Boolean
        get() = STATE_LOADING == state

    val timeOutInterval: Long
        get() = impl.getMaxTimeOutTime()

    /**
     * Returns the impl's reason only on Wi-Fi or a network better than 2G; otherwise it returns a
     * fixed string.
     */
    val notMetCondition: String?
        get() = if (DeviceInfoUtils.isWifiOrNot2G(ArmadaManager.sHostContext)) {
            impl.notMetCondition()
        } else StringFog.decrypt("")

    /**
     * Destroys and drops expired materials first. It reports 0 when the display policy currently
     * blocks this loader, even if materials are cached.
     */
    val availableCount: Int
        get() {
            removeExpired()
            return if (checkPolicy(false)) {
                materials.size
            } else 0
        }

    /**
     * The largest remaining valid time across the pool, or 0 when the pool is empty.
     */
    val maxLatency: Long
        get() {
            var maxTime = 0L
            for (material in materials) {
                val time = material.getRemainingValidTime()
                if (time > maxTime) {
                    maxTime = time
                }
            }
            return maxTime
        }

    /**
     * The most recent request time among cached materials, or 0 when the pool is empty.
     */
    val maxRequestTime: Long
        get() {
            var maxTime = 0L
            for (material in materials) {
                val time = material.getRequestTime()
                if (time > maxTime) {
                    maxTime = time
                }
            }
            return maxTime
        }

    abstract fun createMaterial(materialImpl: MaterialImpl): BaseMaterial

    /**
     * Default extra value; subclasses may override it.
     */
    open fun getExtraValue(): Int {
        return 0
    }

    /**
     * Slot id and index joined by a separator, so loaders of one slot at different positions get
     * distinct keys.
     */
    protected fun buildKey(): String {
        return "${adSlot.id}${StringFog.decrypt("")}$index"
    }

    fun isAwaitingEcpm(): Boolean {
        return awaitingEcpm
    }

    // ---- get/set ----

    // 底层 ecpm 有效时使用底层值，不然拿兜底值
    fun getEcpm(): Double {
        // For example, with ecpm 0 and fallbackEcpm 1.5 the result is 1.5; once the impl reports
        // 2.0, the result is 2.0.
        return if (ecpm > 0) ecpm else fallbackEcpm
    }

    fun setFallbackEcpm(fallbackEcpm: Double) {
        this.fallbackEcpm = fallbackEcpm
    }

    fun setAutoRefill(needRefill: Boolean) {
        autoRefill = needRefill
    }

    fun setNotified(notified: Boolean) {
        this.notified = notified
    }

    fun setPriority(priority: Int) {
        this.priority = priority
    }

    fun setLoading(loading: Boolean) {
        this.loading = loading
    }

    fun isLoading(): Boolean {
        return loading
    }

    override fun compareTo(other: AdLoader): Int {
        return comparePriority(other)
    }

    open fun comparePriority(other: AdLoader): Int {
        // Returns -1 when this loader's ecpm is higher, so higher ecpm sorts first. On equal ecpm
        // it returns the priority difference: for priorities 1 and 3 it gives -2, so the lower
        // priority value comes first.
        return if (getEcpm() - other.getEcpm() > 0) -1 else if (getEcpm() - other.getEcpm() < 0) 1 else priority - other.priority
    }

    private fun createTrackingContext(): Context {
        // Wraps the host context so the impl's activity starts and receiver calls pass through
        // TrackingContext.
        return TrackingContext(ArmadaManager.sHostContext)
    }

    /**
     * Base map of slot id, placement key and type name. Many data events extend it with their own
     * fields.
     */
    private fun buildRequestParams(): HashMap<String, Any?> {
        val params = HashMap<String, Any?>()
        params[StringFog.decrypt("")] = adSlot.id
        params[StringFog.decrypt("")] = placementKey?:""
        params[StringFog.decrypt("")] = getLoaderType().getTypeName()
        return params
    }

    /**
     * Builds a snapshot of the platform policy, this loader's own limits and recent event counts:
     * requests in the last 30 minutes and per-platform impressions and clicks in the last day. The
     * map stays empty when no policy control exists.
     */
    private fun buildPolicyParams(): Map<String, Any?> {
        val params: MutableMap<String, Any?> = LinkedHashMap()
        val policyControl = ArmadaManager.sPolicyControl
        if (policyControl != null) {
            val policyState: PolicyState? = policyControl.policies.get(getLoaderType().getPlatform().getPlatformName())
            // Records whether the platform has no policy entry; a default PolicyState then fills
            // in the values below.
            params[StringFog.decrypt("")] = policyState == null
            val policy = policyState ?: PolicyState()
            params[StringFog.decrypt("")] = policy.maxImpressions
            params[StringFog.decrypt("")] = policy.maxClicks
            params[StringFog.decrypt("")] = policy.maxFastClicks
            params[StringFog.decrypt("")] = policy.fastClickSeconds
            params[StringFog.decrypt("")] = policy.requestIntervalSeconds
            params[StringFog.decrypt("")] = policy.entries.toString()
            //最大展示数量限制
            params[StringFog.decrypt("")] = impressionLimit
            //最小展示间隔限制
            params[StringFog.decrypt("")] = impressionIntervalSec
            //最大点击次数限制
            params[StringFog.decrypt("")] = clickLimit
            //最小点击间隔限制
            params[StringFog.decrypt("")] = clickIntervalSec
            //最近请求次数
            params[StringFog.decrypt("")] = policyControl.countEvents(PolicyEvent.Request, getLoaderType().getPlatform().getPlatformName(), TimeUnit.MINUTES.toMillis(30L))
            //最近展示次数
            params[StringFog.decrypt("")] = policyControl.countEvents(PolicyEvent.Impression, getLoaderType().getPlatform().getPlatformName(), TimeUnit.DAYS.toMillis(1L))
            //最近点击次数
            params[StringFog.decrypt("")] = policyControl.countEvents(PolicyEvent.Click, getLoaderType().getPlatform().getPlatformName(), TimeUnit.DAYS.toMillis(1L))
            //最近快速点击次数
            params[StringFog.decrypt("")] = policyControl.countEvents(PolicyEvent.FastClick, getLoaderType().getPlatform().getPlatformName(), TimeUnit.DAYS.toMillis(1L))
            //距离上次广告请求的间隔时间
            params[StringFog.decrypt("")] = System.currentTimeMillis() - policyControl.getLastEventTime(PolicyEvent.Request, adSlot.id, getLoaderType().getTypeName(), placementKey?:"")
            //实时点击次数
            params[StringFog.decrypt("")] = policyControl.countMatchingEvents(PolicyEvent.Click, adSlot.id, getLoaderType().getTypeName(), placementKey?:"", TimeUnit.DAYS.toMillis(1L))
            //实时展示次数
            params[StringFog.decrypt("")] = policyControl.countMatchingEvents(PolicyEvent.Impression, adSlot.id, getLoaderType().getTypeName(), placementKey?:"", TimeUnit.DAYS.toMillis(1L))
            //距离上次实时展示的间隔时间
            params[StringFog.decrypt("")] = System.currentTimeMillis() - policyControl.getLastEventTime(PolicyEvent.Impression, adSlot.id, getLoaderType().getTypeName(), placementKey?:"")
            //距离上次实时点击的间隔时间
            params[StringFog.decrypt("")] = System.currentTimeMillis() - policyControl.getLastEventTime(PolicyEvent.Click, adSlot.id, getLoaderType().getTypeName(), placementKey?:"")
        }
        return params
    }

    /**
     * Runs on the handler looper for each MSG_LOAD, including the repeated requests for the
     * remaining count. reportSspRequest must come before requestMaterial: it creates a fresh
     * search id, and requestMaterial then passes that same id to the impl.
     */
    private fun sendRequestEvents(cached: Boolean, forced: Boolean) {
        //sdk ssp
        reportSspRequest(remainingCount)
        //metis quality
        MetisRecord.onSingleAdFetch(impl.sspId, placementId)
        if (ArmadaManager.sDebugMode) {
            AppLog.warn(adSlot, "${getLogPrefix()}${StringFog.decrypt("")}")
        }
        if (placementId != null) {
            // Stores the request time per placement. recordFillEvent later reads it to compute the
            // time since the last request.
            ArmadaManager.sSettings?.setLastRequestTime(placementId, Clock.now())
        }

        //data collect
        val params = buildRequestParams()
        params[StringFog.decrypt("")] = remainingCount
        params[StringFog.decrypt("")] = forced
        // Times buildPolicyParams and stores that cost next to its results in the same event.
        val start = System.currentTimeMillis()
        params.putAll(buildPolicyParams())
        params[StringFog.decrypt("")] = System.currentTimeMillis() - start
        val dataCollect: IArmadaDataCollector? = ArmadaManager.sDataCollect
        dataCollect?.recordData(StringFog.decrypt(""), params)

        //request
        requestMaterial(createTrackingContext(), remainingCount, cached)

        // The timeout is armed only when the impl supports it. When MSG_TIMEOUT fires, onTimeout
        // runs unless recordCacheState has already removed the message.
        if (supportsTimeOut()) {
            handler.sendTimeoutDelayed(timeOutInterval)
        }

        //记录请求事件
        val policyControl = ArmadaManager.sPolicyControl
        // Logged after the request is sent. It feeds the 30-minute request count and the
        // time-since-last-request figures in later policy snapshots.
        policyControl?.recordEvent(
            PolicyEvent.Request,
            getLoaderType().getPlatform().getPlatformName(),
            getLoaderType().getTypeName(),
            adSlot.id,
            placementId?:""
        )
    }

    /**
     * Acts only while a request is loading. It records a fill of 0 and ends the request as
     * no-fill, setting state back to idle, and only then tells the impl about the timeout.
     */
    private fun onTimeout() {
        if (state == STATE_LOADING) {
            recordFillEvent(ERROR_TIMEOUT, requestedCount, 0, StringFog.decrypt(""))
            recordCacheState(false)
            notifyTimeOut()
        }
    }

    /**
     * The assignment is posted rather than made directly, so it is ordered with the callback
     * invocations already queued on the same handler.
     */
    fun postCallback(callback: LoadCallback?) {
        handler.post(object : Runnable {
            override fun run() {
                this@AdLoader.callback = callback
            }
        })
    }

    /**
     * Collects expired materials and destroys each of them, then removes them from the pool in one
     * batch.
     */
    private fun removeExpired() {
        val target = java.util.ArrayList<BaseMaterial>()
        for (material in materials) {
            if (material.isExpired()) {
                material.destroy()
                target.add(material)
            }
        }
        materials.removeAll(target)
    }

    /**
     * When the impl cannot report an ecpm, the fallback is published at once so that awaitingEcpm
     * is cleared. The impl then receives the current search id, the choice placement and the
     * global extra params for the slot.
     */
    open fun requestMaterial(context: Context, count: Int, cached: Boolean) {
        if (!impl.supportEcpmUpdate()) {
            onEcpmUpdated(fallbackEcpm)
        }
        impl.setSearchId(getSearchId(false))
        impl.setChoicePlacement(adSlot.choicePlacement)
        impl.requestMaterial(context, count, cached, ArmadaManager.getInstance().getExtraParams(adSlot.id))
    }

    fun notifyTimeOut() {
        impl.onTimeOut()
    }

    fun supportsTimeOut(): Boolean {
        return impl.supportTimeOut()
    }

    fun startLoad(
        context: Context,
        requestType: MaterialRequestType,
        cached: Boolean,
        extraParams: Map<String, Any>?
    ) {
        //remove expired materials
        removeExpired()
        loading = false

        // The policy and no-fill checks run on the executor; onLoadResult then continues on the
        // main thread.
        LoadTask(requestType, cached, extraParams).executeOnExecutor(ImpressionTracker.getExecutor())
    }

    /**
     * A single load attempt: prepareLoad decides on the background thread whether a request may
     * start, and onLoadResult acts on that decision.
     */
    private inner class LoadTask internal constructor(
        private val mRequestType: MaterialRequestType,
        private val cached: Boolean,
        private val extraParams: Map<String, Any>?
    ) : AsyncTask<Any?, Void?, Any>() {

        override fun doInBackground(vararg params: Any?): Any {
            return prepareLoad(*params)
        }

        override fun onPostExecute(canLoad: Any) {
            // Casts to a nullable Boolean; onLoadResult treats null like true.
            onLoadResult(canLoad as Boolean?)
        }

        /**
         * checkPolicy(true) is evaluated even when the no-fill limit is already exceeded, so its
         * own data events are still recorded. A load also requires an initialized platform. Only
         * an allowed load records the platform request counters returned by
         * DeviceInfoUtils.recordPlatformRequest.
         */
        protected fun prepareLoad(vararg params: Any?): Boolean {
            val platform: IPlatform = getLoaderType().getPlatform()
            val noFill = exceedsNoFillLimit()
            // When the no-fill limit is exceeded, an internal data event records the skip for this
            // slot, placement and type.
            if (noFill && ArmadaManager.sDataCollect != null) {
                val noFillEvent = HashMap<String, Any?>()
                noFillEvent[StringFog.decrypt("")] = slot.id
                if (placementId != null) {
                    noFillEvent[StringFog.decrypt("")] = placementId
                }
                noFillEvent[StringFog.decrypt("")] = getLoaderType().getTypeName()
                ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), noFillEvent)
            }
            val canLoad = checkPolicy(true) && !noFill
            setLoading(!canLoad)

            val available = platform.isInitialized() && canLoad
            if (available) {
                val pair = DeviceInfoUtils.recordPlatformRequest(platform.getPlatformName())
                val requestEvent = HashMap<String, Any?>()
                requestEvent[StringFog.decrypt("")] = platform.getPlatformName()
                requestEvent[StringFog.decrypt("")] = pair.first
                requestEvent[StringFog.decrypt("")] = pair.second
                //平台请求的广告位id
                requestEvent[StringFog.decrypt("")] = slot.id
                if (placementId != null) {
                    requestEvent[StringFog.decrypt("")] = placementId
                }
                requestEvent[StringFog.decrypt("")] = getLoaderType().getTypeName()
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), requestEvent)
            }
            return available
        }

        /**
         * Does nothing while a request is already loading, so overlapping startLoad calls never
         * send a second request. When the pool is already full (count 0 or less), it publishes the
         * ecpm and ends the request as filled without any network request.
         */
        protected fun onLoadResult(canLoad: Boolean?) {
            if (canLoad != false) {
                val count: Int = maxPreloadCount - materials.size
                if (state != STATE_LOADING) {
                    if (count > 0) {
                        state = STATE_LOADING
                        // Opens the ecpm window: only the first onEcpmUpdated or
                        // onEcpmUpdateFailed after this point is taken.
                        setAwaitingEcpm(true)
                        requestedCount = count
                        filledCount = 0
                        remainingCount = count
                        // Drops any timeout or load message left from an earlier request, so that
                        // an old timeout cannot end this new request.
                        handler.removeMessages(LoadHandler.MSG_TIMEOUT)
                        handler.removeMessages(LoadHandler.MSG_LOAD)
                        //记录请求开始时间点
                        this@AdLoader.requestType = mRequestType
                        this@AdLoader.extraParams = extraParams
                        // Wall-clock start, cleared by the first cache event or SSP response. The
                        // elapsed-realtime start below measures durations that are unaffected by
                        // clock changes.
                        requestStartTime = System.currentTimeMillis()
                        requestElapsedStart = SystemClock.elapsedRealtime()
                        CacheStateRecorder.recordStart(
                            slot.id,
                            getLoaderType().getTypeName(),
                            placementId?:""
                        )
                        // The quality request message is handed to the impl and later attached to
                        // every material created during this request.
                        val message: AdRequestStateMessage = MetisRecord.createRequest(
                            impl.loaderType.getPlatform().getVersion(),
                            adSlot.id,
                            impl.sspId,
                            placementId,
                            getLoaderType().getTypeName(),
                            count
                        )
                        impl.setRequestMsg(message)
                        Log.i(StringFog.decrypt(""), StringFog.decrypt("") + getLoaderType().getTypeName())
                        // cached is passed through unchanged, and forced is true only for RF
                        // requests.
                        handler.sendRequest(cached, this@AdLoader.requestType === MaterialRequestType.RF)
                    } else {
                        reportEcpmState()
                        recordCacheState(true)
                    }
                }
            } else {
                // The request was blocked by policy or no-fill, or the platform is not
                // initialized. The debug log tells these cases apart, and the request always ends
                // as no-fill.
                if (ArmadaManager.sDebugMode) {
                    val platform: IPlatform = getLoaderType().getPlatform()
                    if (platform.isInitialized()) {
                        AppLog.error(adSlot, StringFog.decrypt(""))
                    } else {
                        AppLog.error(
                            slot,
                            StringFog.decrypt("") + platform.getPlatformName() +StringFog.decrypt("") 
                        )
                    }
                }
                reportEcpmState()
                recordCacheState(false)
            }
        }
    }

    /**
     * Be careful to call
     */
    fun destroyAll() {
        // Destroys the impl first and then every cached material, leaving the pool empty; the
        // loader cannot request again after this.
        impl.destroy()
        for (material in materials) {
            material.destroy()
        }
        materials.clear()
    }

    /**
     * Prunes expired materials but returns the head of the pool whatever the policy result is. A
     * policy failure is only logged in debug mode.
     */
    fun peekMaterial(): BaseMaterial? {
        removeExpired()
        if (!checkPolicy(false)) {
            if (ArmadaManager.sDebugMode) {
                AppLog.error(adSlot, StringFog.decrypt(""))
            }
        }
        return materials.peek()
    }

    /**
     * Returns an empty list when the display policy fails; passing true records that failure as a
     * data event. Otherwise it polls up to the smaller of count and the pool size. Materials the
     * filter rejects go back to the tail. For example, with 3 cached, count 2 and the first
     * rejected, 1 material is returned and the rejected one moves behind the third.
     */
    fun takeMaterials(context: Context, count: Int, collector: RecentMaterialFilter): List<BaseMaterial> {
        val materialList: MutableList<BaseMaterial> = ArrayList<BaseMaterial>()
        removeExpired()

        if (!checkPolicy(false, true)) {
            if (ArmadaManager.sDebugMode) {
                AppLog.error(adSlot, StringFog.decrypt(""))
            }
            return materialList
        }

        val fetchCount = if (count > materials.size) materials.size else count
        for (i in 0 until fetchCount) {
            val item = materials.poll()
            if (item != null && collector.recordMaterial(item)) {
                materialList.add(item)
            } else {
                materials.add(item)
            }
        }
        // A refill starts only when something was taken and no request is running, and it is sent
        // as a forced RF request without the cache flag.
        if (autoRefill && !isStateLoading && !materialList.isEmpty()) {
            if (ArmadaManager.sDebugMode) {
                AppLog.info(adSlot, "${getLogPrefix()}${StringFog.decrypt("")}")
            }
            startLoad(context, MaterialRequestType.RF, false, null)
        }
        return materialList
    }

    /**
     * Tells the callback that a partial batch arrived while more materials are still being
     * requested.
     */
    private fun notifyPending() {
        handler.post(object : Runnable {
            override fun run() {
                if (callback != null) {
                    callback!!.onRequestPending()
                }
            }
        })
        if (ArmadaManager.sDebugMode) {
            AppLog.error(adSlot, "${getLogPrefix()}${StringFog.decrypt("")}")
        }
    }

    /**
     * Ends every request path: success, failure, timeout, blocked load and full pool. It records
     * the duration, cancels the pending timeout, sets the state and posts onFilled or onNoFill.
     */
    private fun recordCacheState(success: Boolean) {
        CacheStateRecorder.recordDuration(
            slot.id,
            getLoaderType().getTypeName(),
            placementId?:"",
            SystemClock.elapsedRealtime() - requestElapsedStart
        )
        handler.removeMessages(LoadHandler.MSG_TIMEOUT)

        if (success) {
            state = STATE_LOADED
            handler.post(object : Runnable {
                override fun run() {
                    if (callback != null) {
                        callback!!.onFilled()
                    }
                }
            })
            if (ArmadaManager.sDebugMode) {
                AppLog.warn(adSlot, "${getLogPrefix()}${StringFog.decrypt("")}")
            }
        } else {
            state = STATE_IDLE
            handler.post(object : Runnable {
                override fun run() {
                    if (callback != null) {
                        callback!!.onNoFill()
                    }
                }
            })
            if (ArmadaManager.sDebugMode) {
                AppLog.error(adSlot, "${getLogPrefix()}${StringFog.decrypt("")}")
            }
        }
    }

    //Impl Listener
    override fun onLoadSucceed(materialImpl: MaterialImpl) {
        // Wraps a single result so that both success paths share the list handling below.
        val list: MutableList<MaterialImpl> = ArrayList<MaterialImpl>()
        list.add(materialImpl)
        onLoadSucceed(list)
    }

    /**
     * Results that arrive when no request is loading are destroyed, and only a data event is
     * recorded for each. Otherwise the batch is added to the pool and counted, and the stored
     * NoFill history is cleared so that the no-fill limit starts over.
     */
    override fun onLoadSucceed(materials: List<MaterialImpl>) {
        val tracker = MaterialTracker.getMaterialTracker(adSlot.id)
        if (tracker != null) {
            tracker.fillTime = System.currentTimeMillis()
            //当前异步回填
            if (tracker.timeout) {
                if (ArmadaManager.sUtility != null && ArmadaManager.sUtility!!.optionalUsageEnabled()) {
                    ArmadaManager.sDataCollect?.recordData(tracker.getDataPath(), tracker.toDataMap())
                }
            }
        }

        if (state != STATE_LOADING) {
            for (materialImpl in materials) {
                materialImpl.destroy()
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), buildRequestParams())
            }
            return
        }

        // For example, with 3 requested and a batch of 2, remainingCount becomes 1, and another
        // request for 1 material is sent below.
        remainingCount -= materials.size
        if (ArmadaManager.sDebugMode) {
            AppLog.info(adSlot, "${getLogPrefix()}${StringFog.decrypt("")}${materials.size}" )
        }
        var needToPoll = false
        for (materialImpl in materials) {
            if (addMaterial(materialImpl)) {
                needToPoll = true
            }
        }
        // recordCacheEvent sets requestStartTime to 0. The value is saved and restored so that
        // reportSspResponse can still compute the response time, and that call clears it in turn.
        val startTime = requestStartTime
        recordCacheEvent(true, 0)
        requestStartTime = startTime
        reportSspResponse(materials.size)
        val params = buildRequestParams()
        params[StringFog.decrypt("")] = materials.size
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)

        filledCount += materials.size

        //重置无填充记录
        ArmadaManager.sPolicyControl?.removeEvents(
            PolicyEvent.NoFill,
            adSlot.id,
            getLoaderType().getTypeName(),
            placementKey?:""
        )

        //记录请求填充事件
        ArmadaManager.sPolicyControl?.recordEvent(
            PolicyEvent.Fill,
            getLoaderType().getPlatform().getPlatformName(),
            getLoaderType().getTypeName(),
            slot.id,
            placementKey?:""
        )

        // With materials still missing, the callback learns about the partial batch and the
        // handler repeats the request for the remainder. Otherwise the fill is recorded with the
        // requested and total filled counts, and the request ends as filled.
        if (remainingCount > 0) {
            if (needToPoll) {
                notifyPending()
            }
            // Recursive
            handler.sendRequest(false, MaterialRequestType.RF === requestType)
        } else {
            recordFillEvent(
                ERROR_REQUEST_SUCCEED_BUT_NO_MATERIAL,
                requestedCount,
                filledCount,
                StringFog.decrypt("")
            )
            recordCacheState(true)
        }
    }

    /**
     * Skipped when requestStartTime is 0 or less, so it reports at most once per request start. It
     * resets the start time at the end. Events for internal slots go to the internal data channel.
     */
    private fun recordCacheEvent(isFinish: Boolean, reason: Int) {
        if (requestStartTime <= 0) {
            return
        }
        val map = HashMap<String, Any>()
        map[StringFog.decrypt("")] = adSlot.id
        map[StringFog.decrypt("")] = getLoaderType().getTypeName()
        if (placementId != null) {
            map[StringFog.decrypt("")] = placementId
        }
        map[StringFog.decrypt("")] =
            ArmadaManager.getInstance().getArmadaConfigVersionTimestamp(slot.id)
        map[StringFog.decrypt("")] = isFinish
        map[StringFog.decrypt("")] = reason
        map[StringFog.decrypt("")] = System.currentTimeMillis() - requestStartTime
        // Screen and keyguard state are added only when a host context exists.
        ArmadaManager.sHostContext?.let { ctx ->
            map[StringFog.decrypt("")] = DeviceInfoUtils.isScreenOn(ctx)
            map[StringFog.decrypt("")] = DeviceInfoUtils.isKeyguardLocked(ctx)
        }
        map[StringFog.decrypt("")] = requestType.getTypeName()
        extraParams?.let {
            map.putAll(it)
        }
        ArmadaManager.getInstance().recordCacheCount(map)
        if (slot.isInternal) {
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), map)
        } else {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), map)
        }
        requestStartTime = 0
    }

    /**
     * The quality record is always written. The detailed map is built only when optional usage is
     * enabled. requestElapsedStart is reset to 0 at the end in either case.
     */
    private fun recordFillEvent(
        result: Int,
        requestCount: Int,
        fillCount: Int,
        message: String?
    ) {
        MetisRecord.onAdFilled(impl.requestMsg, fillCount, result, message)
        if (ArmadaManager.sUtility != null && ArmadaManager.sUtility!!.optionalUsageEnabled()) {
            val map = HashMap<String, Any?>()
            map[StringFog.decrypt("")] = slot.id
            map[StringFog.decrypt("")] = placementKey ?:""
            map[StringFog.decrypt("")] = SystemClock.elapsedRealtime() - requestElapsedStart
            map[StringFog.decrypt("")] = requestCount
            map[StringFog.decrypt("")] = fillCount
            map[StringFog.decrypt("")] = result

            val policyControl = ArmadaManager.sPolicyControl
            if (policyControl != null) {
                //实时填充次数
                val requestCount = policyControl.countMatchingEvents(
                    PolicyEvent.Fill,
                    adSlot.id,
                    getLoaderType().getTypeName(),
                    placementId?:"",
                    TimeUnit.MINUTES.toMillis(30L)
                )

                //上次请求时间
                val settings = ArmadaManager.sSettings
                val lastTime: Long = if (placementId != null && settings != null) settings.getLastRequestTime(
                    placementId
                ) else 0L

                map[StringFog.decrypt("")] = requestCount

                //距离上次请求的时间差
                if (lastTime > 0) map[StringFog.decrypt("")] = Clock.now() - lastTime
                else map[StringFog.decrypt("")] = -1

                map[StringFog.decrypt("")] = getLoaderType().getTypeName()
            }

            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), map)
        }
        requestElapsedStart = 0
    }

    override fun onLoadFailed(throwable: Throwable) {
        // The reason is the exception's simple class name, a space and its message, reported with
        // SDK_ERROR.
        val reason = throwable.javaClass.getSimpleName() + " " + throwable.message
        onLoadFailed(SDK_ERROR, reason)
    }

    override fun onLoadFailed(errorCode: Int) {
        onLoadFailed(errorCode, null)
    }

    /**
     * The NoFill policy event is recorded before the state check, so even failures after the
     * request ended count toward the no-fill limit. During a request, if usable materials remain
     * in the pool, the request ends as filled with the count filled so far; otherwise it ends as
     * no-fill with 0.
     */
    override fun onLoadFailed(errorCode: Int, errorMsg: String?) {
        val tracker = MaterialTracker.getMaterialTracker(adSlot.id)
        if (tracker != null) {
            tracker.setErrorTime(System.currentTimeMillis())
            tracker.setErrorReason(StringFog.decrypt(""))
            if (ArmadaManager.sUtility != null && ArmadaManager.sUtility!!.optionalUsageEnabled()) {
                ArmadaManager.sDataCollect?.recordData(
                    tracker.getDataPath(),
                    tracker.toDataMap()
                )
            }
        }
        recordCacheEvent(false, errorCode)
        val platformKey = placementKey?:""
        //记录请求失败事件
        ArmadaManager.sPolicyControl?.recordEvent(
            PolicyEvent.NoFill,
            getLoaderType().getPlatform().getPlatformName(),
            getLoaderType().getTypeName(),
            slot.id,
            platformKey
        )


        if (state != STATE_LOADING) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), buildRequestParams())
            return
        }

        if (ArmadaManager.sDebugMode) {
            if (TextUtils.isEmpty(errorMsg)) {
                AppLog.info(
                    adSlot, "${getLogPrefix()}${StringFog.decrypt("")}$errorCode"
                )
            } else {
                AppLog.info(
                    adSlot, "${getLogPrefix()}${StringFog.decrypt("")}$errorCode${StringFog.decrypt("")}$errorMsg"
                )
            }
        }
        val params = buildRequestParams()
        params[StringFog.decrypt("")] = errorCode
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)

        // availableCount prunes expired materials and applies the display policy, so blocked or
        // expired materials do not count as a fill.
        val poolCount = availableCount
        if (poolCount > 0) {
            recordFillEvent(errorCode, requestedCount, filledCount, errorMsg)
            recordCacheState(true)
        } else {
            recordFillEvent(errorCode, requestedCount, 0, errorMsg)
            recordCacheState(false)
        }
    }

    override fun onLoadFailed(msg: String?) {
        onLoadFailed(SDK_ERROR, msg)
    }

    /**
     * Reports an impl error code with the slot, index, type and placement key. Internal slots go
     * to the internal data channel.
     */
    override fun recordErrorCode(tag: String, errorCode: Int) {
        val params = HashMap<String, Any?>()
        params[StringFog.decrypt("")] = adSlot.id
        params[StringFog.decrypt("")] = index
        params[StringFog.decrypt("")] = getLoaderType().getTypeName()
        if (placementKey != null) {
            params[StringFog.decrypt("")] = placementKey
        }
        params[StringFog.decrypt("")] = errorCode
        if (adSlot.isInternal){
            ArmadaManager.sDataCollect?.recordInternalData(tag, params)
        }else{
            ArmadaManager.sDataCollect?.recordData(tag, params)
        }
    }

    /**
     * Stamps the new material with the request time, placement, type, tracking tag, request kind,
     * extra params and the current request message. The impl's search id, when present, becomes
     * the material key. The base version always returns true; onLoadSucceed uses the return value
     * to decide whether to send the pending callback.
     */
    open fun addMaterial(materialImpl: MaterialImpl): Boolean {
        val material = createMaterial(materialImpl)
        material.setRequestTime(Clock.now())
        material.setSlotName(placementId)
        material.setLoaderType(getLoaderType())
        material.setTrackingId(tag)
        material.setRequestKind(requestType)
        material.setExtraParams(extraParams)
        val requestMsg = impl.requestMsg
        if (requestMsg != null) {
            material.attachRequestState(requestMsg)
        }
        val searchId = materialImpl.searchId
        if (searchId != null) {
            material.setMaterialKey(searchId)
        }
        //corpse collector
        if (placementKey != null) {
            // Adds a lifecycle record for the material, keyed by slot and placement, with the
            // request start and material times.
            val collector = ArmadaManager.getInstance().lifeRecorder
            collector?.addRecord(
                adSlot.id,
                placementKey,
                material.getMaterialKey(),
                requestStartTime,
                material.getRequestTime()
            )
        }
        materials.add(material)
        return true
    }

    /**
     * Creates a nonce when none exists or when newSearch is true; otherwise it returns the cached
     * value.
     */
    private fun getSearchId(newSearch: Boolean): String {
        if (cachedSearchId == null || newSearch) {
            cachedSearchId = DeviceInfoUtils.createNonce((adSlot.id))
        }
        return cachedSearchId ?: ""
    }

    /**
     * Request report with a fresh search id. adn carries the number of materials requested in this
     * pass.
     */
    private fun reportSspRequest(adn: Int) {
        //sdk ssp
        val sspInfo = SSPInfo(
            1,
            adSlot.id,
            sspId,
            getSearchId(true),
            placementId,
            tag,
            null
        )
        sspInfo.adn = adn
        sspInfo.addInBuffer()
    }

    /**
     * Response report that reuses the request's search id. Because requestStartTime is cleared
     * here, only the first response after a request start carries a response time.
     */
    private fun reportSspResponse(adn: Int) {
        //sdk ssp
        val sspInfo = SSPInfo(
            2,
            adSlot.id,
            sspId,
            getSearchId(false),
            placementId,
            tag,
            null
        )
        sspInfo.adn = adn
        if (requestStartTime > 0) {
            sspInfo.responseTime = Clock.now() - requestStartTime
            requestStartTime = 0
        }
        sspInfo.addInBuffer()
    }

    //不支持多 floor 时只比较类型，否则还需 floor 一致
    fun matchesLoader(type: String, slot: String?): Boolean {
        // For loaders that support multiple floors, a null slot never matches.
        val sameType = (getLoaderType().getTypeName() == type)
        return if (!getLoaderType().supportMultiFloor()) {
            sameType
        } else sameType && slot != null && slot == placementId
    }

    fun setExpiryMinutes(minutes: Int) {
        // Uses Long arithmetic, so large minute counts do not overflow. For example, 5 minutes
        // gives 300000 ms.
        expiryMillis = minutes.toLong() * 60 * 1000L
    }

    /**
     * Values of 0 or less disable the corresponding check in checkPolicy.
     */
    fun setImpressionPolicy(intervalSeconds: Int, maxImpressions: Int) {
        impressionIntervalSec = intervalSeconds
        impressionLimit = maxImpressions
    }

    /**
     * fromLoader selects the load rules (checkLoadPolicy) or the display rules (checkPolicy). It
     * then applies this loader's own limits in order: impressions per day, impression interval,
     * clicks per day and click interval. Data events are recorded on the load path, and on the
     * display path only for the first rejection when isLoadMaterial is set. Without a policy
     * control, the result is always true.
     */
    private fun checkPolicy(fromLoader: Boolean, isLoadMaterial: Boolean = false): Boolean {
        val params = HashMap<String, Any>()
        params[StringFog.decrypt("")] = getLoaderType().getTypeName()
        params[StringFog.decrypt("")] =
            getLoaderType().getPlatform().getPlatformName()
        val platformId = placementId?:""
        params[StringFog.decrypt("")] = platformId

        val policyControl = ArmadaManager.sPolicyControl
        if (policyControl != null) {
            params[StringFog.decrypt("")] = true
            params[StringFog.decrypt("")] = impressionLimit
            params[StringFog.decrypt("")] = impressionIntervalSec
            params[StringFog.decrypt("")] = clickLimit
            params[StringFog.decrypt("")] = clickIntervalSec

            val type = getLoaderType()
            val now = System.currentTimeMillis()

            if (fromLoader && !policyControl.checkLoadPolicy(getLoaderType().getPlatform().getPlatformName(), adSlot.id, type.getTypeName(), platformId, params)) {
                params[StringFog.decrypt("")] = false
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
                return false
            }
            if (!fromLoader && !policyControl.checkPolicy(getLoaderType().getPlatform().getPlatformName(), adSlot.id, type.getTypeName(), platformId, params)) {
                if (isLoadMaterial) {
                    params[StringFog.decrypt("")] = false
                    ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
                }
                return false
            }

            //展示次数策略
            if (impressionLimit > 0) {
                val recent =
                    policyControl.countMatchingEvents(PolicyEvent.Impression, adSlot.id, type.getTypeName(), platformId, TimeUnit.DAYS.toMillis(1L))
                if (fromLoader && ArmadaManager.sDebugMode) {
                    AppLog.warn(
                        adSlot,
                        StringFog.decrypt("") + platformId + StringFog.decrypt("") + recent + "" + impressionLimit
                    )
                }
                params[StringFog.decrypt("")] = recent
                // For example, with a limit of 5 and 5 matching impressions in the last day, the
                // check fails.
                if (recent >= impressionLimit) {
                    if (fromLoader) {
                        params[StringFog.decrypt("")] = false
                        params[StringFog.decrypt("")] =
                            StringFog.decrypt("")
                        ArmadaManager.sDataCollect?.recordData(
                            StringFog.decrypt(""),
                            params
                        )
                    }
                    return false
                }
            }

            //展示间隔策略
            if (impressionIntervalSec > 0) {
                val recent =
                    policyControl.getLastEventTime(PolicyEvent.Impression, adSlot.id, type.getTypeName(), platformId)
                val interval = now - recent
                if (fromLoader && ArmadaManager.sDebugMode && recent > 0) {
                    AppLog.warn(
                        adSlot,
                        StringFog.decrypt("") + platformId + StringFog.decrypt("") + " " + interval + "" + impressionIntervalSec * 1000L
                    )
                }
                params[StringFog.decrypt("")] = interval
                // For example, with a 30 s interval and a last impression 10 s ago, 10000 is less
                // than 30000, so the check fails. recent >= 1 skips the rule when no impression
                // was ever recorded, and now >= recent skips it when the clock is behind the last
                // event.
                if (recent >= 1 && now >= recent && interval < impressionIntervalSec * 1000L) {
                    if (fromLoader) {
                        params[StringFog.decrypt("")] = false
                        params[StringFog.decrypt("")] =
                            StringFog.decrypt("")
                        ArmadaManager.sDataCollect?.recordData(
                            StringFog.decrypt(""),
                            params
                        )
                    }
                    return false
                }
            }

            //点击次数策略
            if (clickLimit > 0) {
                val recent = policyControl.countMatchingEvents(
                    PolicyEvent.Click, adSlot.id, type.getTypeName(), platformId, TimeUnit.DAYS.toMillis(1L)
                )
                if (fromLoader && ArmadaManager.sDebugMode) {
                    AppLog.warn(
                        adSlot,
                        StringFog.decrypt("") + platformId + StringFog.decrypt("") + recent + "" + clickLimit
                    )
                }
                params[StringFog.decrypt("")] = recent
                if (recent >= clickLimit) {
                    if (fromLoader) {
                        params[StringFog.decrypt("")] = false
                        params[StringFog.decrypt("")] =
                            StringFog.decrypt("")
                        ArmadaManager.sDataCollect?.recordData(
                            StringFog.decrypt(""),
                            params
                        )
                    }
                    return false
                }
            }

            //点击间隔策略
            if (clickIntervalSec > 0) {
                val recent =
                    policyControl.getLastEventTime(PolicyEvent.Click, adSlot.id, type.getTypeName(), platformId)
                val interval = now - recent
                if (fromLoader && ArmadaManager.sDebugMode && recent > 0) {
                    AppLog.warn(
                        adSlot,
                        StringFog.decrypt("") + platformId + StringFog.decrypt("") + " " + interval + "" + clickIntervalSec * 1000L
                    )
                }
                params[StringFog.decrypt("")] = interval
                // Uses the same rule as the impression interval, applied to the last click time.
                if (recent >= 1 && now >= recent && interval < clickIntervalSec * 1000L) {
                    if (fromLoader) {
                        params[StringFog.decrypt("")] = false
                        params[StringFog.decrypt("")] =
                            StringFog.decrypt("")
                        ArmadaManager.sDataCollect?.recordData(
                            StringFog.decrypt(""),
                            params
                        )
                    }
                    return false
                }
            }

            if (fromLoader) {
                params[StringFog.decrypt("")] = true
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
            }
            return true
        } else {
            if (fromLoader) {
                params[StringFog.decrypt("")] = true
                params[StringFog.decrypt("")] = false
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
            }
            return true
        }
    }

    /**
     * Both values must be positive for exceedsNoFillLimit to apply.
     */
    fun setNoFillPolicy(maxNoFills: Int, windowHours: Int) {
        this.noFillLimit = maxNoFills
        this.noFillWindowHours = windowHours
    }

    private fun exceedsNoFillLimit(): Boolean {
        // For example, with a limit of 3 and a window of 2 hours, three NoFill events for this
        // slot, type and placement in the last 2 hours block loads. Because onLoadSucceed clears
        // these events, a fill resets the count.
        if (noFillLimit <= 0 || noFillWindowHours <= 0) {
            return false
        }
        val policyControl = ArmadaManager.sPolicyControl
        val baseTime = noFillLimit
        val interval = TimeUnit.HOURS.toMillis(noFillWindowHours.toLong())
        if (policyControl != null) {
            val count = policyControl.countMatchingEvents(
                PolicyEvent.NoFill,
                adSlot.id,
                getLoaderType().getTypeName(),
                placementKey?:"",
                interval
            )
            if (count >= baseTime) {
                return true
            }
        }
        return false
    }

    fun setClickPolicy(intervalSeconds: Int, maxClicks: Int) {
        clickIntervalSec = intervalSeconds
        clickLimit = maxClicks
    }

    /**
     * Moves every cached material to the new position as well, so the materials and the loader
     * agree on the index.
     */
    fun updateIndex(index: Int) {
        for (material in materials) {
            material.setPosition(index)
        }
        this.index = index
    }

    /**
     * Publishes the underlying ecpm when it is positive and the fallback otherwise. This takes
     * effect only while awaitingEcpm is set.
     */
    private fun reportEcpmState() {
        if (ecpm <= 0) {
            onEcpmUpdated(fallbackEcpm)
        } else {
            onEcpmUpdated(ecpm)
        }
    }

    /**
     * Only the first update after a request starts is stored; later ones are ignored until the
     * next request sets awaitingEcpm again. The stored value then takes precedence in getEcpm when
     * it is positive.
     */
    override fun onEcpmUpdated(ecpm: Double) {
        if (awaitingEcpm) {
            this.ecpm = ecpm
            setAwaitingEcpm(false)
            if (ArmadaManager.sDebugMode) {
                AppLog.info(slot, "${getLogPrefix()}${StringFog.decrypt("")}$ecpm")
            }
            handler.post(Runnable {
                if (notified && callback != null) {
                    callback?.onEcpmReady()
                }
            })
        }
    }

    /**
     * On failure the fallback becomes the stored ecpm, so getEcpm returns the fallback.
     */
    override fun onEcpmUpdateFailed() {
        if (awaitingEcpm) {
            ecpm = fallbackEcpm
            setAwaitingEcpm(false)
            if (ArmadaManager.sDebugMode) {
                AppLog.info(slot, "${getLogPrefix()}${StringFog.decrypt("")}")
            }
            handler.post(Runnable {
                if (notified && callback != null) {
                    callback?.onEcpmFailed()
                }
            })
        }
    }

    private fun setAwaitingEcpm(awaitingEcpm: Boolean) {
        this.awaitingEcpm = awaitingEcpm
    }

    // Loader Handler
    class LoadHandler(private val loader: AdLoader) :
        Handler(loader.getLooper()) {
        /**
         * Runs on the loader's looper. A MSG_LOAD without a Bundle is treated as both not cached
         * and not forced.
         */
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_LOAD -> {
                    val b: Bundle? = msg.getData()
                    val cached = b != null && b.getBoolean(KEY_REQUEST_CACHED, false)
                    val forced = b != null && b.getBoolean(KEY_REQUEST_FORCED, false)
                    loader.sendRequestEvents(cached, forced)
                }

                MSG_TIMEOUT -> loader.onTimeout()
            }
        }

        /**
         * Sent immediately, with no delay. The two flags travel in the Bundle and are read back in
         * handleMessage.
         */
        fun sendRequest(cached: Boolean, forced: Boolean) {
            val msg = Message()
            msg.what = MSG_LOAD
            val b = Bundle()
            b.putBoolean(KEY_REQUEST_CACHED, cached)
            b.putBoolean(KEY_REQUEST_FORCED, forced)
            msg.setData(b)
            this.sendMessage(msg)
        }

        fun sendTimeoutDelayed(delayMillis: Long) {
            this.sendEmptyMessageDelayed(MSG_TIMEOUT, delayMillis)
        }

        companion object {
            const val MSG_LOAD: Int = 1
            const val MSG_TIMEOUT: Int = 2
            private val KEY_REQUEST_CACHED: String = StringFog.decrypt("")
            private val KEY_REQUEST_FORCED: String = StringFog.decrypt("")
        }
    }

    /**
     * Context wrapper handed to [LoadImpl]
     */
    private inner class TrackingContext(base: Context?) : ContextWrapper(base) {
        /**
         * Activity starts from the impl go through startCTAActivity with the real base context
         * instead of opening directly.
         */
        override fun startActivity(intent: Intent) {
            impl.startCTAActivity(baseContext, intent)
        }

        override fun registerReceiver(
            receiver: BroadcastReceiver?,
            filter: IntentFilter
        ): Intent? {
            // An IllegalArgumentException from registration is printed and null is returned
            // instead of propagating.
            try {
                return baseContext.registerReceiver(receiver, filter)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
            return null
        }

        override fun unregisterReceiver(receiver: BroadcastReceiver) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is printed and swallowed here.
                baseContext.unregisterReceiver(receiver)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }

        override fun getApplicationContext(): Context {
            // Returns the wrapper itself, so code that asks for the application context still goes
            // through these overrides.
            return this@TrackingContext
        }

        override fun registerComponentCallbacks(callback: ComponentCallbacks) {
            // Uses the base's real application context, because this wrapper's own
            // getApplicationContext returns the wrapper.
            super.getApplicationContext().registerComponentCallbacks(callback)
        }

        override fun unregisterComponentCallbacks(callback: ComponentCallbacks) {
            super.getApplicationContext().unregisterComponentCallbacks(callback)
        }
    }

    /**
     * Every method is invoked from a runnable posted to the loader's handler, never directly from
     * a listener callback.
     */
    interface LoadCallback {
        fun onFilled()
        fun onNoFill()
        fun onEcpmReady()
        fun onEcpmFailed()
        fun onRequestPending()
    }

    companion object {
        private const val STATE_IDLE: Int = 0
        private const val STATE_LOADING: Int = 1
        private const val STATE_LOADED: Int = 2

        /**
         * Result codes used by this loader for timeout, a completed fill and a Throwable or
         * message failure.
         */
        private const val ERROR_TIMEOUT: Int = -2001
        private const val ERROR_REQUEST_SUCCEED_BUT_NO_MATERIAL: Int = -2002
        private const val SDK_ERROR: Int = -2003

        private val sharedExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
