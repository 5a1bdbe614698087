/*
 * Lets a caller switch image preloading on for a loader that supports it.
 */
package com.gardavio.android.armada.loader

// 支持预加载图片的加载器
interface PreloadAwareLoader {
    fun setPreload(preload: Boolean)
}
