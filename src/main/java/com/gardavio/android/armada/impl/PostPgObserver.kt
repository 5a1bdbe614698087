/*
 * One observer lasts as long as the watched activity: it registers for application-wide lifecycle
 * callbacks when constructed and unregisters when that activity is destroyed.
 */
package com.gardavio.android.armada.impl

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Watches the pages started after [activity] (e.g. a popup material's page): back is allowed only
 * while none of them is alive. Stops watching when [activity] is destroyed.
 */
class PostPgObserver(private val activity: Activity) : Application.ActivityLifecycleCallbacks {
    /**
     * Hash codes of other activities created since registration; each code is removed when its
     * activity is destroyed.
     */
    private val mPostPages = HashSet<Int>()

    val isBackable: Boolean
        get() = mPostPages.isEmpty()

    init {
        activity.application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {
        // Any activity created anywhere in the app while the observer is registered is counted,
        // not only the pages the watched activity started.
        if (a !== activity) mPostPages.add(a.hashCode())
    }

    override fun onActivityDestroyed(a: Activity) {
        if (a === activity) {
            a.application.unregisterActivityLifecycleCallbacks(this)
            // Clearing the set makes isBackable true again once the watched page is gone.
            mPostPages.clear()
        } else {
            mPostPages.remove(a.hashCode())
        }
    }

    override fun onActivityStarted(a: Activity) {}
    override fun onActivityResumed(a: Activity) {}
    override fun onActivityPaused(a: Activity) {}
    override fun onActivityStopped(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
}
