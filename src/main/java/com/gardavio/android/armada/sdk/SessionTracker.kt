/*
 * Follows the activity lifecycle of the whole app through one ActivityCallbacks, which
 * register(app) attaches, and turns visits to tracked activities into reported parameter maps.
 * recordVisit leaves a pending PageVisit. The next resume of a tracked activity that has no visit
 * yet attaches a copy of it, keyed by that activity's hash, along with timing and the pages
 * resumed just before. Pauses add time to the visit. On destroy the visit is finished at once or
 * after MIN_VISIT_MS, and it is reported through ArmadaManager.sDataCollect only under the checks
 * shown. Start and stop counting opens an ActivityLogger for each foreground span and reports it
 * when the span ends.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.utility.AppLog
import kotlin.jvm.JvmStatic

class SessionTracker private constructor() {
    private val callbacks = ActivityCallbacks()
    private val watchers = ArrayList<ActivityStack>()
    /**
     * Both values are handed to a new ActivityStack in onActivityCreated. pageName is cleared
     * after every create, so it affects only the next created activity.
     */
    var sessionId: String? = null
    var pageName: String? = null

    private var session: ActivityLogger? = null
    /**
     * Set by refreshSession and read by fillReport, so refreshSession has to run first for
     * fillReport to carry a current value.
     */
    private var foregroundMillis = 0L

    /**
     * Empty while no activity is started, because session exists only between the first start and
     * the last stop.
     */
    val sessionKey: String
        get() = session?.getCreatedAtString() ?: ""
    val sessionStatus: Int
        get() = session?.getStepIndex() ?: -1
    /**
     * Takes the first watcher whose top activity is set and gives "" when none has one.
     */
    val activeWatcherStartTime: String
        get() = watchers.firstOrNull { it.hasTopActivity() }?.getStartTime() ?: ""

    /**
     * The result is the current resumed span plus all earlier resume-to-pause spans. Example:
     * foregroundStart 10000, now 13000 and pausedTotal 2000 give 5000. The value stays 0 when
     * foregroundStart is 0, which holds after a full stop or before any resume. Returns true while
     * some page has been resumed since the started-activity count last reached zero.
     */
    fun refreshSession(): Boolean {
        foregroundMillis = 0L
        if (callbacks.foregroundStart != 0L) {
            foregroundMillis = if (SystemClock.elapsedRealtime() - callbacks.foregroundStart > 0L) {
                SystemClock.elapsedRealtime() - callbacks.foregroundStart + callbacks.pausedTotal
            } else {
                0L
            }
        }

        return callbacks.currentPage != null
    }

    /**
     * A null map is ignored. Otherwise the method writes the current page name if there is one,
     * the foregroundMillis from the last refreshSession, and the time since the first activity of
     * the span started.
     */
    fun fillReport(params: MutableMap<String, Any>?) {
        params ?: return
        callbacks.currentPage?.name?.run {
            params[StringFog.decrypt("")] = this
        }
        params[StringFog.decrypt("")] = foregroundMillis
        params[StringFog.decrypt("")] = (SystemClock.elapsedRealtime() - callbacks.startTime)
    }

    /**
     * Replaces any pending visit. It stays pending until the next tracked activity without a visit
     * is resumed.
     */
    fun recordVisit(ident: BaseMaterial) {
        callbacks.currentVisit = VisitFactory.toVisit(ident)
    }

    fun register(app: Application) {
        app.registerActivityLifecycleCallbacks(callbacks)
    }

    fun updateSessionId(id: String) {
        sessionId = id
    }

    fun updatePageName(name: String) {
        pageName = name
    }

    companion object {
        /**
         * Used both as the delay before a destroyed visit is finished and as the visibleMillis
         * threshold below which a visit is reported.
         */
        private const val MIN_VISIT_MS = 500
        /**
         * Bound to the main looper, so the delayed finish runs on the same thread as the lifecycle
         * callbacks that touch visitsByActivity.
         */
        private val mainHandler = Handler(Looper.getMainLooper())

        val sessionTag = StringFog.decrypt("")

        @JvmStatic
        val instance: SessionTracker by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { SessionTracker() }
    }

    object VisitFactory {
        /**
         * Only the identifying fields are filled in. Timing and page fields stay at 0 or null
         * until onActivityResumed attaches the visit.
         */
        fun toVisit(ident: BaseMaterial): PageVisit {
            return PageVisit().also {
                it.activityHash = ident.materialSpace
                it.pageHash = ident.materialType
                it.activityName = ident.getSlotName()
                it.referrer = ident.getAdRequest().referrer
            }
        }
    }

    /**
     * firstPage and secondPage are the pages resumed two steps and one step before the visit was
     * attached. thirdPage is the page it was attached to, and lastPage is the different page in
     * front when it ended.
     */
    class PageVisit() {
        var startTime: Long = 0L
        var activityHash: Int = 0
        var activityName: String? = null
        var pageHash: Int = 0
        var referrer: String? = null
        var firstPage: ActivityKey? = null
        var secondPage: ActivityKey? = null
        var thirdPage: ActivityKey? = null
        var lastPage: ActivityKey? = null
        var foregroundMillis: Long = 0L
        var pausedMillis: Long = 0L
        var visibleMillis: Long = 0L

        /**
         * Copies field by field. The ActivityKey fields point to the same objects as in the
         * source.
         */
        private constructor(other: PageVisit) : this() {
            startTime = other.startTime
            activityHash = other.activityHash
            activityName = other.activityName
            pageHash = other.pageHash
            referrer = other.referrer
            firstPage = other.firstPage
            secondPage = other.secondPage
            thirdPage = other.thirdPage
            lastPage = other.lastPage
            foregroundMillis = other.foregroundMillis
            pausedMillis = other.pausedMillis
            visibleMillis = other.visibleMillis
        }

        fun copy(): PageVisit = PageVisit(this)

        override fun toString(): String {
            return StringFog.decrypt("") + activityHash + StringFog.decrypt("") + activityName + StringFog.decrypt("") +
                    StringFog.decrypt("") + pageHash + StringFog.decrypt("") + referrer + StringFog.decrypt("") +
                    StringFog.decrypt("") + firstPage?.name + StringFog.decrypt("") +
                    StringFog.decrypt("") + secondPage?.name + StringFog.decrypt("") +
                    StringFog.decrypt("") + thirdPage?.name + StringFog.decrypt("") +
                    StringFog.decrypt("") + lastPage?.name + StringFog.decrypt("") +
                    StringFog.decrypt("") + foregroundMillis +
                    StringFog.decrypt("") + pausedMillis +
                    StringFog.decrypt("") + visibleMillis + StringFog.decrypt("")
        }
    }

    /**
     * An inner class, so it can read and write the tracker's watchers, session, sessionId and
     * pageName.
     */
    inner class ActivityCallbacks : Application.ActivityLifecycleCallbacks {
        var currentVisit: PageVisit? = null
        var currentPage: ActivityKey? = null
        private var previousPage: ActivityKey? = null
        private var lastPage: ActivityKey? = null
        /**
         * Counts started activities that have not stopped yet. Going from 0 to 1 begins a
         * foreground span, and returning to 0 ends it.
         */
        private var activeCount = 0
        /**
         * Keyed by activity.hashCode(), with at most one visit per activity.
         */
        private val visitsByActivity = HashMap<Int, PageVisit>()
        var startTime = 0L
        var foregroundStart = 0L
        var pausedTotal = 0L

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // none stops at the first watcher that accepts the activity, so only one stack takes
            // it. A new stack is made only when every existing one declines.
            if (watchers.none { it.tryEnter(activity) }) {
                watchers.add(ActivityStack(sessionId, pageName).also { it.tryEnter(activity) })
            }
            pageName = null
        }

        override fun onActivityStarted(activity: Activity) {
            activeCount++
            if (activeCount == 1) {
                // startTime and a fresh session mark the start of the span and are kept until the
                // next first start.
                startTime = SystemClock.elapsedRealtime()
                session = ActivityLogger()
            }
            session?.onActivityStarted(activity)
            watchers.forEach { it.setTopActivity(activity) }
        }

        override fun onActivityResumed(activity: Activity) {
            foregroundStart = SystemClock.elapsedRealtime()
            // The history shifts before the new page is stored. After resuming A, B and then C,
            // previousPage is A and lastPage is B while C is handled.
            previousPage = lastPage
            lastPage = currentPage
            val page = ActivityKey().apply { name = activity.javaClass.name;hash = activity.hashCode() }

            // Attaches the pending visit only once. It is copied and then cleared, and only for a
            // tracked activity that has no visit yet.
            if (isTrackedActivity(activity) && visitsByActivity[activity.hashCode()] == null) {
                currentVisit?.copy()?.run {
                    // The this@ActivityCallbacks labels are needed because PageVisit has its own
                    // startTime and lastPage, which would otherwise shadow the callback's fields
                    // inside run.
                    foregroundMillis = SystemClock.elapsedRealtime() - this@ActivityCallbacks.startTime
                    firstPage = previousPage
                    secondPage = this@ActivityCallbacks.lastPage
                    visibleMillis = pausedTotal
                    thirdPage = page
                    visitsByActivity[activity.hashCode()] = this
                    currentVisit = null
                }
            }

            // Restarts the visit's clock on every resume, so each pause adds only the span that
            // just ended.
            visitsByActivity[activity.hashCode()]?.startTime = SystemClock.elapsedRealtime()

            currentPage = page
            session?.onActivityResumed(activity)
        }

        override fun onActivityPaused(activity: Activity) {
            // Adds the span since the matching resume. pausedTotal therefore sums resumed time,
            // not time spent paused.
            pausedTotal += SystemClock.elapsedRealtime() - foregroundStart
            if (isTrackedActivity(activity)) {
                visitsByActivity[activity.hashCode()]?.also { it.pausedMillis += SystemClock.elapsedRealtime() - it.startTime }
            }
            session?.onActivityPaused(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            session?.onActivityStopped(activity)
            // The count is decreased before the test. At zero the page history and timing reset,
            // and the session is reported once and dropped.
            if (--activeCount == 0) {
                previousPage = null
                lastPage = null
                currentPage = null
                foregroundStart = 0L
                pausedTotal = 0L
                if (session != null) {
                    session?.report()
                    session = null
                }
            }
            watchers.forEach { it.clearTopActivity(activity) }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
            // Watchers whose flushIfEmpty returns true are collected first and removed afterwards,
            // so the list is not changed while forEach walks it.
            watchers.apply {
                val removed = mutableListOf<ActivityStack>()
                forEach {
                    if (it.flushIfEmpty(activity)) {
                        removed.add(it)
                    }
                }
                removeAll(removed)
            }

            // Untracked activities, and tracked ones without an attached visit, end here.
            if (!isTrackedActivity(activity)) return

            val hash = activity.hashCode()
            val visit = visitsByActivity[hash] ?: return
            val page = currentPage
            // Another page is already in front, so the visit ends at once. It is reported only if
            // a prior page is missing or visibleMillis is under 500. For example, 300 ms is
            // reported, while both pages set with 800 ms is dropped unreported.
            if (page != null && page.hash != hash) {
                visit.lastPage = page
                if (visit.firstPage == null || visit.secondPage == null || visit.visibleMillis < MIN_VISIT_MS) {
                    reportVisit(visit.copy())
                }
                visitsByActivity.remove(hash)
            } else {
                // No other page in front yet: finish the visit after a short delay
                mainHandler.postDelayed(
                        Runnable {
                            // If the visit was already removed, remove returns null and nothing
                            // happens. Unlike the immediate branch, a missing thirdPage also
                            // causes a report here.
                            visitsByActivity.remove(hash)?.also { v ->
                                currentPage?.also {
                                    if (it.hash != hash) {
                                        v.lastPage = it
                                    }
                                }
                                if (v.firstPage == null || v.secondPage == null || v.thirdPage == null || v.visibleMillis < MIN_VISIT_MS) {
                                    reportVisit(v.copy())
                                }
                            }
                        },
                        MIN_VISIT_MS.toLong()
                )
            }
        }

        private fun isTrackedActivity(activity: Activity): Boolean {
            // Matching uses the canonical class name, while visits are keyed by hashCode.
            return KeywordFilter.instance.containsKeyword(activity.javaClass.canonicalName)
        }

        /**
         * Null page names, activity name and referrer are left out of the map. Nothing is recorded
         * when sDataCollect is null.
         */
        private fun reportVisit(visit: PageVisit) {
            if (ArmadaManager.sDebugMode) {
                AppLog.debug(StringFog.decrypt("") + visit)
            }
            val params = HashMap<String, Any>()
            params[StringFog.decrypt("")] = visit.activityHash
            visit.activityName?.also { params[StringFog.decrypt("")] = it }
            params[StringFog.decrypt("")] = visit.pageHash
            visit.referrer?.also { params[StringFog.decrypt("")] = it }
            visit.firstPage?.name?.also { params[StringFog.decrypt("")] = it }
            visit.secondPage?.name?.also { params[StringFog.decrypt("")] = it }
            visit.thirdPage?.name?.also { params[StringFog.decrypt("")] = it }
            visit.lastPage?.name?.also { params[StringFog.decrypt("")] = it }
            params[StringFog.decrypt("")] = visit.pausedMillis
            params[StringFog.decrypt("")] = visit.foregroundMillis
            params[StringFog.decrypt("")] = visit.visibleMillis
            ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), params)
        }
    }

    /**
     * Identifies a resumed activity by class name and hashCode. onActivityDestroyed compares only
     * hash.
     */
    class ActivityKey {
        var name: String? = null
        var hash = 0
    }
}
