/*
 * Records trigger page views. The caller's map is copied, tagged with the ad space and position,
 * and recorded through RDPAssist. It is then passed to each registered observer, such as
 * FirebaseRDP.
 */
package com.android.fluyt.sdk

import com.android.fluyt.api.IRDataCollector
import com.r_dp.RDPConst
import java.util.concurrent.CopyOnWriteArrayList

class RDataCollector(private val assist: RDPAssist) : IRDataCollector {

    interface RDataObserver {
        fun onRData(event: String, extras: Map<String, Any>)
    }

    /**
     * Copy-on-write, so an observer can register while another thread loops over the list in
     * recordTriggerPV.
     */
    private val mObservers = CopyOnWriteArrayList<RDataObserver>()

    fun registerRDataObservable(observer: RDataObserver) {
        mObservers.add(observer)
    }

    override fun recordTriggerPV(id: Int, map: Map<String, Any>, position: Int) {
        // Copying leaves the caller's map unchanged; the ad space and position overwrite any
        // values the caller put under those keys.
        val extras = HashMap(map)
        extras[RDPConst.R_DP_ADSPACE] = id
        extras[RDPConst.R_DP_POSITION] = position
        assist.record(RDPConst.TRIGGER_PV, extras)
        for (observer in mObservers) {
            // Every observer receives the same map that was recorded.
            observer.onRData(RDPConst.TRIGGER_PV, extras)
        }
    }
}
