/*
 * Runs a group of ad loaders as one unit. startLoad asks each eligible loader to load, sets this
 * group as its callback and starts a main-thread timeout. Each loader callback posts
 * scheduleUpdate, which re-sorts the loaders once the timeout has fired or no loader still awaits
 * an ecpm. It then runs evaluate (all loaders) or evaluateFirst (strict order, while waiting for
 * cache) to report done, failed or partial to the AdSourceBase callback. hasCachedItem,
 * countAvailable and fetchAds walk the loaders in order and, while waitForCache holds and no
 * timeout has fired, stop at a loader still loading.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.MaterialRecorder
import com.gardavio.android.armada.loader.AdLoader
import com.gardavio.android.armada.utility.AppLog
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 一组广告加载器，统一发起请求、处理超时并回调结果。
 */
open class AdLoadGroup(
    var placement: AdSlot,
    private var waitForCache: Boolean,
    autoRefill: Boolean,
    val timeoutSeconds: Int,
    var callback: AdSourceBase,
    items: List<AdLoader>,
    private val threshold: Int,
    private val recordingEnabled: Boolean,
) : AdLoader.LoadCallback {
    companion object {
        private var partSeparator = StringFog.decrypt("")
        private var itemSeparator = StringFog.decrypt("")
    }

    /**
     * Sorting never happens in place: the timeout and scheduleUpdate build a sorted copy and swap
     * in a new list, so an iteration already running keeps the old order.
     */
    var items: CopyOnWriteArrayList<AdLoader> = CopyOnWriteArrayList(items)
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Lets markFirstAvailable call notifyReady only once per startLoad; startLoad resets it.
     */
    private var selectionMade: Boolean = false

    /**
     * 标记组首个可用广告位于 items 中的索引。
     */
    var currentIndex = -1
    var currentName: String = ""

    /**
     * 标记组最后一个可用广告索引。
     */
    var lastIndex = -1
    var lastName: String = ""
    var started: Boolean = false
    /**
     * Set to true only by the timeout; after that, readers stop waiting on loaders that are still
     * loading, and scheduleUpdate evaluates even while ecpms are pending.
     */
    private var completed: Boolean = false
    var refreshPending: Boolean = false
    var loading: Boolean = false

    /**
     * On timeout while loading, the group is marked completed, re-sorted and evaluated across all
     * loaders. notifyDone or notifyFailed clear loading, so the second check passes only after a
     * partial result or no result. In that case the callback is told to load the next group while
     * this one keeps loading.
     */
    private val timeoutRunnable = object : Runnable {
        override fun run() {
            if (loading) {
                completed = true
                val newItems = ArrayList(this@AdLoadGroup.items).apply { sort() }
                this@AdLoadGroup.items = CopyOnWriteArrayList(newItems)
                evaluate(false)
                recordStats()
            }
            if (loading) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.error(placement, StringFog.decrypt("") + describeItems() + StringFog.decrypt(""))
                }
                callback.loadNextGroup(this@AdLoadGroup)
            }
        }
    }

    /**
     * Each loader gets its constructor index as priority and the group's autoRefill flag, before
     * any re-sorting.
     */
    init {
        for ((index, wrapper) in this.items.withIndex()) {
            wrapper.setPriority(index)
        }
        for (wrapper in this.items) {
            wrapper.setAutoRefill(autoRefill)
        }
    }

    /**
     * Every loader event funnels into scheduleUpdate, so all evaluation runs as a posted task on
     * the main thread.
     */
    override fun onFilled() {
        scheduleUpdate()
    }

    override fun onNoFill() {
        scheduleUpdate()
    }

    override fun onEcpmReady() {
        scheduleUpdate()
    }

    override fun onEcpmFailed() {
        scheduleUpdate()
    }

    override fun onRequestPending() {
        scheduleUpdate()
    }

    /**
     * 把组内所有可用的数据上报出去
     */
    private fun recordStats() {
        var totalAvailable = 0
        // Local flag shadows the loading field and reflects only loaders listed before the first
        // loader with cached material.
        var loading = false
        var unselected = true
        val loaders = ArrayList<String>()
        for (wrapper in items) {
            totalAvailable += wrapper.availableCount
            // Still-loading loaders are collected only until a loader with cached material is
            // seen. Example: [loading A, filled B, loading C] lists only A. Because loading is
            // then true, the first boolean entry is false even when the total reaches threshold.
            if (wrapper.isStateLoading && unselected) {
                loaders.add(wrapper.getLoaderType().typeName)
                loading = true
                continue
            }
            if (wrapper.availableCount > 0) {
                unselected = false
            }
        }
        val collector: IArmadaDataCollector? = ArmadaManager.sDataCollect
        if (collector != null) {
            val data = mapOf(
                StringFog.decrypt("") to placement.spaceId,
                StringFog.decrypt("") to threshold,
                StringFog.decrypt("") to timeoutSeconds,
                StringFog.decrypt("") to items.size,
                StringFog.decrypt("") to totalAvailable,
                StringFog.decrypt("") to (!loading && totalAvailable >= threshold),
                StringFog.decrypt("") to (totalAvailable >= threshold),
                StringFog.decrypt("") to loaders.toString()
            )
            collector.recordData(StringFog.decrypt(""), data)
        }
    }

    fun hasStarted(): Boolean {
        return started
    }

    private fun buildLogTag(): String {
        return placement.spaceId.toString() + StringFog.decrypt("") + callback.configVersion
    }

    open fun startLoad(
        context: Context,
        resumed: Boolean,
        requestType: MaterialRequestType,
        extras: Map<String, Any>?,
    ) {
        // A call made while a load is running is ignored; the flags below reset the group's state
        // for a fresh round.
        if (loading) return
        loading = true
        started = true
        completed = false
        selectionMade = false
        var activeRequests = 0
        for (wrapper in items) {
            // Loaders whose type cannot work, that report an unmet condition, or (when resumed)
            // that are disabled are skipped and not counted as active requests.
            if (!wrapper.getLoaderType().canWork()) continue
            val condition = wrapper.notMetCondition
            if (condition != null) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.warn(placement, wrapper.getLogPrefix() + StringFog.decrypt("") + condition)
                }
                continue
            }
            if (resumed && !wrapper.enabled) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.warn(placement, wrapper.getLogPrefix() + StringFog.decrypt(""))
                }
                continue
            }
            activeRequests++
            wrapper.postCallback(this)
            wrapper.startLoad(context, requestType, resumed, extras)
        }
        // Any earlier timeout is cancelled first, so only one is ever pending.
        handler.removeCallbacks(timeoutRunnable)
        if (activeRequests > 0) {
            // The Long multiplication keeps large timeouts from overflowing Int; for example, 5
            // seconds becomes 5000 ms.
            handler.postDelayed(timeoutRunnable, timeoutSeconds * 1000L)
        } else {
            // With no active request, no timeout is started and the callback is told at once, with
            // retry false.
            loading = false
            callback.loadNextOrCheck(this, false)
        }
    }

    fun start(context: Context, resumed: Boolean) {
        startLoad(context, resumed, MaterialRequestType.RT, null)
    }

    /**
     * 判断当前组是否已有可用缓存。
     */
    fun hasCachedItem(): Boolean {
        // Returns false at the first loader that is still loading with nothing cached while
        // waiting for cache. Otherwise it returns true at the first loader holding material and
        // records it as last. Example: [empty idle, loading empty, filled] with waiting on gives
        // false.
        for ((index, wrapper) in items.withIndex()) {
            if (wrapper.isStateLoading && wrapper.availableCount == 0 && waitForCache && !completed) {
                CacheStateRecorder.recordStatus(
                    placement.spaceId, CacheStateRecorder.CacheStatus.CACHE_STATUS_REQUESTING
                )
                return false
            }
            if (wrapper.availableCount > 0) {
                markLast(wrapper, index)
                CacheStateRecorder.recordStatus(
                    placement.spaceId, CacheStateRecorder.CacheStatus.CACHE_STATUS_SUCCESS
                )
                return true
            }
        }
        return false
    }

    fun takeFirstAd(): BaseMaterial? {
        if (hasCachedItem()) {
            // Only peeks, so nothing is removed; loaders whose peek yields null are skipped.
            return items.asSequence().filter { it.availableCount > 0 }.mapNotNull { it.peekMaterial() }
                .firstOrNull()
        }
        return null
    }

    /**
     * 统计组内总缓存素材数量，若仍在请求并启用等待，则返回当前累计
     */

    fun countAvailable(): Int {
        var total = 0
        // The loading loader's own count is added before stopping. Example: counts [2, loading 1,
        // 3] while waiting give 3.
        for (wrapper in items) {
            total += wrapper.availableCount
            if (wrapper.isStateLoading && waitForCache && !completed) {
                break
            }
        }
        return total
    }

    /**
     * 从组内按顺序获取指定数量的缓存素材，若前面仍有请求中且无缓存的加载器则返回空列表
     * 组内取片的时候是有顺序的，需要记录pos
     */
    fun fetchAds(
        context: Context,
        maxCount: Int,
        collector: MaterialRecorder,
        filter: RecentMaterialFilter,
    ): List<BaseMaterial> {
        val collected = ArrayList<BaseMaterial>()
        val iterator = items.iterator()
        var enough = true
        var provided = 0
        // First pass only checks whether a waiting loader blocks the fetch. It stops once the
        // counted materials reach maxCount, so a loading loader after enough material does not
        // block. Example: maxCount 2 with [filled 2, loading empty] still fetches.
        while (iterator.hasNext()) {
            val wrapper = iterator.next()
            if (wrapper.isStateLoading && wrapper.availableCount == 0 && waitForCache && !completed) {
                enough = false
                break
            }
            if (wrapper.availableCount <= 0) continue
            provided += wrapper.availableCount
            if (ArmadaManager.sDebugMode) {
                AppLog.info(placement, StringFog.decrypt("") + maxCount + StringFog.decrypt("") + wrapper.getLogPrefix())
            }
            if (provided >= maxCount) break
        }
        if (enough) {
            val origin = items.size
            for ((index, wrapper) in items.withIndex()) {
                if (wrapper.availableCount > 0) {
                    // Each loader is asked only for the remainder still needed and may return
                    // fewer.
                    val materials = wrapper.takeMaterials(context, maxCount - collected.size, filter)

                    for (material in materials) {
                        collector.recordMaterial(wrapper, material)
                        // Slot index gets the group's loader count, and position index gets the
                        // loader's place in the current order.
                        material.setSlotIndex(origin)
                        material.setPositionIndex(index)
                        material.extraTag = wrapper.getLogPrefix()
                    }

                    collected.addAll(materials)
                }
                if (collected.size >= maxCount) break
            }
        }
        return collected
    }

    /**
     * 恢复之前因缓存等待而中断的逐个请求，按顺序探测是否可进入下一流程。
     */
    fun resumeLoading() {
        handler.post(object : Runnable {
            override fun run() {
                // Waiting for cache is turned off for the rest of this group's life, so later
                // updates use evaluate instead of evaluateFirst.
                waitForCache = false
                refreshPending = false
                if (ArmadaManager.sDebugMode) {
                    AppLog.warn(placement, describeItems() + StringFog.decrypt(""))
                }
                evaluate(true)
            }
        })
    }

    private fun notifyReady() {
        if (ArmadaManager.sDebugMode) {
            AppLog.error(placement, StringFog.decrypt("") + describeItems() + StringFog.decrypt(""))
        }
        // Does not end loading; the group keeps collecting fills after reporting its first
        // available loader.
        callback.notifyGroupChanged(this)
    }

    private fun notifyFailed(retry: Boolean) {
        if (ArmadaManager.sDebugMode) {
            AppLog.error(placement, StringFog.decrypt("") + describeItems() + StringFog.decrypt(""))
        }
        // Both failure and done end loading and cancel the timeout; they differ only in which
        // callback method they invoke.
        loading = false
        handler.removeCallbacks(timeoutRunnable)
        callback.loadNextOrCheck(this, retry)
    }

    private fun notifyDone(retry: Boolean) {
        if (ArmadaManager.sDebugMode) {
            AppLog.warn(placement, StringFog.decrypt("") + describeItems() + StringFog.decrypt(""))
        }
        loading = false
        handler.removeCallbacks(timeoutRunnable)
        callback.notifyGroupRetry(this, retry)
    }

    private fun notifyPartial(retry: Boolean) {
        if (ArmadaManager.sDebugMode) {
            AppLog.warn(placement, StringFog.decrypt("") + describeItems() + StringFog.decrypt(""))
        }
        // Partial keeps loading and the timeout active, so later callbacks or the timeout can
        // still upgrade the result.
        callback.onGroupAction(this, retry)
    }

    private fun scheduleUpdate() {
        handler.post(object : Runnable {
            override fun run() {
                // Events that arrive after loading has ended are ignored.
                if (loading && (completed || noPendingItems())) {
                    // 已超时或没有等待 ecpm 的加载器时，重新排序后再评估
                    val reordered = ArrayList(items).apply { sort() }
                    items = CopyOnWriteArrayList(reordered)
                    if (waitForCache && !completed) {
                        evaluateFirst()
                    } else {
                        evaluate(false)
                    }
                }
            }
        })
    }

    private fun noPendingItems(): Boolean {
        // With recording disabled, ecpm results are never awaited.
        if (!recordingEnabled) {
            return true
        }
        for (wrapper in items) {
            if (wrapper.isAwaitingEcpm()) {
                return false
            }
        }
        return true
    }

    private fun markFirstAvailable(wrapper: AdLoader, index: Int) {
        if (!selectionMade) {
            selectionMade = true
            currentIndex = index
            currentName = wrapper.getLogPrefix()
            notifyReady()
        }
    }

    private fun markLast(wrapper: AdLoader, index: Int) {
        lastName = wrapper.getLogPrefix()
        lastIndex = index
    }

    /**
     * 遍历全部加载器，累计可用数量后通知完成、失败或部分可用。
     */
    private fun evaluate(retry: Boolean) {
        val size = items.size
        var hasPending = false
        var available = 0
        // Counts material from every loader regardless of order. Example with threshold 2:
        // [loading, 1, 1] gives done; [loading, 1] gives partial; [idle empty] gives failed;
        // [loading, idle empty] reports nothing and keeps waiting.
        for (i in 0 until size) {
            val wrapper = items[i]
            if (wrapper.availableCount > 0) {
                markFirstAvailable(wrapper, i)
                markLast(wrapper, i)
                available += wrapper.availableCount
            } else if (wrapper.isStateLoading) {
                hasPending = true
            }
        }
        if (available >= threshold) {
            if (ArmadaManager.sDebugMode) {
                AppLog.info(placement, available.toString() + StringFog.decrypt(""))
            }
            notifyDone(retry)
        } else if (!hasPending) {
            notifyFailed(retry)
        } else if (available > 0) {
            notifyPartial(retry)
        }
    }

    /**
     * 按顺序评估，遇到仍在请求的加载器或累计数量已够时停止。
     */
    private fun evaluateFirst() {
        val size = items.size
        var index = 0
        var accumulated = 0
        var hasPendingFirst = false
        // Stops at the first loading loader, adding its count, or once the total reaches
        // threshold. Example with threshold 3: [2, loading 1, 5] totals 3 but is still pending, so
        // it reports partial, not done.
        while (index < size) {
            val wrapper = items[index]
            if (wrapper.isStateLoading) {
                accumulated += wrapper.availableCount
                hasPendingFirst = true
                break
            }
            if (wrapper.availableCount > 0) {
                markFirstAvailable(wrapper, index)
                markLast(wrapper, index)
                accumulated += wrapper.availableCount
                if (accumulated >= threshold) break
            }
            index++
        }
        // Continues from the stopping index only to mark a first available loader if none has been
        // marked; totals are not changed.
        while (index < size) {
            val wrapper = items[index]
            if (wrapper.availableCount > 0) {
                markFirstAvailable(wrapper, index)
            }
            index++
        }
        if (!hasPendingFirst) {
            if (accumulated >= threshold) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.info(placement, accumulated.toString() + StringFog.decrypt(""))
                }
                notifyDone(false)
            } else {
                notifyFailed(false)
            }
        } else if (accumulated > 0) {
            notifyPartial(false)
        }
    }

    /**
     * 释放组内所有请求，关闭超时，标记加载结束。
     */
    fun release() {
        // Detaching callbacks means late loader events no longer reach this group.
        for (wrapper in items) {
            wrapper.postCallback(null)
        }
        handler.removeCallbacks(timeoutRunnable)
        loading = false
    }

    val itemCount: Int
        get() = items.size

    /**
     * 生成组标识，由各加载器的类型、placement 和 ecpm 组成。
     */
    fun buildCacheKey(): String? {
        // Returns null when recording is disabled. Otherwise the key is built over a sorted copy:
        // each loader contributes type, placement key and ecpm joined by partSeparator, and
        // loaders are joined by itemSeparator with none after the last. No loaders yields an empty
        // key.
        if (!recordingEnabled) {
            return null
        }
        val sorted = ArrayList(items)
        sorted.sort()
        var key = ""
        for (index in sorted.indices) {
            val wrapper = sorted[index]
            var segment = ""
            segment += wrapper.getLoaderType().typeName
            segment += partSeparator
            segment += wrapper.placementKey
            segment += partSeparator
            segment += wrapper.getEcpm().toString()
            key += segment
            if (index < sorted.size - 1) {
                key += itemSeparator
            }
        }
        return key
    }

    private fun describeItems(): String {
        var builder = StringFog.decrypt("")
        for (wrapper in items) {
            // Each loader's log prefix is appended after a space, in current order.
            builder += " " + wrapper.getLogPrefix()
        }
        return "$builder${StringFog.decrypt("")}"
    }
}
