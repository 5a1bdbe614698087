/*
 * Reads the device's battery state from the current sticky broadcast that matches a fixed intent
 * filter, and caches it in one shared BatteryInfo object for two minutes. Callers go through the
 * lazily created singleton and call getBatteryInfo. That call goes through refreshIfStale, and,
 * when the cache has expired, through refresh and applyIntent, which overwrite the object's fields
 * in place. BatteryInfo can be printed or turned into JSON with the companion's Gson instance.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.AppLog
import com.google.gson.Gson

import java.io.Serializable

internal class BatteryInfoManager private constructor() {

    companion object {
        fun getInstance(): BatteryInfoManager {
            return instanceLazy.value
        }

        private const val unknownValue = -1

        /**
         * The value is 2 * 60 * 1000 = 120,000 ms.
         */
        private const val cacheIntervalMs = 2 * 60 * 1000L

        /**
         * SYNCHRONIZED mode makes concurrent first calls to getInstance share a single constructed
         * manager.
         */
        private val instanceLazy: Lazy<BatteryInfoManager> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) { BatteryInfoManager() }

        private val gson = Gson()
    }

    /**
     * Returns the same BatteryInfo instance every time, so a reference kept by a caller changes
     * when a later refresh overwrites it. All its fields stay null until a refresh succeeds.
     */
    fun getBatteryInfo(context: Context): BatteryInfo {
        refreshIfStale(context)
        return info
    }

    /**
     * Starting at zero makes the first getBatteryInfo call always refresh.
     */
    private var lastUpdateTime: Long = 0

    private val filter: IntentFilter = IntentFilter(StringFog.decrypt(""))

    private fun refreshIfStale(context: Context) {
        // For example, a call 90,000 ms after the last successful refresh returns the cached
        // values, while one 130,000 ms after it reads a fresh intent.
        if (System.currentTimeMillis() - lastUpdateTime < cacheIntervalMs) {
            return
        }

        refresh(context)
    }

    private fun refresh(context: Context) {
        // With a null receiver, registerReceiver registers nothing and returns the current sticky
        // intent for the filter. A null result leaves both info and the timestamp unchanged, so
        // the next call tries again.
        context.registerReceiver(null, filter)
            ?.also {
                applyIntent(it)
                lastUpdateTime = System.currentTimeMillis()
            }
    }

    private fun applyIntent(intent: Intent) {
        // Missing integer extras become unknownValue (-1), a missing present flag becomes true,
        // and a missing technology string becomes null.
        info.status = intent.getIntExtra(StringFog.decrypt(""), unknownValue)
        info.health = intent.getIntExtra(StringFog.decrypt(""), unknownValue)
        info.present = intent.getBooleanExtra(StringFog.decrypt(""), true)
        info.level = intent.getIntExtra(StringFog.decrypt(""), unknownValue)
        info.scale = intent.getIntExtra(StringFog.decrypt(""), unknownValue)
        info.plugged = intent.getIntExtra(StringFog.decrypt(""), unknownValue)
        info.voltage = intent.getIntExtra(StringFog.decrypt(""), unknownValue)
        info.temperature = intent.getIntExtra(StringFog.decrypt(""), unknownValue)
        info.technology = intent.getStringExtra(StringFog.decrypt(""))
        if (ArmadaManager.sDebugMode) {
            AppLog.info(info.toString())
        }
    }

    private val info: BatteryInfo = BatteryInfo()

    inner class BatteryInfo : Serializable {
        internal var status: Int? = null
        internal var health: Int? = null
        internal var present: Boolean? = null
        internal var level: Int? = null
        internal var scale: Int? = null
        internal var plugged: Int? = null
        internal var voltage: Int? = null
        internal var temperature: Int? = null
        internal var technology: String? = null

        override fun toString(): String = StringFog.decrypt("") + status + StringFog.decrypt("") +
                health + StringFog.decrypt("") + present + StringFog.decrypt("") +
                level + StringFog.decrypt("") + scale + StringFog.decrypt("") +
                plugged + StringFog.decrypt("") + voltage +
                StringFog.decrypt("") + temperature +
                StringFog.decrypt("") + technology + StringFog.decrypt("") +
                StringFog.decrypt("")

        // Serializes this object with the single Gson instance shared through the companion.
        fun toJsonString(): String {
            return gson.toJson(this)
        }
    }
}
