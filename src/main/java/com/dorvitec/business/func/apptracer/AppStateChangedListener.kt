/*
 * Hears the whole app move to foreground or background. The activity comes weakly, so a listener
 * that keeps it does not keep the activity alive.
 */
package com.dorvitec.business.func.apptracer

import android.app.Activity
import java.lang.ref.WeakReference

interface AppStateChangedListener {
    fun onAppEnterForeground(tag: String, activity: WeakReference<Activity?>)
    fun onAppEnterBackground(tag: String, activity: WeakReference<Activity?>)
}
