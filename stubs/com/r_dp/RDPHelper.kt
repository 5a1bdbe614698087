// Stand-in for the maker's R data-point library (com.r_dp): records ad data points of an ad space through the assist.
package com.r_dp

interface IRDPAssist {
    fun record(event: String, extras: MutableMap<String, Any>)
}

class RDPHelper private constructor() {

    private val mUniques = HashSet<String>()

    fun init(assist: IRDPAssist) {
        SRDPAssist = assist
    }

    fun recordAdFeaturePV(id: Int, map: MutableMap<String, Any>) = record(RDPConst.AD_FEATURE_PV, id, map)

    fun recordAdShouldShow(id: Int, map: MutableMap<String, Any>) = record(RDPConst.AD_SHOULD_SHOW, id, map)

    fun recordAdShouldShowUnique(id: Int, map: MutableMap<String, Any>) = recordUnique(RDPConst.AD_SHOULD_SHOW_UNIQUE, id, map)

    fun recordAdShown(id: Int, map: MutableMap<String, Any>) = record(RDPConst.AD_SHOWN, id, map)

    fun recordAdShownUnique(id: Int, map: MutableMap<String, Any>) = recordUnique(RDPConst.AD_SHOWN_UNIQUE, id, map)

    fun recordAdLoadFail(id: Int, map: MutableMap<String, Any>) = record(RDPConst.AD_LOAD_FAIL, id, map)

    fun recordAdClick(id: Int, map: MutableMap<String, Any>) = record(RDPConst.AD_CLICK, id, map)

    fun recordAdClose(id: Int, map: MutableMap<String, Any>) = record(RDPConst.AD_CLOSE, id, map)

    // once per ad space and process
    @Synchronized
    private fun recordUnique(event: String, id: Int, map: MutableMap<String, Any>) {
        if (mUniques.add("$event:$id")) {
            record(event, id, map)
        }
    }

    private fun record(event: String, id: Int, map: MutableMap<String, Any>) {
        map[RDPConst.R_DP_ADSPACE] = id
        SRDPAssist?.record(event, map)
    }

    companion object {
        @JvmField
        var SRDPAssist: IRDPAssist? = null

        private val sInstance = RDPHelper()

        @JvmStatic
        fun getInstance(): RDPHelper? = sInstance
    }
}
