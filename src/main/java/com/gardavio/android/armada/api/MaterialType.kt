package com.gardavio.android.armada.api

object MaterialType {
    const val TYPE_ADMOB_EMBEDDED = 1
    const val TYPE_ADMOB_POPUP = 2
    const val TYPE_ADMOB_REWARDED = 3
    const val TYPE_APPLOVIN_INCENTIVE = 4
    const val TYPE_APPLOVIN_POPUP = 5
    const val TYPE_CMS_BANNER = 6
    const val TYPE_CMS_INTERSTITIAL = 7
    const val TYPE_CMS_NATIVE = 8
    const val TYPE_CMS_NOTIFICATION = 9
    const val TYPE_CMS_VIDEO = 10
    const val TYPE_FACEBOOK_EMBEDDED = 11
    const val TYPE_FACEBOOK_POPUP = 12
    const val TYPE_FLURRY_EMBEDDED = 13
    const val TYPE_MOPUB_EMBEDDED = 14
    const val TYPE_VUNGLE_INCENTIVE = 15
    const val TYPE_VUNGLE_INTERSTITIAL = 16
    const val TYPE_UNITY_POPUP = 17
    const val TYPE_UNITY_BANNER = 18
}
