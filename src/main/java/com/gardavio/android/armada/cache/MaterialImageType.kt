package com.gardavio.android.armada.cache

import android.content.Context

// 图片类型：决定解码的最大尺寸
enum class MaterialImageType {
    Bn {
        override fun getMaxWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

        override fun getMaxHeight(context: Context): Int = (getMaxWidth(context) / 1.91f).toInt()
    },
    Ic {
        override fun getMaxWidth(context: Context): Int = (context.resources.displayMetrics.density * 96).toInt()

        override fun getMaxHeight(context: Context): Int = getMaxWidth(context)
    };

    abstract fun getMaxWidth(context: Context): Int

    abstract fun getMaxHeight(context: Context): Int
}
