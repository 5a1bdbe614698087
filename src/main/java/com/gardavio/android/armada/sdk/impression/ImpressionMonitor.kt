/*
 * Follows the app's activity lifecycle as a process-wide singleton and turns each start, resume,
 * pause, stop and destroy into a new Snapshot that becomes the current result and is pushed to
 * every Observer. The callbacks share state: started counts activities started but not yet
 * stopped, resumedHash holds the foreground activity's hash or 0, and closing records whether the
 * last paused activity was finishing. Nothing is tracked until register runs, and later register
 * calls are ignored. Each resume also records the foreground class name, the started count and the
 * time for the search getters.
 */
package com.gardavio.android.armada.sdk.impression

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.Clock
import java.util.Observable

/**
 * 跟踪前台 Activity，每次变化通知观察者一个 [Snapshot]
 */
class ImpressionMonitor private constructor() : Observable(), Application.ActivityLifecycleCallbacks {

    class Snapshot(
        private val visibility: Int = 0,
        private val clickStatus: Int = 0,
        private val closeStatus: Int = 0,
        private val activeCreativeId: Int = 0,
        private val inactiveCreativeId: Int = 0,
        // 刚停止的 Activity
        val ownerHash: Int = 0,
        // 刚销毁的 Activity
        val hash: Int = 0,
    ) {
        fun visibility() = visibility

        fun clickStatus() = clickStatus

        fun closeStatus() = closeStatus

        fun activeCreativeId() = activeCreativeId

        fun inactiveCreativeId() = inactiveCreativeId

        override fun toString(): String =
            "$visibility/$clickStatus/$closeStatus/$activeCreativeId/$inactiveCreativeId/$ownerHash/$hash"
    }

    object Code {
        fun visible() = 1
        fun hidden() = 2
        fun clickOn() = 1
        fun clickOff() = 2
        fun closeOn() = 1
        fun closeOff() = 2
    }

    private var registered = false
    private var started = 0
    private var resumedHash = 0
    private var pausedHash = 0
    private var closing = false
    private var current = Snapshot()
    private var searchScope: String? = null
    private var searchQuery = 0
    private var searchState = 0L

    @Synchronized
    fun register(application: Application) {
        if (registered) return
        registered = true
        application.registerActivityLifecycleCallbacks(this)
    }

    fun getCurrentResult(): Snapshot = current

    fun getSearchScope(): String? = searchScope

    fun getSearchQuery(): Int = searchQuery

    fun getSearchState(): Long = searchState

    /**
     * Derives the codes from the shared state; for example, one activity started, resumed, then
     * paused while finishing leaves started 1, resumedHash 0 and closing true, which gives
     * visibility 1, click 2 and close 1.
     */
    private fun publish(ownerHash: Int = 0, hash: Int = 0) {
        current = Snapshot(
            if (started > 0) Code.visible() else Code.hidden(),
            if (resumedHash != 0) Code.clickOn() else Code.clickOff(),
            if (closing) Code.closeOn() else Code.closeOff(),
            resumedHash, pausedHash, ownerHash, hash
        )
        // setChanged must come first, otherwise java.util.Observable does not notify observers.
        setChanged()
        notifyObservers(current)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        started++
        publish()
    }

    override fun onActivityResumed(activity: Activity) {
        resumedHash = activity.hashCode()
        closing = false
        searchScope = activity.javaClass.name
        searchQuery = started
        searchState = Clock.now()
        publish()
    }

    override fun onActivityPaused(activity: Activity) {
        pausedHash = activity.hashCode()
        // The foreground hash is cleared only when the paused activity is the one recorded as
        // resumed, so a late pause of another activity does not mark the current one as gone.
        if (resumedHash == pausedHash) resumedHash = 0
        closing = activity.isFinishing
        publish()
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps the count from going below zero when a stop arrives without a matching
        // start, such as for an activity started before registration.
        if (started > 0) started--
        publish(ownerHash = activity.hashCode())
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityDestroyed(activity: Activity) {
        closing = false
        publish(hash = activity.hashCode())
    }

    companion object {
        private const val TAG = "ImpressionMonitor"

        private val lazyInstance: ImpressionMonitor by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ImpressionMonitor() }

        fun getInstance(): ImpressionMonitor = lazyInstance

        fun isDebugEnabled(): Boolean = ArmadaManager.sDebugMode

        fun getTag(): String = TAG
    }
}
