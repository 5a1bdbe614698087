/*
 * Wraps one loaded ad material around a MaterialImpl and turns the impl's callbacks into one-shot
 * reports, expiry checks and impression tracking. The constructor registers the object as the
 * impl's listener, so onShown, onSSPShown, onClick and onClose arrive here. Each of them sends
 * records to ArmadaManager's data collector, policy control and SSP pings, and boolean flags keep
 * each report to a single send. The inner ImpressionObserver subscribes to ImpressionMonitor,
 * keeps an ImpressionState saved in ImpressionDatabase, and reports and detaches once
 * shouldRecordImpression accepts a snapshot. destroy releases the listeners, the observer and the
 * view tracker, and aborts the life record if no impression finished it.
 */
package com.gardavio.android.armada.core

import android.os.Handler
import android.os.SystemClock
import android.view.View
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.impl.ExceptionTrack
import com.gardavio.android.armada.impl.IMaterialImplListener
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSlot
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.ListenerRegistry
import com.gardavio.android.armada.sdk.SessionTracker
import com.gardavio.android.armada.sdk.impression.ImpressionMonitor
import com.gardavio.android.armada.sdk.impression.ImpressionDatabase
import com.gardavio.android.armada.sdk.impression.ImpressionReporter
import com.gardavio.android.armada.sdk.impression.ImpressionState
import com.gardavio.android.armada.sdk.policy.PolicyEvent
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.Clock
import com.gardavio.android.armada.utility.DeviceInfoUtils
import com.gardavio.android.armada.utility.ExposureTracker
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.SSPInfoBuffer
import com.gardavio.metis.quality.abroad.MetisMaterialRecord
import com.gardavio.metis.quality.model.AdRequestStateMessage
import java.util.Observable
import java.util.Observer

/**
 * The constructor arguments seed the request, the impl, the cache lifetime and the position.
 * Implementing IMaterialImplListener is what lets the impl's callbacks land on this object.
 */
