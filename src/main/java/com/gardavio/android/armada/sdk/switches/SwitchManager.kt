/*
 * Entry points for switch config: a delayed fetch at startup, and a low-memory check based on the
 * system's ActivityManager.MemoryInfo.
 */
package com.gardavio.android.armada.sdk.switches

import android.app.ActivityManager
import android.content.Context
import com.gardavio.android.armada.sdk.ArmadaManager

object SwitchManager {

    // 启动时按策略（延迟）同步开关配置
    fun checkSwitchConfig() {
        SwitchConfigManager.fetchSwitchConfigDelayed()
    }

    // 系统内存不足时禁止素材功能
    fun isForbidden(): Boolean {
        // With no host context or no activity service, the check returns false, meaning not
        // forbidden.
        val manager = ArmadaManager.sHostContext?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return false
        val info = ActivityManager.MemoryInfo()
        manager.getMemoryInfo(info)
        return info.lowMemory
    }
}
