/*
 * Process-wide wrapper over FirebaseAnalytics that turns a parameter map into a Bundle and logs it
 * as one event. The single instance is created lazily with double-checked locking and keeps only
 * the application context.
 */
package com.dorvitec.business.func.firebase

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

// Firebase 打点
class FBUsageCollector private constructor(context: Context) {

    private val mAnalytics = FirebaseAnalytics.getInstance(context)

    fun record(action: String, map: Map<String, Any>) {
        val bundle = Bundle()
        for ((key, value) in map) {
            // Int, Long and Double keep their numeric type. Anything else, for example Boolean
            // true or Float 1.5f, is sent as its toString text.
            when (value) {
                is Int -> bundle.putInt(key, value)
                is Long -> bundle.putLong(key, value)
                is Double -> bundle.putDouble(key, value)
                else -> bundle.putString(key, value.toString())
            }
        }
        mAnalytics.logEvent(action, bundle)
    }

    companion object {
        @Volatile
        private var sIns: FBUsageCollector? = null

        fun getInstance(context: Context): FBUsageCollector {
            return sIns ?: synchronized(this) {
                // Only the first call's context is used, and only as applicationContext, so the
                // singleton never holds an Activity.
                sIns ?: FBUsageCollector(context.applicationContext).also { sIns = it }
            }
        }
    }
}
