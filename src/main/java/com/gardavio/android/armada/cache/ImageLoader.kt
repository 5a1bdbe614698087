package com.gardavio.android.armada.cache

interface ImageLoader {
    fun load(url: String, request: MtrImT)

    fun loadTarget(url: String, target: ImageTarget)

    fun remove(target: ImageTarget)
}
