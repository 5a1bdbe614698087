/*
 * Gives the server address and the device's region; the region is worked out from the time zone
 * and cached.
 */
package com.dorvitec.business.locating

import com.gardavio.android.armada.http.CMD
import java.util.TimeZone

/**
 * Where the business servers are. The address is the one server-address setting the whole app uses:
 * the system property [CMD.BASE_PROPERTY] (default [CMD.DEFAULT_BASE], this machine).
 */
object ServerLocator {
    @Volatile
    private var mRegion: Region? = null

    fun getServerAddress(): String = System.getProperty(CMD.BASE_PROPERTY, CMD.DEFAULT_BASE) ?: ""

    val CDNServerAddress: String
        get() = getServerAddress()

    /**
     * With refresh false, a cached region is reused. With true, it is always recomputed and
     * replaced.
     */
    fun getServerRegion(refresh: Boolean): Region {
        val region = mRegion
        if (!refresh && region != null) return region
        // rawOffset leaves daylight saving out, and integer division cuts toward zero. So +5:30
        // gives 5, which is AS, and -3:30 gives -3, which is US.
        return Region.ofUtcOffsetHours(TimeZone.getDefault().rawOffset / 3_600_000).also { mRegion = it }
    }

    fun recordServerRegion(refresh: Boolean) {
        getServerRegion(refresh)
    }
}
