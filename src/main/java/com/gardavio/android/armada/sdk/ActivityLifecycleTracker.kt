/*
 * Watches every activity lifecycle event in the app and uses it to decide whether a given ad type
 * may show now. Each material type maps to a page tracker that holds a set of name prefixes. The
 * callbacks pass activity.toString() to every tracker. A tracker counts resumed activities whose
 * name starts with one of its prefixes, and it remembers which other activity was in front just
 * before one of them came up. isAllowed asks the tracker for one type, hasActiveTracker asks
 * whether any prefixed activity is resumed now, and the two AdMob types share one tracker and so
 * get the same answer.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.utility.AppLog

/**
 *
 * @Description 用于监测需要特殊判断的Activity。
 */
class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {

    private val trackers: HashMap<Int, ActivityPageTracker>

    /**
     * Per-type state: resumedName, activeName and pendingName only ever hold activity.toString()
     * values, and they are compared as exact strings everywhere except in canShow.
     */
    private class ActivityPageTracker(private val tag: String, private val prefixes: Set<String>) {

        //当前Activity，应用向前台
        private var resumedName: String? = null
        //当前弹窗广告展示的源
        private var activeName: String? = null
        //正在等待展示弹窗广告的源
        private var pendingName: String? = null
        //匹配到的弹窗广告源数量
        private var matchCount = 0

        private fun matchesPrefix(name: String): Boolean {
            for (prefix in prefixes) {
                if (name.startsWith(prefix)) return true
            }
            return false
        }

        fun onStarted(name: String) {}

        // pendingName follows the last non-prefixed activity to resume, and when a prefixed one
        // resumes, that name becomes activeName. Example: host A resumes, so pendingName = A; then
        // prefixed X resumes, giving matchCount 1 and activeName = A.
        fun onResumed(name: String) {
            resumedName = name
            if (matchesPrefix(name)) {
                matchCount++
                val pending = pendingName
                if (pending != null) {
                    activeName = pending
                    if (ArmadaManager.sDebugMode) {
                        AppLog.info(tag + StringFog.decrypt("") + activeName)
                    }
                } else {
                    activeName = null
                    if (ArmadaManager.sDebugMode) {
                        AppLog.info(tag + StringFog.decrypt(""))
                    }
                }
            } else {
                pendingName = name
            }
        }

        fun onPaused(name: String) {
            if (name == resumedName) resumedName = null
            if (matchesPrefix(name)) {
                matchCount--
                if (ArmadaManager.sDebugMode) {
                    AppLog.info(tag + StringFog.decrypt(""))
                }
            }
        }

        fun onStopped(name: String) {
            // activeName is released only when the page it names stops and no prefixed activity is
            // still resumed.
            if (activeName != null && activeName.equals(name) && matchCount <= 0) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.info(activeName + StringFog.decrypt("") + tag + StringFog.decrypt(""))
                }
                activeName = null
            }
        }

        fun canShow(): Boolean {
            // Blocks while a prefixed activity is resumed, and also while the page that was in
            // front when it opened is back in front. Continuing the example: X pauses (count 0)
            // and A resumes, so activeName A equals resumedName A and this returns false until A
            // stops.
            return matchCount <= 0 && (activeName == null || !activeName!!.equals(resumedName, ignoreCase = true))
        }

        fun hasMatch(): Boolean = matchCount > 0
    }

    init {
        trackers = HashMap()
        val admobTracker = ActivityPageTracker(
            StringFog.decrypt(""), HashSet<String>().also { it.add(StringFog.decrypt("")) })
        trackers[MaterialType.TYPE_ADMOB_POPUP] = admobTracker
        trackers[MaterialType.TYPE_ADMOB_REWARDED] = admobTracker
        trackers[MaterialType.TYPE_FACEBOOK_POPUP] = ActivityPageTracker(
            StringFog.decrypt(""), HashSet<String>().also { it.add(StringFog.decrypt("")) })
        trackers[MaterialType.TYPE_CMS_INTERSTITIAL] = ActivityPageTracker(
            StringFog.decrypt(""), HashSet<String>().also {
                it.add(StringFog.decrypt(""))
                it.add(StringFog.decrypt(""))
                it.add(StringFog.decrypt(""))
            })
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        for (tracker in trackers.values) {
            tracker.onStarted(activity.toString())
        }
    }

    override fun onActivityResumed(activity: Activity) {
        for (tracker in trackers.values) {
            tracker.onResumed(activity.toString())
        }
    }

    override fun onActivityPaused(activity: Activity) {
        for (tracker in trackers.values) {
            tracker.onPaused(activity.toString())
        }
    }

    override fun onActivityStopped(activity: Activity) {
        for (tracker in trackers.values) {
            tracker.onStopped(activity.toString())
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    fun isAllowed(materialType: Int): Boolean {
        // Material types with no tracker are never blocked.
        return trackers[materialType]?.canShow() ?: true
    }

    /**
     * True as soon as one tracker counts a resumed prefixed activity, false when the counts are
     * all zero or below.
     */
    fun hasActiveTracker(): Boolean {
        for (tracker in trackers.values) {
            if (tracker.hasMatch()) return true
        }
        return false
    }
}
