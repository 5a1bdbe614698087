/*
 * Records an event, carrying a broadcast's reason extra, but only while an activity deriving from
 * WKBaseLaunchActivity is between resume and stop. init creates a LifecycleCallback that tracks
 * that window in isLauncherResume, then registers a HomeReceiver that reads the flag through the
 * shared callback field. Nothing is recorded before init runs or while the flag is false. The
 * single instance is reached through INSTANCE.
 */
package com.dorvitec.business.utils

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle

import com.beauty.shooting.girl.StringFog
import com.dorvitec.business.base.WKBaseLaunchActivity
import com.dorvitec.business.wwkk

class WKBLauncherQuitSave private constructor() {
    private var callback: LifecycleCallback? = null

    fun init(application: Application) {
        this.callback = LifecycleCallback()
        // The callback is kept in a field because the inner HomeReceiver reads its flag on every
        // broadcast.
        application.registerActivityLifecycleCallbacks(callback!!)
        application.registerReceiver(HomeReceiver(), IntentFilter(StringFog.decrypt("")))
    }

    inner class HomeReceiver : BroadcastReceiver() {
        val SYSTEM_DIALOG_REASON_KEY = StringFog.decrypt("")

        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // 仅在启动页处于前台时处理广播
            if (callback != null && callback!!.isLauncherResume) {
                if (StringFog.decrypt("") == action) {
                    val reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY)
                    val map: MutableMap<String, Any> = HashMap()
                    // A missing reason extra is stored as an empty string, so the recorded map
                    // never holds a null value.
                    map[SYSTEM_DIALOG_REASON_KEY] = reason ?: ""
                    wwkk.dp().record(StringFog.decrypt(""), map)
                }
            }
        }
    }

    inner class LifecycleCallback : Application.ActivityLifecycleCallbacks {
        var isLauncherResume: Boolean = false

        override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityResumed(activity: Activity) {
            // isAssignableFrom matches the base launch class and any subclass of it.
            if (WKBaseLaunchActivity::class.java.isAssignableFrom(activity.javaClass)) {
                this.isLauncherResume = true
            }
        }

        override fun onActivityPaused(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
            // The flag is cleared on stop rather than pause, so it stays true while the launch
            // activity is paused but not yet stopped.
            if (WKBaseLaunchActivity::class.java.isAssignableFrom(activity.javaClass)) {
                this.isLauncherResume = false
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }
    }

    companion object {
        @Volatile
        private var sInstance: WKBLauncherQuitSave? = null

        val TAG: String = WKBLauncherQuitSave::class.java.simpleName

        /**
         * The initializer runs once when the companion is initialized, so every read of INSTANCE
         * returns that same object.
         */
        val INSTANCE: WKBLauncherQuitSave = sInstance ?: synchronized(this) {
            sInstance ?: WKBLauncherQuitSave()
        }
    }
}
