package com.gardavio.android.armada.api

internal class TestAutoCacheConfig() {
    var autoCache: Boolean = false
    var limit: Int = -1
    var supportAutoCacheTypes: HashSet<IMaterialLoaderType> = hashSetOf()
    var intervals: Array<String>? = null
}
