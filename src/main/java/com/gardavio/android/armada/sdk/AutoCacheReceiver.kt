/*
 * Receives cache-scheduling broadcasts and forwards each one, by action, to the CacheScheduler
 * singleton for the slot named in the intent. Nothing is done until the SDK is initialized, and a
 * missing slot extra defaults to 0, so that intent is ignored.
 */
package com.gardavio.android.armada.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.utility.AppLog

class AutoCacheReceiver : BroadcastReceiver() {

    companion object {
        @JvmField
        val ACTION_RELEASE = StringFog.decrypt("")
        @JvmField
        val ACTION_PRELOAD = StringFog.decrypt("")
        @JvmField
        val ACTION_EXPIRE = StringFog.decrypt("")
        @JvmField
        val EXTRA_TIME = StringFog.decrypt("")
        @JvmField
        val EXTRA_SLOT = StringFog.decrypt("")
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) {
            return
        }
        val slotId = intent.getIntExtra(EXTRA_SLOT, 0)
        if (ArmadaManager.sDebugMode) {
            AppLog.info(StringFog.decrypt("") + intent + StringFog.decrypt("") + slotId)
        }

        // Preload and expire also pass the time extra, which defaults to 0 when absent; release
        // needs only the slot. Unknown actions fall through silently.
        if (ArmadaManager.sInitialized && slotId > 0) {
            when (intent.action) {
                ACTION_PRELOAD -> {
                    val time = intent.getLongExtra(EXTRA_TIME, 0)
                    CacheScheduler.getInstance().updateCacheTime(context, slotId, time)
                }
                ACTION_RELEASE -> {
                    CacheScheduler.getInstance().runAutoCache(context, slotId)
                }
                ACTION_EXPIRE -> {
                    val time = intent.getLongExtra(EXTRA_TIME, 0)
                    CacheScheduler.getInstance().adjustCacheWindow(context, slotId, time)
                }
            }
        }
    }

}
