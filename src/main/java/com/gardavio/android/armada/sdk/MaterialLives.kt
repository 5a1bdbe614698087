/*
 * Gson-mapped holder for a list of lifecycle records of cached materials; each record pairs a
 * space type and placement with request and fill times and a search id.
 */
package com.gardavio.android.armada.sdk

import com.google.gson.annotations.SerializedName

/**
 * <p> 物料缓存中广告的生命周期数据
 */
class MaterialLives {
    /**
     * 广告生命周期数据列表
     */

    @SerializedName(value = "material_lives")
    private var materialLives: MutableList<MaterialLife> = ArrayList()

    /**
     * Returns the held list itself, so changes made by callers show up in this object.
     */
    fun getMaterialLives() = materialLives

    /**
     * 单个广告的生命周期以及请求信息类
     */
    class MaterialLife {
        /**
         * 广告缓存空间类型
         */
        @SerializedName(value = "space")
        var space: Int = 0

        /**
         * 广告位placement
         */

        @SerializedName(value = "placement")
        var placement: String? = null

        /**
         * 该广告请求时间
         */

        @SerializedName(value = "request_time")
        var requestTime: Long = 0


        /**
         * 该广告缓存填充的时间
         */

        @SerializedName(value = "fill_time")
        var fillTime: Long = 0

        /**
         *
         * 广告填充对应的searchId
         */

        @SerializedName(value = "search_id")
        var searchId: String? = null
    }
}
