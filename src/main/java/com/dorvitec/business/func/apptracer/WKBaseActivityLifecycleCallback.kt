/*
 * Watches activity lifecycles to detect when the app moves to the foreground or background, to
 * bracket page traces, and to push Crashlytics keys and data points. A count of
 * started-minus-stopped activities signals foreground entry when it reaches 1. Stopping the
 * activity last recorded as top signals a move to the background. An activity stopped for a
 * configuration change is flagged by its simple class name, so its next start and resume are not
 * treated as a new foreground entry or page visit. The next resume clears the flag.
 */
package com.dorvitec.business.func.apptracer

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import androidx.collection.SimpleArrayMap
import com.beauty.shooting.girl.StringFog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.space.common.performance.MonitorCompat
import com.dorvitec.business.base.WKBaseActivity
import com.dorvitec.business.wwkk
import java.lang.ref.WeakReference

class WKBaseActivityLifecycleCallback constructor(private val mAppStateChangedListener: AppStateChangedListener?) :
    Application.ActivityLifecycleCallbacks {
    /**
     * Keyed by simple class name, so two instances of one Activity class share one flag. A missing
     * key reads as false.
     */
    private val mConfigurationChange = SimpleArrayMap<String, Boolean?>()
    private var topActivity: String? = null
    private var lastTopActivity: String? = null
    /**
     * Incremented on every start and decremented on every stop, including restarts for
     * configuration changes.
     */
    private var startAndStopCount = 0

    override fun onActivityCreated(activity: Activity, bundle: Bundle?) {
        try {
            // The crash key is set to the activity name here and again on resume, and set to an
            // empty string on destroy.
            FirebaseCrashlytics.getInstance().setCustomKey(
                StringFog.decrypt(""),
                activity.javaClass.simpleName
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        MonitorCompat.get().onActivityCreated(activity)

    }

    override fun onActivityStarted(activity: Activity) {
        // Example: returning from the home screen takes the count from 0 to 1 and fires the
        // foreground callback. When A opens B, B starts before A stops, so the count goes to 2 and
        // then back to 1 without firing.
        startAndStopCount++
        if (!isConfigurationChanged(activity) && startAndStopCount == 1) {
            //从后台切换到前台
            wwkk.log(
                StringFog.decrypt(""),
                StringFog.decrypt("")
            )
            mAppStateChangedListener?.onAppEnterForeground(
                activity.javaClass.simpleName,
                WeakReference(activity)
            )
        }
    }

    override fun onActivityResumed(activity: Activity) {
        // onActivityPaused skips traceEnd while the activity is changing configuration, and this
        // branch skips traceStart, so a rotation does not split the page trace or change
        // topActivity.
        if (isConfigurationChanged(activity)) {
            mConfigurationChange.put(activity.javaClass.simpleName, false)
        } else {
            // The previous top name is kept for logJump and getLastTopActivity.
            lastTopActivity = topActivity
            topActivity = activity.javaClass.simpleName
            wwkk.tracer().refreshPageSessionId()
            wwkk.tracer().traceStart(activity.javaClass.simpleName, PageType.activity)
            logJump()
        }
        MonitorCompat.get().enterForeground()
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(
                StringFog.decrypt(""),
                activity.javaClass.simpleName
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Exceptions from the active-user and loyal-user recording are reported to Crashlytics and
        // as a data point, and do not escape onActivityResumed.
        try {
            recordActiveInfo(activity)
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            wwkk.dp().record(
                StringFog.decrypt(""),
                StringFog.decrypt("")
            )
            e.printStackTrace()
        }
    }

    /**
     * Runs on every resume, including the resume that follows a configuration change.
     */
    private fun recordActiveInfo(activity: Activity) {
        // 日活打开
        wwkk.dp().openActiveRecord()
        // 页面rdau统计
        wwkk.dp().openRdauActiveRecord(activity.javaClass.simpleName)
        // 计算老用户
        wwkk.appsflyer().loyalUserRecord()
    }

    override fun onActivityPaused(activity: Activity) {
        MonitorCompat.get().enterBackground()
        // Only WKBaseActivity subclasses supply extra page info; other activities pass null.
        if (!activity.isChangingConfigurations) {
            val extraParams = if (activity is WKBaseActivity) {
                activity.additionalPageInfo
            } else null
            wwkk.tracer()
                .traceEnd(activity.javaClass.simpleName, true, PageType.activity, extraParams)
        }
    }

    override fun onActivityStopped(activity: Activity) {
        startAndStopCount--
        if (activity.isChangingConfigurations) {
            mConfigurationChange.put(activity.javaClass.simpleName, true)
        } else {
            // Example: when A opens B, B's resume sets topActivity to B before A stops, so A's
            // stop is ignored. Setting topActivity to null also keeps a later stop with the same
            // name from firing the background callback a second time.
            if (topActivity != null && topActivity == activity.javaClass.simpleName) {
                //切换到后台
                wwkk.log(
                    StringFog.decrypt(""),
                    StringFog.decrypt("")
                )
                topActivity = null
                mAppStateChangedListener?.onAppEnterBackground(
                    activity.javaClass.simpleName,
                    WeakReference(activity)
                )
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, bundle: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(StringFog.decrypt(""), "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A send is attempted on every activity destroy. Exceptions are printed, not rethrown.
        try {
            //尝试发送打点
            wwkk.dp().send()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun isConfigurationChanged(activity: Activity): Boolean {
        return mConfigurationChange[activity.javaClass.simpleName] ?: false
    }

    fun getLastTopActivity(): String? {
        return lastTopActivity
    }

    fun getTopActivity(): String? {
        return topActivity
    }

    /**
     * Logs only in debug builds. Empty names are turned into null, so the message shows null for
     * both missing and empty names.
     */
    private fun logJump() {
        if (wwkk.isDebug) {
            val lastTop: String? = if (!lastTopActivity.isNullOrEmpty()) {
                lastTopActivity
            } else {
                null
            }
            val curTop: String? = if (!topActivity.isNullOrEmpty()) {
                topActivity
            } else {
                null
            }
            Log.i(
                StringFog.decrypt(""),
                StringFog.decrypt("") + lastTop + StringFog.decrypt("") + curTop
            )
        }
    }

}
