// Stand-in for the maker's counter data-point library: keeps the context and the assist its counter points go to.
package com.gardavio.android.counter_dp

import android.content.Context

interface ICounterDPAssist {
    fun record(event: String, extras: Map<String, Any?>)
}

object CounterDPRecorder {

    private var sContext: Context? = null

    private var sAssist: ICounterDPAssist? = null

    @JvmStatic
    fun init(context: Context?, assist: ICounterDPAssist) {
        sContext = context?.applicationContext
        sAssist = assist
    }
}
