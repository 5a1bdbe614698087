package com.gardavio.android.armada.sdk

import android.content.Context
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.loader.AdLoader
import com.gardavio.android.armada.utility.AppLog

class SequentialMaterialLoader(
    slot: AdSlot,
    isCache: Boolean,
    cacheCount: Int,
    holder: AdSourceBase,
    items: List<AdLoader>,
    timeout: Int
) :
    AdLoadGroup(slot, false, isCache, cacheCount, holder, items, timeout, false) {

    private var fromUser = false
    private var requestType: MaterialRequestType = MaterialRequestType.RT
    private var extras: Map<String, Any>? = null

    private var currentIndex2 = -1

    override fun startLoad(
        context: Context,
        fromUser: Boolean,
        rt: MaterialRequestType,
        extras: Map<String, Any>?
    ) {
        if (loading) {
            return
        }

        loading = true
        started = true
        this.fromUser = fromUser
        this.requestType = rt
        this.extras = extras
        currentIndex2 = -1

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
                    if (!this.fromUser || adLoader.enabled) {
                        //找到第一个可工作的
                        currentIndex2 = index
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
        if (currentIndex2 < 0) {
            loading = false
            callback.loadNextOrCheck(this, false)
        }
    }

    private fun recordStats(): Boolean {
        ArmadaManager.sHostContext?.let { ctx ->

            for (index in currentIndex2 + 1 until items.size) {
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
                            currentIndex2 = index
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

    override fun onNoFill() {
        //找到下一个可工作的
        val record = recordStats()
        if (!record) {
            super.onNoFill()
        }
    }
}
