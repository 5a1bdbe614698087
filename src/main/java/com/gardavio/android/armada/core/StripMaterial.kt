/*
 * Adapts a strip implementation to the IStripMaterial API and reports its lifecycle. addStrip
 * attaches the ad view to a container, records which Activity hosts it, and sends impression and
 * load reports followed by either a fill report or a failure event. It then starts impression
 * observation and view tracking. Refresh results arrive through stripLoaded and stripFailed, which
 * update refreshSuccess and notify the listener. The captured Activity hash serves as the priority
 * that shouldRecordImpression matches against.
 */
package com.gardavio.android.armada.core

import android.app.Activity
import android.content.ContextWrapper
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.StripRefreshListener
import com.gardavio.android.armada.impl.IStripMaterialImplListener
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.StripMaterialImpl
import com.gardavio.android.armada.sdk.AdSlot
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.ImpressionDatabase
import com.gardavio.android.armada.sdk.impression.ImpressionMonitor
import com.gardavio.android.armada.utility.AppLog

internal class StripMaterial(materialRequest: AdSlot,
                         materialImpl: MaterialImpl,
                         expire: Long,
                         position: Int)
    : BaseMaterial(materialRequest, materialImpl, expire, position), IStripMaterial, IStripMaterialImplListener {

    /**
     * Created on first use; the no-argument Handler binds to the Looper of whichever thread first
     * calls getHandler.
     */
    private val handlerLazy: Handler by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Handler() }
    private var activityHash: Int = 0
    private var refreshListener: StripRefreshListener? = null

    /**
     * Starts true, so isRefreshSuccess reports success until a refresh fails.
     */
    private var refreshSuccess: Boolean = true
    /**
     * Throws ClassCastException at construction if the implementation is not a StripMaterialImpl.
     */
    private val stripImpl = materialImpl as StripMaterialImpl

    init {
        stripImpl.setStripMaterialImplListener(this)
    }

    override fun getPriority(): Int {
        return activityHash
    }

    override fun isRefreshSuccess(): Boolean {
        return refreshSuccess
    }

    override fun addStrip(viewGroup: ViewGroup) {
        getMetisRecord()?.setAdView(stripImpl.getAdView())

        // The hash is captured before the strip is added and before impression observation starts,
        // because shouldRecordImpression compares snapshots against it.
        captureActivityHash(viewGroup)
        val addResult = stripImpl.addStrip(viewGroup)

        reportImpression(false)

        reportLoad()

        if (addResult) {
            reportFill()
        } else {
            val params = HashMap<String, Any>()
            params[StringFog.decrypt("")] = getAdRequest().getSpaceId()
            params[StringFog.decrypt("")] = MaterialErrorCode.SF.getErrorCode()
            // A null slot name is sent as an empty string.
            params[StringFog.decrypt("")] = getSlotName() ?: ""
            // 广告添加失败上报
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), params)
        }

        startImpressionObserver()

        attachViewTracker(viewGroup)
    }

    override fun resume() {
        stripImpl.resume()
    }

    override fun pause() {
        stripImpl.pause()
    }

    override fun setRefreshListener(listener: StripRefreshListener) {
        refreshListener = listener
    }

    override fun stripLoaded() {
        if (ArmadaManager.sDebugMode) {
            AppLog.info(getAdRequest(), StringFog.decrypt(""))
        }
        refreshSuccess = true
        refreshListener?.onStripLoaded()
    }

    override fun stripFailed(errorMsg: String) {
        if (ArmadaManager.sDebugMode) {
            AppLog.info(getAdRequest(), StringFog.decrypt("") + errorMsg)
        }
        refreshSuccess = false
        refreshListener?.onStripFailed(errorMsg)
    }

    /**
     * Checks the view's context and then one ContextWrapper layer below it. If neither is an
     * Activity, the previous hash is kept, which is 0 before any capture.
     */
    private fun captureActivityHash(view: View) {
        var context = view.context
        if (context is Activity) {
            activityHash = context.hashCode()
        } else {
            if (context is ContextWrapper) {
                context = context.baseContext
            }
            if (context is Activity) {
                activityHash = context.hashCode()
            }
        }
    }

    override fun shouldRecordImpression(result: ImpressionMonitor.Snapshot): Boolean {
        // A zero hash means no Activity was captured, so it never counts as a match. An owner
        // match only marks and saves the impression data; the return value depends on result.hash
        // alone. For example, hash 42 with priority 42 returns true, and hash 0 returns false even
        // when the priority is 0.
        if (result.ownerHash != 0 && result.ownerHash == getPriority()) {
            // 标记匹配时，标记并保存展示数据
            // getImpressionObserver()可能为null,所以需要检查一下
            getImpressionObserver()?.apply {
                impressionData.loaded = true
                ImpressionDatabase.getInstance().save(impressionData)
            }
        }
        return result.hash != 0 && result.hash == getPriority()
    }

    protected fun getHandler(): Handler {
        return handlerLazy
    }
}
