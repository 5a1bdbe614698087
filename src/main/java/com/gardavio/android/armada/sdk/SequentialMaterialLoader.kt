/*
 * Tries a group's loaders one at a time in list order until one fills. startLoad resets state and
 * launches the first eligible loader. Each no-fill callback moves on to the next eligible loader,
 * and only when none remain does the base group's no-fill handling run. A loader is eligible when
 * its type can work and it reports no unmet condition, and for user-initiated requests it must
 * also be enabled.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.loader.AdLoader
import com.gardavio.android.armada.utility.AppLog

class SequentialMaterialLoader(
    slot: AdSlot,
    autoRefill: Boolean,
    timeoutSeconds: Int,
    holder: AdSourceBase,
    items: List<AdLoader>,
    threshold: Int
) :
    AdLoadGroup(slot, false, autoRefill, timeoutSeconds, holder, items, threshold, false) {

    /**
     * Saved by startLoad so that startNextLoader can repeat the same request on later loaders.
     */
    private var fromUser = false
    private var requestType: MaterialRequestType = MaterialRequestType.RT
    private var extras: Map<String, Any>? = null

    /**
     * Index of the loader currently running, with -1 meaning none; the next search begins just
     * after it.
     */
    private var loaderIndex = -1

    override fun startLoad(
        context: Context,
        fromUser: Boolean,
        requestType: MaterialRequestType,
        extras: Map<String, Any>?
    ) {
        // Calls made while a load is already running are ignored.
        if (loading) {
            return
        }

        loading = true
        started = true
        this.fromUser = fromUser
        this.requestType = requestType
        this.extras = extras
        loaderIndex = -1

        // Example: for items [A, B, C] where A's type cannot work and B is disabled on a user
        // request, C is started and loaderIndex becomes 2.
        for ((index, adLoader) in items.withIndex()) {
            if (adLoader.getLoaderType().canWork()) {
                val e = adLoader.notMetCondition
                if (e != null) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.warn(
                            placement,
                            adLoader.getLogPrefix() + StringFog.decrypt("") + e
                        )
                    }
                } else {
                    // Requests that are not user-initiated ignore the enabled flag.
                    if (!this.fromUser || adLoader.enabled) {
                        //找到第一个可工作的
                        loaderIndex = index
                        adLoader.postCallback(this)
                        adLoader.startLoad(context, this.requestType, this.fromUser, this.extras)
                        break
                    } else {
                        if (ArmadaManager.sDebugMode) {
                            AppLog.warn(
                                placement,
                                adLoader.getLogPrefix() + StringFog.decrypt("")
                            )
                        }
                    }
                }
            }
        }
        // When no loader is eligible, loading is cleared and the parent callback is told this
        // group produced nothing.
        if (loaderIndex < 0) {
            loading = false
            callback.loadNextOrCheck(this, false)
        }
    }

    /**
     * Returns false without trying anything when no host context is set, which sends onNoFill
     * straight to the base handling. The loader it starts registers this group as its callback, so
     * that loader's result comes back here.
     */
    private fun startNextLoader(): Boolean {
        ArmadaManager.sHostContext?.let { ctx ->

            for (index in loaderIndex + 1 until items.size) {
                val adLoader = items[index]
                if (adLoader.getLoaderType().canWork()) {
                    val e = adLoader.notMetCondition
                    if (e != null) {
                        if (ArmadaManager.sDebugMode) {
                            AppLog.warn(
                                placement,
                                adLoader.getLogPrefix() + StringFog.decrypt("") + e
                            )
                        }
                    } else {
                        if (!this.fromUser || adLoader.enabled) {
                            //找到下一个可工作的
                            loaderIndex = index
                            adLoader.postCallback(this)
                            adLoader.startLoad(ctx, this.requestType, this.fromUser, this.extras)
                            return true
                        } else {
                            if (ArmadaManager.sDebugMode) {
                                AppLog.warn(
                                    placement,
                                    adLoader.getLogPrefix() + StringFog.decrypt("")
                                )
                            }
                        }
                    }
                }
            }
        }
        return false
    }

    override fun onFilled() {
        super.onFilled()
    }

    /**
     * The failure is passed upward only after every remaining loader has been tried or skipped.
     */
    override fun onNoFill() {
        //找到下一个可工作的
        val started = startNextLoader()
        if (!started) {
            super.onNoFill()
        }
    }
}
