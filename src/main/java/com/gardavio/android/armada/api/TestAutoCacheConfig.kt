/*
 * Holds auto-cache settings: an on/off flag, a limit that defaults to -1, the allowed loader types
 * and optional intervals.
 */
package com.gardavio.android.armada.api

internal class TestAutoCacheConfig() {
    var autoCache: Boolean = false
    var limit: Int = -1
    @JvmField
    var supportAutoCacheTypes: HashSet<IMaterialLoaderType> = hashSetOf()
    fun getSupportAutoCacheTypes() = supportAutoCacheTypes
    var intervals: Array<String>? = null
}
