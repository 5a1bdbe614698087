// Stand-in for the maker's counter data-point library: init takes the context and the assist and keeps neither; no counter points are recorded.
package com.gardavio.android.counter_dp

import android.content.Context

interface ICounterDPAssist {
    fun record(event: String, extras: Map<String, Any?>)
}

object CounterDPRecorder {

    @JvmStatic
    fun init(context: Context?, assist: ICounterDPAssist) {
    }
}
