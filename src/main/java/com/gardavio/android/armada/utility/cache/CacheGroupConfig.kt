/*
 * Process-wide holder for locally supplied cache group settings: groups per slot, name-to-key
 * mappings, enabled slots, per-slot test configs and two global flags. The collections are filled
 * from outside and read through the accessors, which give null or false for slots and names never
 * added.
 */
package com.gardavio.android.armada.utility.cache

import com.gardavio.android.armada.api.TestAutoCacheConfig

/**
 * 本地（测试）下发的缓存分组配置，素材管理器开启远程覆盖时取代服务端配置
 */
internal object CacheGroupConfig {

    class Group(
        val names: Array<String>?,
        val isPriority: Boolean,
        val ecpms: DoubleArray?,
        val interval: Boolean,
        val limit: Int,
        val groupType: Boolean,
    )

    var enabled = false
    var autoCacheTestEnabled = false
    val groups = HashMap<Int, List<Group>>()
    val keys = HashMap<String, String>()
    val enabledSlots = HashSet<Int>()
    val configs = HashMap<Int, TestAutoCacheConfig>()

    fun forSlot(slotId: Int): List<Group>? = groups[slotId]

    fun keyOf(name: String): String? = keys[name]

    fun isEnabled(): Boolean = enabled

    fun isEnabledFor(slotId: Int): Boolean = enabledSlots.contains(slotId)

    fun configMap(): Map<Int, TestAutoCacheConfig> = configs

    fun isAutoCacheTestEnabled(): Boolean = autoCacheTestEnabled
}