abstract class BaseMaterial(
    adRequest: AdSlot,
    impl: MaterialImpl,
    expireDuration: Long,
    position: Int
) : IMaterial, IMaterialImplListener {

    companion object {
        @JvmField
        val TAG: String = StringFog.decrypt("")

        @JvmField
        val TAG_DETAIL: String = StringFog.decrypt("")
    }

    // 点击追踪类型
    private var clickType = 0
    /**
     * slotIndex and positionIndex are only written into the delayed impression event.
     */
    private var slotIndex = 0
    private var positionIndex = 0
    private var impressionObserver: ImpressionObserver? = null
    private var placementId: String? = null
    private var subTag: String? = null
    /**
     * Guards the policy Impression event so it is sent at most once, even though reportImpression
     * can run many times.
     */
    private var impressionRecorded = false
    private var loadReported = false
    private var fillReported = false
    private var showReported = false
    private var exposeReported = false
    private var closeReported = false
    /**
     * Set the first time reportImpression runs, whether or not a slot name exists. destroy reads
     * it to skip abortRecord once an impression has been seen.
     */
    private var corpseReported = false
    /**
     * Only the first click does the reporting. The click listener and the metis record are still
     * called on every click.
     */
    private var mtrClicked = false
    /**
     * Set by any SSP show. The delayed impression task reads it to choose its edType.
     */
    private var sspShown = false
    /**
     * Time of the first show, taken from Clock.now(). A value of 0 means the material has not been
     * shown, which onClick uses to skip the lifecycle gap.
     */
    private var impressionTime: Long = 0L

    /**
     * This can be replaced through setAdRequest. The material key is generated lazily from the
     * space id at its first use, so a later swap keeps the old key.
     */
    private var adRequest: AdSlot = adRequest

    private var materialImpl: MaterialImpl = impl

    // 请求类型
    private var requestKind: MaterialRequestType = MaterialRequestType.RT

    /**
     * Only copied into the impression event.
     */
    var extraTag: String = ""

    init {
        // adoptFrom later sends these callbacks to another material instead.
        materialImpl.setMaterialImplListener(this)
    }

    fun getMaterialImpl(): MaterialImpl {
        return materialImpl
    }

    /**
     * Swapping the impl here does not register this object as the new impl's listener.
     */
    fun setMaterialImpl(materialImpl: MaterialImpl) {
        this.materialImpl = materialImpl
    }

    fun setAdRequest(adRequest: AdSlot) {
        this.adRequest = adRequest
    }

    // 包装另一个素材：沿用其请求信息，实现层回调仍交给它
    internal fun adoptFrom(source: BaseMaterial) {
        // Copies only the request time, request kind, loader type, slot name and tracking id.
        // Position, placement, extra params and the key stay as they are. The impl's callbacks
        // then go to source, so this object's onShown and onClick are no longer driven by the
        // impl.
        setRequestTime(source.getRequestTime())
        requestKind = source.requestKind
        loaderType = source.loaderType
        slotName = source.slotName
        trackingId = source.trackingId
        materialImpl.setMaterialImplListener(source)
    }

    // 加载时间
    private var requestTimeStamp: Long = 0L

    /**
     * Marks the start for isExpired and getRemainingValidTime. If it is never set it stays 0, so
     * elapsed time equals Clock.now() and the material reads as expired almost at once.
     */
    open fun setRequestTime(requestTime: Long) {
        requestTimeStamp = requestTime
    }

    override fun getRequestTime(): Long {
        return requestTimeStamp
    }

    fun setRequestKind(requestKind: MaterialRequestType) {
        this.requestKind = requestKind
    }

    fun getRequestKind(): MaterialRequestType {
        return requestKind
    }

    // 用于额外扩展字段的传递
    private var extraParams: Map<String, Any>? = null

    /**
     * Merged into both the impression and click events after their fixed keys, so matching keys
     * replace the base values.
     */
    fun setExtraParams(extraParams: Map<String, Any>?) {
        this.extraParams = extraParams
    }

    fun getExtraParams(): Map<String, Any>? {
        return extraParams
    }

    // 缓存到期时间
    private var expireDuration: Long = expireDuration

    /**
     * A value of zero or less means "use the impl default". resolveExpireDuration swaps it in on
     * first use.
     */
    fun setExpireDuration(expireDuration: Long) {
        this.expireDuration = expireDuration
    }

    fun getExpireDuration(): Long {
        return expireDuration
    }

    // 优先级排序
    private var priority: Int = 0

    // 序号
    private var position: Int = position

    fun setPosition(pos: Int) {
        this.position = pos
    }

    fun getPosition(): Int {
        return position
    }

    // 请求来源
    private var slotName: String? = null

    /**
     * A null slot name skips the lifeRecorder finish and abort calls. Events then leave the slot
     * out or send an empty string.
     */
    fun setSlotName(slotName: String?) {
        this.slotName = slotName
    }

    fun getSlotName(): String? {
        return slotName
    }

    /**
     * A null loader type means no policy events (Impression, Click, FastClick) are recorded, and
     * the type name in base data is empty.
     */
    private var loaderType: IMaterialLoaderType? = null

    fun setLoaderType(loaderType: IMaterialLoaderType?) {
        this.loaderType = loaderType
    }

    fun getLoaderType(): IMaterialLoaderType? {
        return loaderType
    }

    private var requestState: AdRequestStateMessage? = null

    fun setRequestState(requestState: AdRequestStateMessage?) {
        this.requestState = requestState
    }

    fun getRequestState(): AdRequestStateMessage? {
        return requestState
    }

    private var metisRecord: MetisMaterialRecord? = null

    fun setMetisRecord(metisRecord: MetisMaterialRecord?) {
        this.metisRecord = metisRecord
    }

    fun getMetisRecord(): MetisMaterialRecord? {
        return metisRecord
    }

    private var trackingId: String? = null

    fun setTrackingId(trackingId: String?) {
        this.trackingId = trackingId
    }

    fun getTrackingId(): String? {
        return this.trackingId
    }

    /**
     * The cached flag, fillCount and showCount are stored for the impression event only.
     */
    private var mtrCached: Boolean = false

    fun setCached(mtrCached: Boolean) {
        this.mtrCached = mtrCached
    }

    fun isCached(): Boolean {
        return mtrCached
    }

    private var fillCount: Int = 0 // 取数次数

    fun setFillCount(fillCount: Int) {
        this.fillCount = fillCount
    }

    fun getFillCount(): Int {
        return this.fillCount
    }

    private var showCount: Int = 0 // 展示次数

    fun setShowCount(showCount: Int) {
        this.showCount = showCount
    }

    fun getShowCount(): Int {
        return this.showCount
    }

    fun setSlotIndex(index: Int) {
        slotIndex = index
    }

    fun getSlotIndex(): Int {
        return slotIndex
    }

    fun setPositionIndex(index: Int) {
        positionIndex = index
    }

    fun getPositionIndex(): Int {
        return positionIndex
    }

    /**
     * Only assigns the field. It neither adds nor removes the observer with ImpressionMonitor, and
     * update() on any live observer returns early while this is null.
     */
    fun setImpressionObserver(observer: ImpressionObserver?) {
        impressionObserver = observer
    }

    fun getImpressionObserver(): ImpressionObserver? {
        return impressionObserver
    }

    private var materialKey: String? = null

    open fun setPlacementId(placementId: String?) {
        this.placementId = placementId
    }

    open fun getPlacementId(): String? {
        return placementId
    }

    open fun getSubTag(): String? {
        return subTag
    }

    /**
     * Taken from the impl on every call, so it follows setMaterialImpl.
     */
    open fun getSspId(): Int {
        return materialImpl.getSspId()
    }

    fun getMaterialKey(): String {
        if (null == materialKey) {
            // Created once from the space id and cached. setMaterialKey overrides it. The same key
            // goes into SSP info, events and lifeRecorder calls.
            materialKey = DeviceInfoUtils.createNonce(adRequest.getSpaceId())
        }
        return materialKey as String
    }

    fun setMaterialKey(nKey: String) {
        this.materialKey = nKey
    }

    override fun getMaterialType(): Int {
        return materialImpl.getMaterialType()
    }

    /**
     * 默认缓存过期时间
     *
     * @return
     */
    protected fun getDefaultExpire(): Long {
        return materialImpl.getDefaultExpireTime()
    }

    /**
     * 判断是否过期
     */
    override fun isExpired(): Boolean {
        // The comparison is strict. With requestTime 1000 and an expire of 500, now 1500 is not
        // expired (500 is not greater than 500), while now 1501 is.
        var flag = false
        val time = Clock.now()
        if (time - getRequestTime() > resolveExpireDuration()) {
            flag = true
        }
        return flag
    }

    /**
     * 获取该材料的广告位标识
     *
     * @return
     */
    override fun getMaterialSpace(): Int {
        return adRequest.getSpaceId()
    }

    /**
     * 获取缓存生命周期
     *
     * @return
     */
    fun getRemainingValidTime(): Long {
        // 默认取材料实现本身的 validTime
        val validTime =
            if (materialImpl.getValidTime() > 0) materialImpl.getValidTime() else resolveExpireDuration()
        // A positive valid time from the impl wins over the expire duration. With validTime 3000,
        // a request at 1000 and now 2500, the result is 3000 − 1500 = 1500. At now 5000 it is
        // −1000, which is clamped to 0.
        var interval =
            validTime - (Clock.now() - getRequestTime())
        interval = if (interval < 0) 0 else interval
        return interval
    }

    // 广告位与序号组成的标识
    protected fun getSpacePositionKey(): String {
        // Space id, a separator and position, joined into one string.
        return adRequest.getSpaceId().toString() + StringFog.decrypt("") + position
    }

    open fun getPriority(): Int {
        return priority
    }

    override fun onShown() {
        // The non-SSP path, which schedules the detailed impression record.
        reportImpression(false)
    }

    override fun onSSPShown() {
        // The SSP path also tells the metis record about the SDK exposure.
        reportImpression(true)
        metisRecord?.onSDKExpose()
    }

    /**
     * Not guarded as a whole. Every call fires the metis expose, the tracker update, the
     * launch-time update and the session visit. Only the life record, the policy event, the show
     * report and the delayed data record are one-shot.
     */
    fun reportImpression(isSSP: Boolean) {
        metisRecord?.onExpose()

        // 记录首次展示时间
        if (impressionTime == 0L) impressionTime = Clock.now()

        if (!corpseReported) {
            slotName?.let { slotName ->
                ArmadaManager.getInstance().lifeRecorder
                    ?.finishRecord(getMaterialSpace(), slotName, getMaterialKey())
            }
            corpseReported = true
        }

        // 更新材料追踪记录
        val materialTracker =
            MaterialTracker.getMaterialTracker(adRequest.getSpaceId())
        // The tracker is looked up by space id and gets the first-show time. Its data map is
        // recorded only when optional usage is enabled.
        materialTracker?.also {
            it.impressionTime = impressionTime

            if (ArmadaManager.sUtility?.optionalUsageEnabled() == true) {
                val record = it.toDataMap()
                ArmadaManager.sDataCollect?.recordData(it.getDataPath(), record)
            }
        }

        // 本次启动内上次展示时间
        val tsWithinLaunch =
            OnceInLaunch.sInstance.getLastImpressionTime(adRequest.getSpaceId())
        // 本次启动内同类型广告上次展示时间
        val tsWithinLaunchType = OnceInLaunch.sInstance.getLastTypeImpressionTime(
            adRequest.getSpaceId(), getMaterialType()
        )

        // Defaults to false without a host context. The two OnceInLaunch times above are read
        // before updateImpressionTime below, so they still hold the previous impression's times,
        // not this one's.
        val isWifiOrNot2G = ArmadaManager.sHostContext?.let { DeviceInfoUtils.isWifiOrNot2G(it) } ?: false

        if (isSSP) {
            sspShown = true
            // An SSP show only sends the one-shot show report. The detailed impression record
            // comes only from a non-SSP call.
            showReported()
        } else {
            SSPInfoBuffer.flush()

            // Session values are captured now, so the delayed record describes the page at show
            // time rather than 2 s later.
            val sPageName = SessionTracker.instance.sessionKey
            val watcherStartTime = SessionTracker.instance.activeWatcherStartTime
            val sPageStatus = SessionTracker.instance.sessionStatus

            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // Looper thread. Several shows can queue several tasks, and dataRecorded lets only the
            // first one record.
            Handler().postDelayed({
                recordImpression(
                    tsWithinLaunch, tsWithinLaunchType, isWifiOrNot2G, sPageName, sPageStatus, watcherStartTime
                )
            }, 2000L)
        }

        // 更新展示时间
        OnceInLaunch.sInstance.updateImpressionTime(
            adRequest.getSpaceId(), getMaterialType()
        )

        // Runs on every show, SSP or not.
        SessionTracker.instance.recordVisit(this)

        //----------------------------------------------策略相关----------------------------------------------
        if (!impressionRecorded) {
            // If loaderType is null the flag is still set, so a loader type assigned later never
            // records an Impression event.
            loaderType?.let { loader ->
                val fSlot = slotName ?: ""
                ArmadaManager.sPolicyControl?.recordEvent(
                    PolicyEvent.Impression, loader.getPlatform().getPlatformName(),
                    loader.getTypeName(),
                    adRequest.getSpaceId(), fSlot
                )
            }
            impressionRecorded = true
        }
    }

    private var dataRecorded = false
    /**
     * Runs 2 s after a non-SSP show with values captured at show time. Fields such as position,
     * fillCount and extraParams are read when the task runs, not when it was queued.
     */
    private fun recordImpression(
        tsWithinLaunch: Long, tsWithinLaunchType: Long,
        isWifiOrNot2G: Boolean,
        sPageName: String?, sPageStatus: Int, watcherStartTime: String?
    ) {
        if (!dataRecorded) {
            // edType is 0 if any SSP show happened before the task ran, otherwise 1.
            if (sspShown) {
                sendEdType(0)
            } else {
                sendEdType(1)
            }

            // 材料扩展信息记录
            materialImpl.onRecordImpression()

            val event: MutableMap<String, Any?> =
                HashMap()
            // 广告位
            event[StringFog.decrypt("")] =
                adRequest.getSpaceId()
            // 序号
            event[StringFog.decrypt("")] = position
            // 配置版本ID
            event[StringFog.decrypt("")] = ArmadaManager.getInstance()
                .getArmadaConfigVersionTimestamp(adRequest.getSpaceId())
            //材料类型
            event[StringFog.decrypt("")] = getMaterialType()
            // 请求来源
            slotName?.let {
                event[StringFog.decrypt("")] = it
            }

            event[StringFog.decrypt("")] = mtrCached // 是否缓存
            event[StringFog.decrypt("")] = fillCount // 取数次数
            event[StringFog.decrypt("")] = showCount // 展示次数
            event[StringFog.decrypt("")] = slotIndex
            event[StringFog.decrypt("")] = positionIndex
            event[StringFog.decrypt("")] = extraTag //扩展信息
            event[StringFog.decrypt("")] = ExceptionTrack.processId // PID
            event[StringFog.decrypt("")] = ExceptionTrack.caughtExceptionCount
            event[StringFog.decrypt("")] = getMaterialKey()
            event[StringFog.decrypt("")] = impressionTime
            // The gap since the previous impression in this launch, sent only when one exists. A
            // first show at 10000 after a previous one at 7000 gives 3000.
            if (tsWithinLaunch > 0) {
                event[StringFog.decrypt("")] = impressionTime - tsWithinLaunch
            }
            if (tsWithinLaunchType > 0) {
                event[StringFog.decrypt("")] = impressionTime - tsWithinLaunchType
            }
            event[StringFog.decrypt("")] = isWifiOrNot2G

            getSubTag()?.let { event[StringFog.decrypt("")] = it }
            event[StringFog.decrypt("")] = requestKind.getTypeName()

            // Extra params go in after the fixed keys but before the session keys, so they can
            // replace a fixed value but not a session one.
            extraParams?.let { event.putAll(it) }

            event[StringFog.decrypt("")] = sPageName
            event[StringFog.decrypt("")] = sPageStatus
            event[StringFog.decrypt("")] = watcherStartTime

            // Internal requests go to a separate collector channel. dataRecorded is set either
            // way.
            if (adRequest.isInternal()) {
                ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), event)
            } else {
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), event)
            }
            dataRecorded = true
        }
    }

    /**
     * Like reportFill, showReported, reportExpose and reportClose, this sends a base record and a
     * minimal record once, guarded by its own flag. Both maps are rebuilt on each call from the
     * current fields.
     */
    fun reportLoad() {
        if (!loadReported) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), buildBaseData())
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), buildMinimalData())
            loadReported = true
        }
    }

    fun reportFill() {
        if (!fillReported) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), buildBaseData())
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), buildMinimalData())
            fillReported = true
        }
    }

    private fun showReported() {
        if (!showReported) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), buildBaseData())
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), buildMinimalData())
            showReported = true
        }
    }

    /**
     * Only called from the first click.
     */
    private fun reportExpose() {
        if (!exposeReported) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), buildBaseData())
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), buildMinimalData())
            exposeReported = true
        }
    }

    /**
     * Only called from onClose, which has its own mtrClosed guard as well.
     */
    private fun reportClose() {
        if (!closeReported) {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), buildBaseData())
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), buildMinimalData())
            closeReported = true
        }
    }

    /**
     * Missing slot or loader values become empty strings, since the map holds non-null values.
     */
    private fun buildBaseData(): HashMap<String, Any> {
        return hashMapOf(
            StringFog.decrypt("") to adRequest.getSpaceId(),
            StringFog.decrypt("") to (slotName ?: ""),
            StringFog.decrypt("") to (loaderType?.getTypeName() ?: "")
        )
    }

    private fun buildMinimalData(): HashMap<String, Any> {
        return hashMapOf(StringFog.decrypt("") to adRequest.getSpaceId())
    }

    /**
     * The metis record and the client listener run on every click. Everything inside the
     * mtrClicked block runs once.
     */
    override fun onClick() {
        metisRecord?.onClicked()
        // 业务侧 Callback
        onMaterialClickListener?.onMaterialClick()
        if (!mtrClicked) {
            ListenerRegistry.dispatchStop(this)

            // 记录 Impression 信息
            impressionObserver?.also {
                // Uses System.currentTimeMillis instead of Clock.now(). It overwrites the
                // observer's start time, marks the state clickable and saves it.
                it.impressionData.startTime = System.currentTimeMillis()
                it.impressionData.clickable = true

                ImpressionDatabase.getInstance().save(it.impressionData)
            }

            // clickType stays 0 unless setClickType was called. The OnceInLaunch click times below
            // are read before updateClickTime, so they describe the previous click.
            sendClickType(clickType)

            // 本次启动内上次点击时间
            val tsWithinLaunch = OnceInLaunch.sInstance.getLastClickTime(adRequest.getSpaceId())
            // 本次启动内同类型广告上次点击时间
            val tsWithinLaunchType =
                OnceInLaunch.sInstance.getLastTypeClickTime(adRequest.getSpaceId(), getMaterialType())
            // 更新点击时间
            OnceInLaunch.sInstance.updateClickTime(adRequest.getSpaceId(), getMaterialType())

            //事件通知
            val event: MutableMap<String, Any?> =
                HashMap()
            // 广告位
            event[StringFog.decrypt("")] =
                adRequest.getSpaceId()
            // 序号
            event[StringFog.decrypt("")] = position
            // 配置版本ID
            event[StringFog.decrypt("")] = ArmadaManager.getInstance()
                .getArmadaConfigVersionTimestamp(adRequest.getSpaceId())
            //材料类型
            event[StringFog.decrypt("")] = getMaterialType()
            //请求来源
            slotName?.let { event[StringFog.decrypt("")] = it }

            event[StringFog.decrypt("")] = ExceptionTrack.processId
            event[StringFog.decrypt("")] = ExceptionTrack.caughtExceptionCount
            event[StringFog.decrypt("")] = getMaterialKey()
            event[StringFog.decrypt("")] = Clock.now()

            // FastClick is recorded when the gap from first show to click is under the platform
            // interval × 1000. With an interval of 3 the threshold is 3000, so a gap of 1200
            // counts as a fast click.
            if (impressionTime > 0) {
                val diffLifeCycle = Clock.now() - impressionTime
                event[StringFog.decrypt("")] = diffLifeCycle

                ArmadaManager.sPolicyControl?.let { pc ->
                    loaderType?.let { ct ->
                        if (diffLifeCycle < pc.getIntervalSeconds(ct.getPlatform().getPlatformName()) * 1000L) {
                            pc.recordEvent(
                                PolicyEvent.FastClick, ct.getPlatform().getPlatformName(),
                                ct.getTypeName(),
                                adRequest.getSpaceId(), slotName ?: ""
                            )
                            if (ArmadaManager.sDebugMode) {
                                AppLog.error(adRequest, StringFog.decrypt(""))
                            }
                        }
                    }
                }
            } else {
                // A click with no recorded show reports a lifecycle gap of 0.
                event[StringFog.decrypt("")] = 0
            }

            // A second Clock.now() reading, separate from the time stored above.
            val now = Clock.now()
            if (tsWithinLaunch > 0) {
                event[StringFog.decrypt("")] = now - tsWithinLaunch
            }
            if (tsWithinLaunchType > 0) {
                event[StringFog.decrypt("")] = now - tsWithinLaunchType
            }
            // Unlike the impression path, the network flag is left out rather than set to false
            // when there is no host context.
            ArmadaManager.sHostContext?.let {
                event[StringFog.decrypt("")] = DeviceInfoUtils.isWifiOrNot2G(
                    it
                )
            }
            event[StringFog.decrypt("")] = requestKind.getTypeName()
            // 附加参数
            extraParams?.let { event.putAll(it) }
            if (adRequest.isInternal()) {
                ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), event)
            } else {
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), event)
            }
            ArmadaManager.sFBEventLogger
                ?.recordFBEvent(StringFog.decrypt(""))

            // The expose report is tied to the first click, not to the show.
            reportExpose()

            //-----------------------------------策略-----------------------------------
            loaderType?.let { loader ->
                val fSlot = slotName ?: ""
                // Sent only when a loader type is set.
                ArmadaManager.sPolicyControl?.recordEvent(
                    PolicyEvent.Click, loader.getPlatform().getPlatformName(),
                    loader.getTypeName(),
                    adRequest.getSpaceId(), fSlot
                )
            }
            mtrClicked = true
        }
    }

    private var mtrClosed = false
    /**
     * Runs once. Later calls return before any reporting or listener callback.
     */
    override fun onClose() {
        if (mtrClosed) return
        reportClose()

        ListenerRegistry.dispatchExit(this)
        // 修改关闭状态
        impressionObserver?.also {
            // The impression state is marked expired and saved, but the observer stays registered
            // until destroy.
            it.impressionData.expired = true

            ImpressionDatabase.getInstance().save(it.impressionData)
        }

        onMaterialCloseListener?.onMaterialClose()
        mtrClosed = true
    }

    protected fun sendEdType(edType: Int) {
        // Type 3 is also the type the ImpressionObserver uses for its initial SSP info.
        val sspInfo = createSSPInfo(3)
        sspInfo.edType = edType
        sspInfo.sendSSP()
    }

    protected fun sendClickType(clickType: Int) {
        val sspInfo = createSSPInfo(4)
        sspInfo.clickType = clickType
        sspInfo.sendSSP()
    }

    /**
     * Building this triggers lazy key creation. Subclasses can override it, and any override also
     * affects the SSP info in the impression state.
     */
    protected open fun createSSPInfo(type: Int): SSPInfo {
        return SSPInfo(
            type,
            adRequest.getSpaceId(),
            getSspId(),
            getMaterialKey(),
            slotName,
            trackingId,
            getPlacementId()
        )
    }

    fun setClickType(clickType: Int) {
        // Only 1 to 3 are accepted. Anything else throws, and the previous value stays.
        if (clickType < 1 || clickType > 3) {
            throw IllegalArgumentException(StringFog.decrypt(""))
        }
        this.clickType = clickType
    }

    private var onMaterialClickListener: OnMaterialClickListener? = null

    private var onMaterialCloseListener: OnMaterialCloseListener? = null

    override fun setOnMaterialClickListener(onMaterialClickListener: OnMaterialClickListener) {
        this.onMaterialClickListener = onMaterialClickListener
    }

    override fun setOnMaterialCloseListener(onMaterialCloseListener: OnMaterialCloseListener) {
        this.onMaterialCloseListener = onMaterialCloseListener
    }

    /**
     * Not guarded, so repeated calls repeat each step. The life record is aborted only if
     * reportImpression never ran and a slot name exists.
     */
    override fun destroy() {
        metisRecord?.onDestory()
        onMaterialClickListener = null
        onMaterialCloseListener = null

        materialImpl.destroy()

        if (impressionObserver != null) {
            ImpressionMonitor.getInstance().deleteObserver(impressionObserver)
            impressionObserver = null
        }

        viewTracker?.stopTracking()
        if (!corpseReported) {
            slotName?.let {
                ArmadaManager.getInstance().lifeRecorder
                    ?.abortRecord(getMaterialSpace(), it, getMaterialKey())
            }
        }
    }

    private fun resolveExpireDuration(): Long {
        // A non-positive duration is replaced by the impl default and stored. With expireDuration
        // 0 and a default of 1800000, every later check uses 1800000. If the default is also
        // non-positive, it is fetched again on each call.
        if (expireDuration <= 0) {
            expireDuration = getDefaultExpire()
        }
        return expireDuration
    }

    // 原始广告请求
    fun getAdRequest(): AdSlot {
        return adRequest
    }

    /**
     * 获取 mtr 的请求类型
     *
     * @return
     */
    override fun getRequestType(): MaterialRequestType {
        return requestKind
    }

    // 创建并注册展示观察者
    fun startImpressionObserver() {
        // The observer's init already saves the initial state and registers with the monitor.
        // Assigning the field here is what lets update() proceed, since update returns early while
        // the field is null.
        impressionObserver = ImpressionObserver(getMaterialType())
        ImpressionMonitor.getInstance().addObserver(impressionObserver)
    }

    /**
     * An inner class, so it reads the outer getPriority(), createSSPInfo() and
     * getImpressionObserver(). One instance tracks one ImpressionState.
     */
    inner class ImpressionObserver(materialType: Int) : Observer {

        var impressionData: ImpressionState

        init {
            // The starting state is built from the monitor's current snapshot, the material type,
            // the SSP info and the search fields.
            val snapshot: ImpressionMonitor.Snapshot =
                ImpressionMonitor.getInstance().getCurrentResult()

            impressionData = ImpressionState()
            impressionData.sspType = materialType
            ImpressionState.ImpressionUpdater.applyResult(
                impressionData,
                snapshot,
                getPriority()
            )
            ImpressionState.ImpressionUpdater.applySspInfo(
                impressionData,
                createSSPInfo(3)
            )
            ImpressionState.ImpressionUpdater.applySearch(
                impressionData,
                ImpressionMonitor.getInstance().getSearchScope(),
                ImpressionMonitor.getInstance().getSearchQuery(),
                ImpressionMonitor.getInstance().getSearchState()
            )

            // log
            if (ImpressionMonitor.isDebugEnabled()) {
                AppLog.debug(
                    ImpressionMonitor.getTag(),
                    StringFog.decrypt("") + snapshot.toString() + StringFog.decrypt("") + impressionData.toString()
                )
            }

            // The row is saved before registering, so the database holds the state before any
            // update arrives.
            ImpressionDatabase.getInstance().save(impressionData)

            ImpressionMonitor.getInstance().addObserver(this)
        }

        /**
         * This method is called whenever the observed object is changed. An
         * application calls an `Observable` object's
         * `notifyObservers` method to have all the object's
         * observers notified of the change.
         *
         * @param o   the observable object.
         * @param arg an argument passed to the `notifyObservers`
         * method.
         */
        override fun update(o: Observable, arg: Any) {
            // This checks the outer field, not identity, so updates after detaching, or before the
            // field is assigned, are ignored.
            if (getImpressionObserver() == null) {
                return
            }
            // The monitor must pass a Snapshot. Any other argument throws ClassCastException here.
            val snapshot = arg as ImpressionMonitor.Snapshot
            // 更新展示态
            ImpressionState.ImpressionUpdater.applyResult(
                impressionData,
                snapshot,
                getPriority()
            )
            if (ImpressionMonitor.isDebugEnabled()) {
                AppLog.debug(
                    ImpressionMonitor.getTag(),
                    StringFog.decrypt("") + snapshot.toString() + StringFog.decrypt("") + impressionData.toString()
                )
            }

            // The state is saved on every accepted update, before deciding whether to report.
            ImpressionDatabase.getInstance().save(impressionData)

            // With the base rule (always true), the first accepted update reports, deletes the row
            // and detaches.
            if (shouldRecordImpression(snapshot)) {
                if (ImpressionMonitor.isDebugEnabled()) {
                    AppLog.debug(
                        ImpressionMonitor.getTag(),
                        StringFog.decrypt("") + impressionData.toString()
                    )
                }

                // Reported first, then the saved row is removed, so a reported state is not kept
                // in the database.
                ImpressionReporter.report(impressionData, true)
                ImpressionDatabase.getInstance().delete(impressionData)

                // 停止观察
                if (getImpressionObserver() != null) {
                    ImpressionMonitor.getInstance().deleteObserver(
                        getImpressionObserver()
                    )
                    setImpressionObserver(null)
                }
            }
        }
    }

    // 曝光追踪器
    private var viewTracker: ExposureTracker? = null

    /**
     * 绑定view追踪可见性
     *
     * @param view
     */
    fun attachViewTracker(view: View) {
        // Only the first view is tracked. Later calls are ignored until destroy stops the tracker,
        // and the field is not cleared.
        if (viewTracker == null) {
            val tracker = ExposureTracker.create(this)
            tracker.startTracking(view)
            viewTracker = tracker
        }
    }

    /**
     * 素材请求状态
     *
     * @param requestState
     */
    open fun attachRequestState(requestState: AdRequestStateMessage) {
        this.requestState = requestState

        // filledAdTime is requestAdTime plus the elapsed-realtime delta since the request. With
        // requestAdElapsedTime 5000, elapsedRealtime 5800 and requestAdTime 1000000, it becomes
        // 1000800. The passed object is changed in place.
        this.requestState!!.filledAdTime =
            (SystemClock.elapsedRealtime() - this.requestState!!.requestAdElapsedTime
                    ) + this.requestState!!.requestAdTime
        // Replaces any earlier metis record, so later expose and click calls go to the new one.
        metisRecord = MetisMaterialRecord(adRequest.getSpaceId(), this.requestState!!)
    }

    /**
     * An empty hook for subclasses.
     */
    open fun onElementsUpdated(
        elements: List<MaterialViewElement>, cache: Boolean
    ) {
    }

    /**
     * Refreshes and saves the state from the monitor's current snapshot without reporting or
     * detaching. It does nothing when no observer is attached.
     */
    protected fun reportImpressionDetail() {
        impressionObserver?.also {
            ImpressionState.ImpressionUpdater.applyResult(
                it.impressionData,
                ImpressionMonitor.getInstance().getCurrentResult(),
                getPriority()
            )

            ImpressionDatabase.getInstance().save(it.impressionData)

            // 日志记录
            if (ImpressionMonitor.isDebugEnabled()) {
                AppLog.debug(
                    ImpressionMonitor.getTag(),
                    StringFog.decrypt("") + getPriority() + StringFog.decrypt("") + it.impressionData.toString()
                )
            }
        }
    }

    /**
     * 返回是否应该更新Impression
     */
    protected open fun shouldRecordImpression(result: ImpressionMonitor.Snapshot): Boolean {
        // Subclasses can return false to keep observing until a snapshot qualifies.
        return true
    }
}
