/*
 * Holds the state of one ad load request for a source id: whether it is loading, the caller's
 * callback, and a map of statistics that is sent to the data collector once. startTimer sets a
 * minimum duration. On the first response only, if that time has not yet passed, onResponse posts
 * a delayed task that hands the session back to its source through onSessionChanged.
 * notifyFinished or notifyFailed delivers the callback on the main thread, drops it and removes
 * that task. completeSuccess, notifyFailed and cancel each end in reportToCollector, after which
 * the statistics map stays frozen.
 */
package com.gardavio.android.armada.sdk

import android.os.Handler
import android.os.Looper
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.LoadMultiMaterialCallBack
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.Clock
import com.gardavio.android.armada.utility.DeviceInfoUtils
import java.util.concurrent.ConcurrentHashMap

/**
 * 广告请求处理会话器
 */
class MaterialLoadSession(private val sourceId: Int) {

    var isLoading: Boolean = true

    var isLoaded = false

    var requestType = MaterialRequestType.RT

    var isVisible = false

    var params: HashMap<String, Any> = HashMap()

    var callback: LoadMaterialCallBack? = null

    //记录数据
    private val extraData: ConcurrentHashMap<String, Any> = ConcurrentHashMap()

    /**
     * Bound to the main looper, so callbacks and the delayed task run on the main thread whichever
     * thread calls in.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Posted only from onResponse, and removed when a finish or fail callback runs on the main
     * thread.
     */
    private val timeoutTask = Runnable {
        findSource()?.onSessionChanged(this)
    }

    private var callCount = 0

    private var resultCount = 0

    private var moreCount = 0

    private var recorded = false

    private var cancelled = false

    private var responded = false

    private var minDuration = 0L

    private var startTime: Long = 0

    init {
        //传入源ID
        putData(StringFog.decrypt(""), sourceId)
        //传入当前配置的版本时间戳
        putData(StringFog.decrypt(""), ArmadaManager.getInstance().getArmadaConfigVersionTimestamp(sourceId))
    }

    fun findSource(): AdSourceBase? {
        return ArmadaManager.getInstance().findAdsSource(sourceId)
    }

    fun startTimer(duration: Long) {
        minDuration = duration
        startTime = Clock.now()
        if (ArmadaManager.sDebugMode && duration > 0) {
            AppLog.warn(adConfig = AdSlot(sourceId),
                       msg = StringFog.decrypt("") + duration + StringFog.decrypt(""))
        }
    }

    fun onResponse(resultCount: Int) {
        callCount += 1
        // callCount has already counted this response, so later responses still raise it even
        // though only the first sets resultCount.
        if (responded) return   //仅记录第一次请求结果
        this.resultCount = resultCount
        responded = true

        // Example: with minDuration 3000 and a response 1200 ms after startTimer, remaining is
        // 1800, so the task runs 1800 ms later; a response at or after 3000 ms posts nothing.
        val remaining = minDuration - (Clock.now() - startTime)
        if (remaining > 0) {
            if (ArmadaManager.sDebugMode) {
                AppLog.warn(adConfig = AdSlot(sourceId),
                           msg = StringFog.decrypt("") + remaining + StringFog.decrypt(""))
            }
            handler.postDelayed(timeoutTask, remaining)
        }
    }

    fun addMoreCount() {
        moreCount += 1
    }

    fun recordResult(backup:Boolean, groupIndex: Int, groupSize:Int, itemIndex: Int, itemName: String) {
        putData(StringFog.decrypt(""), backup)
        putData(StringFog.decrypt(""), System.currentTimeMillis() - startTime)
        putData(StringFog.decrypt(""), groupIndex)
        putData(StringFog.decrypt(""), groupSize)
        putData(StringFog.decrypt(""), itemIndex)
        putData(StringFog.decrypt(""), itemName)
    }

