package com.gardavio.android.armada.cache

// 缓存文件索引：key -> 本地文件路径
interface CacheDirectory {
    fun getCachedPath(key: String): String?

    fun saveFile(key: String, path: String)

    fun deleteEntry(key: String)
}
