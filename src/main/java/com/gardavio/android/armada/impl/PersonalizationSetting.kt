/*
 * Records, per platform, whether personalized ads are allowed; a later set for the same platform
 * overwrites the earlier one.
 */
package com.gardavio.android.armada.impl

object PersonalizationSetting {
    private val allowed = HashMap<Platform, Boolean>()

    operator fun set(platform: Platform, allow: Boolean) {
        allowed[platform] = allow
    }
}
