package com.gardavio.android.armada.cache

interface ImageLoader {
    fun load(url: String, imageType: MaterialImageType)

    fun loadTarget(url: String, target: ImageTarget)

    fun remove(target: ImageTarget)
}
