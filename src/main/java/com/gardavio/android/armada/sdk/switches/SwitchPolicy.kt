/*
 * Decides from stored settings whether a switch config request may be sent now.
 */
package com.gardavio.android.armada.sdk.switches

import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.config.RequestLimiter
import com.gardavio.android.armada.utility.Clock

/**
 * 开关配置是否该请求：网络可用、距上次成功更新超过 3 小时，失败后按次数退避
 */
class SwitchPolicy {

    fun isEnabled(): Boolean {
        val settings = ArmadaManager.sSettings ?: return false
        if (!RequestLimiter(settings).isAllowed()) return false
        val now = Clock.now()
        if (now - settings.lastSwitchConfigUpdateTime < UPDATE_INTERVAL_MILLIS) return false
        val times = settings.switchConfigRequestTimes
        // The backoff repeats every 7 requests: 0 means no wait, multiples of 7 get the long
        // delay, remainders 4 and 6 the medium delay, and the rest the short one; for example, 11
        // leaves remainder 4 and gets the medium delay.
        val wait = when {
            times == 0 -> 0L
            times % 7 == 0 -> RequestLimiter.LONG_DELAY_MILLIS
            times % 7 == 4 || times % 7 == 6 -> RequestLimiter.MEDIUM_DELAY_MILLIS
            else -> RequestLimiter.SHORT_DELAY_MILLIS
        }
        return now - settings.switchConfigLastRequestTime >= wait
    }

    companion object {
        const val UPDATE_INTERVAL_MILLIS = 3 * 60 * 60 * 1000L
    }
}
