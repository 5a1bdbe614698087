// Stand-in for the maker's R data-point library (com.r_dp): names of its ad data points and their keys.
package com.r_dp

object RDPConst {
    const val R_DP_ADSPACE = "ad_space"
    const val R_DP_POSITION = "position"
    const val AD_FEATURE_PV = "ad_feature_pv"
    const val AD_SHOULD_SHOW = "ad_should_show"
    const val AD_SHOULD_SHOW_UNIQUE = "ad_should_show_unique"
    const val AD_SHOWN = "ad_shown"
    const val AD_SHOWN_UNIQUE = "ad_shown_unique"
    const val AD_LOAD_FAIL = "ad_load_fail"
    const val AD_CLICK = "ad_click"
    const val AD_CLOSE = "ad_close"
    const val TRIGGER_PV = "trigger_pv"
}
