/*
 * Keeps the latest battery level as a percentage. The receiver updates it from each battery
 * broadcast, and a read before any broadcast fetches the sticky one.
 */
package com.dorvitec.business.atc

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.dorvitec.business.wwkk

// 电量变化
class WKBaseBatteryReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        BatteryHolder.update(intent)
    }

    object BatteryHolder {
        /**
         * -1 until a valid level is seen; volatile so reads on other threads see the latest
         * update.
         */
        @Volatile
        private var mLevel = -1

        internal fun update(intent: Intent?) {
            val level = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
            // Skips intents with no level or a zero scale and keeps the last value; level 45 of
            // scale 50 gives 90.
            if (level >= 0 && scale > 0) {
                mLevel = level * 100 / scale
            }
        }

        // 百分比，未收到广播时读取粘性广播
        fun getBatteryLevel(): Int {
            if (mLevel < 0) {
                // Registering a null receiver only returns the sticky intent. If that is null too,
                // the level stays -1 and -1 is returned.
                update(wwkk.app().registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)))
            }
            return mLevel
        }
    }
}
