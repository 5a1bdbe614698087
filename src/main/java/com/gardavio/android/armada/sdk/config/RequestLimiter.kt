/*
 * Decides whether a function config request may be sent for an id. It first checks an override
 * flag or a network test, then how long ago the last request was made. The required wait grows
 * with the stored request count over a repeating cycle of seven: most positions need five minutes,
 * positions 4 and 6 need twenty, and every seventh request needs an hour. Counts and times are
 * only read from settings here, never written.
 */
package com.gardavio.android.armada.sdk.config

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.sdk.AdSlot
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.Clock
import com.gardavio.android.armada.utility.DeviceInfoUtils

class RequestLimiter(private val settings: IMaterialSettings) {

    companion object {
        const val SHORT_DELAY_MILLIS = 5 * 60 * 1000L //5分钟
        const val MEDIUM_DELAY_MILLIS = 20 * 60 * 1000L //20分钟
        const val LONG_DELAY_MILLIS = 1 * 60 * 60 * 1000L //1小时
        var useOverride: Boolean = false
        var overrideValue: Boolean = false
        private var maxRequestCycle: Int = 7
    }

    fun isAllowed(): Boolean {
        // When useOverride is set, overrideValue decides alone and the network check is skipped.
        return if (useOverride) overrideValue else DeviceInfoUtils.isWifiOrNot2G(ArmadaManager.sHostContext)
    }

    fun shouldRequest(id: Int): Boolean {
        if (!isAllowed()) {
            return false
        }
        val currentTime = Clock.now()
        val lastRequestTime = settings.getFunctionConfigLastRequestTime(id)
        val requestCount = settings.getFunctionConfigRequestTimes(id)

        // A stored count of zero bypasses the time checks, so the first request is allowed as soon
        // as the network gate passes.
        if (requestCount == 0) {
            return true
        }

        // the required wait depends on the position within the request cycle
        val remainder = requestCount % maxRequestCycle

        // For example, count 7 gives remainder 0 and needs an hour since the last request, count
        // 11 gives 4 and needs twenty minutes, and count 9 gives 2 and needs five.
        when (remainder) {
            0 -> {
                if (currentTime - lastRequestTime < LONG_DELAY_MILLIS) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.info(AdSlot(id), StringFog.decrypt(""))
                    }
                    return false
                }
                return true
            }

            1, 2, 3, 5 -> {
                if (currentTime - lastRequestTime < SHORT_DELAY_MILLIS) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.info(AdSlot(id), StringFog.decrypt(""))
                    }
                    return false
                }
                return true
            }

            4, 6 -> {
                if (currentTime - lastRequestTime < MEDIUM_DELAY_MILLIS) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.info(AdSlot(id), StringFog.decrypt(""))
                    }
                    return false
                }
                return true
            }
            else -> {
                return false
            }
        }
    }

}
