/*
 * Answers for each slot whether images should preload, by checking membership in a shared set.
 */
package com.gardavio.android.armada.utility

/**
 * 素材管理器覆盖预加载设置时，按广告位决定是否预加载图片
 */
object PreloadPolicy {
    val preloadSlots = HashSet<Int>()

    fun shouldPreload(slotId: Int): Boolean = preloadSlots.contains(slotId)
}
