// Stand-in for the maker's tracker library (com.biggroup.tracker.tracer): traces ad events and writes them to the Android log.
package com.biggroup.tracker.tracer

import android.util.Log

object AutoTrack {
    @JvmStatic
    fun onADEvent(event: String, adId: String, adType: String?, source: String) {
        Tracer.getInstance().trace(adId)
        Log.d("AutoTrack", "$event $adId $adType $source")
    }
}
