/*
 * Tracks whether the whole app is in the foreground by counting started activities. Each start
 * increments the count and each stop decrements it. When the count reaches zero, the app is marked
 * as in the background and the listener is told. The next start then reports a return to the
 * foreground. The listener also hears every activity start, before the count changes.
 */
package com.dorvitec.business.func.material.resume

import android.app.Activity
import android.app.Application
import android.os.Bundle

class ResumeActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    private var activityCount = 0 // 追踪当前总共存在多少 Aty 实例
    private var isRunInBackground = false // 是否已处于后台
    /**
     * When this is null, the callbacks are skipped, but the counting still runs.
     */
    var onStatusChangeListener: OnStatusChangeListener? = null

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityStarted(activity: Activity) {
        onStatusChangeListener?.onActivityStarted(activity)

        activityCount++
        if (isRunInBackground) {
            isRunInBackground = false
            // from background to foreground
            onStatusChangeListener?.onApplicationForeground(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        activityCount--
        if (activityCount == 0) {
            // This start/stop counting is the only signal used; the paused and resumed callbacks
            // are ignored.
            isRunInBackground = true
            onStatusChangeListener?.onApplicationBackground(activity)
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    /**
     * 监听接口
     */
    interface OnStatusChangeListener {
        fun onApplicationForeground(activity: Activity)
        fun onApplicationBackground(activity: Activity)
        fun onActivityStarted(activity: Activity)
    }
}