    /**
     * Stores the winning item's position and the elapsed time, then reports. notifyFinished must
     * run before the report so that it records isLoaded as true.
     */
    fun completeSuccess(retry: Boolean, backup: Boolean, groupIndex: Int, groupSize: Int, itemIndex: Int, itemName: String) {
        if (ArmadaManager.sDebugMode) {
            AppLog.warn(adConfig = AdSlot(sourceId), msg = StringFog.decrypt(""))
        }
        putData(StringFog.decrypt(""), retry)
        putData(StringFog.decrypt(""), backup)
        putData(StringFog.decrypt(""), System.currentTimeMillis() - startTime)
        putData(StringFog.decrypt(""), groupIndex)
        putData(StringFog.decrypt(""), groupSize)
        putData(StringFog.decrypt(""), itemIndex)
        putData(StringFog.decrypt(""), itemName)
        notifyFinished()
        reportToCollector()
    }

    /**
     * 回调广告加载完成
     */
    fun notifyFinished() {
        isLoading = false
        // post always queues, so isLoaded below is already true when the callback runs, and
        // clearing the callback stops a later notify from calling it again.
        handler.post {
            callback?.onFinished()
            callback = null
            handler.removeCallbacks(timeoutTask)
        }
        isLoaded = true
        val data = hashMapOf<String, Any>(StringFog.decrypt("") to sourceId)
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), data)
    }

    /**
     * 回调接口加载失败错误
     */
    fun notifyFailed(retry: Boolean) {
        //缓存错误码与点位属性
        val noticeStatistic = HashMap<String, Any>()
        noticeStatistic[StringFog.decrypt("")] = sourceId
        val errorCode = ArmadaManager.getInstance().getMaterialErrorCode(sourceId).errorCode
        noticeStatistic[StringFog.decrypt("")] = errorCode
        // The config error code is added only when the error is the CFG one.
        if (errorCode == MaterialErrorCode.CFG.errorCode) {
            noticeStatistic[StringFog.decrypt("")] = ArmadaManager.getInstance().getMaterialConfigErrorCode(sourceId)
        }
        ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), noticeStatistic)

        isLoading = false
        if (ArmadaManager.sDebugMode) {
            AppLog.error(adConfig = AdSlot(sourceId), msg = StringFog.decrypt(""))
        }
        putData(StringFog.decrypt(""), System.currentTimeMillis() - startTime)
        handler.post {
            callback?.onFailed()
            callback = null
            handler.removeCallbacks(timeoutTask)
        }
        // Set before reportToCollector, so a failed load is reported as not loaded.
        isLoaded = false
        reportToCollector()
    }

    /**
     * 回调接口有更多素材
     */
    fun notifyMoreMaterial() {
        if (ArmadaManager.sDebugMode) {
            AppLog.error(adConfig = AdSlot(sourceId), msg = StringFog.decrypt(""))
        }
        handler.post {
            // Only multi-material callbacks hear about extra material, and the callback is kept
            // for the final finish or fail.
            if (callback != null && callback is LoadMultiMaterialCallBack) {
                (callback as LoadMultiMaterialCallBack?)?.onMoreMaterial()
            }
        }
    }

    fun putData(key: String, value: Any) {
        // Once the report has been sent the map is frozen, and later writes are dropped.
        if (recorded) return
        extraData[key] = value
    }

    private fun reportToCollector() {
        // A second report from any path does nothing.
        if (recorded) return
        putData(StringFog.decrypt(""), callCount)
        putData(StringFog.decrypt(""), moreCount)
        putData(StringFog.decrypt(""), resultCount)
        putData(StringFog.decrypt(""), isLoaded)
        ArmadaManager.sHostContext?.let {
            //广告屏幕状态
            putData(StringFog.decrypt(""), DeviceInfoUtils.isScreenOn(it))
            putData(StringFog.decrypt(""), DeviceInfoUtils.isKeyguardLocked(it))
        }
        // Must come after the putData calls above, because putData ignores writes once this flag
        // is set.
        recorded = true     //回调已经收集了所有的数据后，再向外界通告
        if (ArmadaManager.getInstance().isInternalSpace(sourceId)) {
            // Sends a copy, so the collector gets a snapshot separate from this map.
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), HashMap(extraData))
        } else {
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), HashMap(extraData))
        }
    }
    
    fun cancel() {
        // The callback is cleared on the main thread, behind any callbacks already queued there,
        // while the report is sent right away.
        Handler(Looper.getMainLooper()).post {
            callback = null
        }
        cancelled = true
        reportToCollector()
    }
}
