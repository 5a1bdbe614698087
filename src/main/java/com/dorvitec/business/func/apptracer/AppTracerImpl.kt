/*
 * Measures how long pages (activities, fragments and other page types) stay open and how long the
 * app stays in the foreground. Each measurement becomes a parameter map handed to
 * wwkk.dp().recordNoFireBase under RECORD_PATH. traceStart stamps uptime into pageTraceMap;
 * traceEnd removes that stamp, computes the duration, adds it to per-session running totals that
 * are mirrored into SharePreUtils, and records the event. Foreground and background transitions
 * come back from WKBaseActivityLifecycleCallback through onAppEnterForeground and
 * onAppEnterBackground, which manage appSessionId, record open counts and schedule
 * enterBackgroundRunnable to report the session totals once the app has stayed in the background
 * past maxAllowableInterval. register also reports totals left in preferences by an earlier
 * process.
 */
package com.dorvitec.business.func.apptracer

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log

import androidx.collection.ArrayMap
import androidx.fragment.app.Fragment

import com.beauty.shooting.girl.StringFog
import com.space.common.performance.MonitorCompat
import com.dorvitec.business.base.WKBaseFragment
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

import java.lang.ref.WeakReference

/**
 * Built only through registerInstance. It implements AppStateChangedListener because the lifecycle
 * callback, constructed with this, reports foreground and background transitions back here.
 */
internal class AppTracerImpl private constructor():AppTracerManager,AppStateChangedListener{
    private var isRegistered = false
    /**
     * Main-looper handler used only to post and cancel enterBackgroundRunnable, so a delayed
     * session report runs on the main thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    private val mWKBaseActivityLifecycleCallback = WKBaseActivityLifecycleCallback(this)

    /**
     * Maps a tag to its traceStart uptime. A second start for the same tag overwrites the first,
     * and traceEnd for a tag with no entry records nothing.
     */
    private val pageTraceMap = ArrayMap<String, Long>()
    /**
     * Per fragment tag: true while its trace is open, false after it was reported hidden, and
     * absent when unknown or after its trace ended.
     */
    private val visibleToUserMap = ArrayMap<String, Boolean>()
    /**
     * Per fragment tag, whether the host activity was changing configuration at the last
     * traceFragmentEnd. While true, the trace started before the change stays open across it and
     * is not restarted.
     */
    private val configurationStateMap = ArrayMap<String, Boolean>()

    /**
     * Guarded by synchronizing on the list itself; the notify methods read it only through a
     * snapshot.
     */
    private val appStateChangedListeners = ArrayList<AppStateChangedListener>()

    companion object {
        @Volatile private var instance: AppTracerImpl? = null
        // In milliseconds (two minutes). It is both the delay before enterBackgroundRunnable
        // reports a session and the background gap after which returning starts a new app session.
        const val maxAllowableInterval = 120000L
        private val TAG = StringFog.decrypt("")
        private val RECORD_PATH = StringFog.decrypt("")
        private val KEY_PAGE_NAME = StringFog.decrypt("")
        private val KEY_DURATION = StringFog.decrypt("")
        private val KEY_START_TIME = StringFog.decrypt("")
        private val KEY_END_TIME = StringFog.decrypt("")
        private val KEY_FROM_PAGE = StringFog.decrypt("")
        private val KEY_TO_PAGE = StringFog.decrypt("")
        private val KEY_SESSION_ID = StringFog.decrypt("")
        private val KEY_PAGE_TYPE = StringFog.decrypt("")
        private val PAGE_NAME_DIRECT_SESSION_DURATION = StringFog.decrypt("")
        private val PAGE_NAME_SESSION_DURATION = StringFog.decrypt("")
        private val PAGE_NAME_R_SESSION_DURATION = StringFog.decrypt("")
        private val PAGE_NAME_OPEN_COUNT = StringFog.decrypt("")
        private val PAGE_NAME_OPEN_COUNT_A_WHILE_APART = StringFog.decrypt("")//app隔段时间open
        private val PAGE_NAME_R_OPEN_COUNT = StringFog.decrypt("")
        private val PAGE_NAME_R_OPEN_COUNT_A_WHILE_APART = StringFog.decrypt("")//real app隔段时间open
        private val SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION = StringFog.decrypt("")
        private val SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION = StringFog.decrypt("")
        private val SP_KEY_CACHE_APP_SESSION = StringFog.decrypt("")

        // Double-checked locking on the companion keeps a single instance; repeated calls hand the
        // same instance to wwkk.Ext.setAppTracerManager again.
        fun registerInstance(){
            wwkk.Ext.setAppTracerManager(
                instance ?: synchronized(this){
                    instance ?: AppTracerImpl().also { instance = it }
                }
            )
        }
    }
    
    internal val registerPageTypeMap = ArrayMap<String,PageType>()

    override fun traceStart(tag: String) {
        // uptimeMillis is monotonic and stops during deep sleep, so page durations ignore
        // wall-clock changes and time the device slept.
        pageTraceMap[tag] =  SystemClock.uptimeMillis()
    }

    override fun traceStart(tag: String, pageType: PageType) {
        pageTraceMap[tag] =  SystemClock.uptimeMillis()
        val currPageType = PageType.getPageType(tag, pageType)
        // When the app came to the foreground through a non-activity page, the first activity-type
        // start records the real open count. The flag then stays true until the next
        // onAppEnterForeground, so this happens at most once per foreground.
        if (PageType.activity.name == currPageType && !mEnterForegroundByActivityType){
            mEnterForegroundByActivityType = true
            recordAppOpen(tag, PAGE_NAME_R_OPEN_COUNT)
        }
    }

    override fun traceEnd(tag: String, isActivity: Boolean, pageType: PageType) {
        traceEnd(tag,isActivity,pageType,null)
    }

    override fun traceEnd(
        tag: String,
        isActivity: Boolean,
        pageType: PageType,
        otherSession: Map<String, Any>?
    ) {
        val currentTime = SystemClock.uptimeMillis()
        val startTime = pageTraceMap[tag]
        // Removing the start before recording makes a repeated traceEnd for the same tag a no-op.
        if (startTime==null) return else pageTraceMap.remove(tag)

        // Example: started at uptime 10000 and ended at 13500 gives a duration of 3500 ms.
        val duration = currentTime - startTime
        val currPageType = PageType.getPageType(tag, pageType)

        // Caches the current session id so that, if the process dies before the totals are
        // reported, fixSessionTimeRecord can label the persisted totals with this session.
        SharePreUtils.getInstance().putString(SP_KEY_CACHE_APP_SESSION,appSessionId)

        // Activity and fluyt pages count toward the overall total, but only activity pages count
        // toward the real total. Example: an activity of 3000 then a fluyt page of 2000 gives
        // overall 5000 and real 3000. Each total is written to preferences after every update so
        // it survives process death.
        if (PageType.activity.name == currPageType
            || PageType.fluyt.name == currPageType)
        {
            accumulativeDurationInOnceSession += duration
            saveDuration(SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION,accumulativeDurationInOnceSession)
        }
        if (PageType.activity.name == currPageType) {
            accumulativeRealDurationInOnceSession += duration
            saveDuration(SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION,accumulativeRealDurationInOnceSession)
        }


        val params = HashMap<String, Any>().apply {
            put(KEY_PAGE_NAME, tag)
            put(KEY_DURATION, duration)
            put(KEY_START_TIME, startTime)
            put(KEY_END_TIME, currentTime)
            put(KEY_SESSION_ID, appSessionId)
            put(KEY_PAGE_TYPE, currPageType)
            // For activities, adds the previous and current top activity names from the lifecycle
            // callback, leaving out null or empty names.
            if (isActivity) {
                mWKBaseActivityLifecycleCallback.getLastTopActivity()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let {
                        put(KEY_FROM_PAGE, it)
                    }
                mWKBaseActivityLifecycleCallback.getTopActivity()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let {
                        put(KEY_TO_PAGE, it)
                    }
            }
            // Added last, so an entry here replaces any standard key with the same name.
            otherSession?.let {
                putAll(it)
            }
        }
        wwkk.dp().recordNoFireBase(RECORD_PATH,params)

        if (wwkk.isDebug){
            Log.v(TAG,"${StringFog.decrypt("")}$tag${StringFog.decrypt("")}$params")
            Log.v(TAG,"${StringFog.decrypt("")}$tag${StringFog.decrypt("")}$duration")
        }
    }

    /**
     * Background means the lifecycle callback reports no top activity, whether null or empty.
     */
    override val isApplicationInBackground: Boolean
        get() = TextUtils.isEmpty(mWKBaseActivityLifecycleCallback.getTopActivity())

    /**
     * Returns the top activity name while in the foreground; an empty name becomes null.
     */
    override val isApplicationInForeground: String?
        get() {
            val activity = mWKBaseActivityLifecycleCallback.getTopActivity()
            return if (TextUtils.isEmpty(activity)) null else activity
        }

    override val topActivity: String?
        get() {
            return mWKBaseActivityLifecycleCallback.getTopActivity()
        }

    @Synchronized
    override fun register(application: Application) {
        if (!isRegistered){
            isRegistered = true
            application.registerActivityLifecycleCallbacks(mWKBaseActivityLifecycleCallback)
        }
        fixSessionTimeRecord()
    }

    override fun unregister(application: Application) {
        application.unregisterActivityLifecycleCallbacks(mWKBaseActivityLifecycleCallback)
        // Clearing the flag lets a later register add the callback again.
        isRegistered = false
    }

    override fun traceFragmentStart(tag: String) {
        // Skips the start when the host was changing configuration at the last end, because that
        // trace was left running. It also skips a fragment last reported hidden, so hidden
        // fragments are not timed. Each real start gets a fresh page session id.
        val configurationChanging = configurationStateMap[tag]
        if (configurationChanging != null && configurationChanging) {
            return
        }
        val visible = visibleToUserMap[tag]
        if (visible != null && !visible) {
            return
        }

        visibleToUserMap[tag] = true
        refreshPageSessionId()
        traceStart(tag)
    }

    override fun traceFragmentEnd(fragment: Fragment, tag: String) {
        traceFragmentEnd(fragment, tag, null)
    }

    override fun traceFragmentEnd(fragment: Fragment, tag: String, otherSession: Map<String, Any>?) {
        // A fragment with no host activity counts as not changing configuration.
        val configurationChanging = fragment.activity?.isChangingConfigurations ?: false
        configurationStateMap[tag] = configurationChanging
        if (configurationChanging) {
            return
        }

        // Only a trace marked visible is ended, so an end for a fragment that never started, or
        // was already ended by hiding, records nothing.
        val visible = visibleToUserMap[tag]
        if (visible == null || !visible) {
            return
        }

        traceEnd(tag, false, PageType.fragment, otherSession)
        visibleToUserMap.remove(tag)
    }

    override fun traceFragmentIsVisibleToUser(fragment: Fragment, tag: String, isFragmentVisible: Boolean) {
        val configurationChanging = fragment.activity?.isChangingConfigurations ?: false
        val currentVisible = visibleToUserMap[tag]
        // True only when visibility is unknown or changes. Example: reports of true then true
        // start one trace, while true then false ends it.
        val check = currentVisible == null || currentVisible != isFragmentVisible
        // Stored even when the fragment is not added or configuration is changing, so the next
        // report compares against the latest state.
        visibleToUserMap[tag] = isFragmentVisible

        if (fragment.isAdded && !configurationChanging && check) {
            if (isFragmentVisible) {
                refreshPageSessionId()
                traceStart(tag)
            } else {
                // Only a WKBaseFragment contributes extra fields, through additionalPageInfo.
                val params = if (fragment is WKBaseFragment){
                    fragment.additionalPageInfo
                }else null
                traceEnd(tag, false, PageType.fragment,params)
                visibleToUserMap.remove(tag)
            }
        }
    }

    /**
     * Set by refreshAppSessionId and reset by enterBackgroundRunnable once the session has been
     * reported.
     */
    override var appSessionId: String = StringFog.decrypt("")
        private set
    private var mEnterForegroundActivityTimePoint: ActivityTimePoint? = null
    private var mEnterBackgroundActivityTimePoint: ActivityTimePoint? = null
    private var mAppSessionActivityTimePoint: ActivityTimePoint? = null

    override fun refreshAppSessionId(tag:String?) {
        // This time point marks the session start and becomes the start time of the
        // session-duration records. Resetting the totals makes the new session count from zero.
        mAppSessionActivityTimePoint = ActivityTimePoint.createOrReset(mAppSessionActivityTimePoint, tag)
        resetCacheDuration()
        val context = wwkk.app().applicationContext
        val uuid: String = Utils.getIdentifier(context)
        val currentTime = System.currentTimeMillis()
        // The id is an MD5 of the device identifier, a separator and wall-clock milliseconds, so
        // two refreshes in the same millisecond yield the same id.
        appSessionId = Utils.getStringMD5(uuid + StringFog.decrypt("") + currentTime)
        wwkk.log(TAG, StringFog.decrypt("") + appSessionId)
    }

    override var pageSessionId: String = StringFog.decrypt("")
        private set
    /**
     * Derived the same way as appSessionId, refreshed on each fragment start, and reset when the
     * app goes to the background.
     */
    override fun refreshPageSessionId() {
        val context = wwkk.app().applicationContext
        val uuid: String = Utils.getIdentifier(context)
        val currentTime = System.currentTimeMillis()
        pageSessionId = Utils.getStringMD5(uuid + StringFog.decrypt("") + currentTime)
        wwkk.log(TAG, StringFog.decrypt("") + pageSessionId)
    }

    override fun create() {

    }

    override fun init() {

    }

    override fun destroy() {
        unregister(wwkk.app())
        // Dropping the pending enterBackgroundRunnable means that session is not reported now; its
        // totals stay in preferences for fixSessionTimeRecord on the next register.
        mHandler.removeCallbacksAndMessages(null)
    }

    override fun doTest(handler: String) {
    }

    override fun onAppEnterForeground(tag: String, activity: WeakReference<Activity?>) {
        wwkk.log(TAG, StringFog.decrypt("") + activity)
        // The background timer counts uptime, which stops while the device sleeps: report the last session if it is over
        if (mEnterBackgroundActivityTimePoint != null && SystemClock.elapsedRealtime() - mEnterBackgroundActivityTimePoint!!.elapsedRealtime > maxAllowableInterval) enterBackgroundRunnable.run()
        // Marks the start of the direct foreground duration recorded when the app next goes to the
        // background.
        mEnterForegroundActivityTimePoint = ActivityTimePoint.createOrReset(mEnterForegroundActivityTimePoint, tag)
        // Cancelling the pending report lets a return within the interval continue the same
        // session and keep adding to its totals.
        mHandler.removeCallbacks(enterBackgroundRunnable)
        MonitorCompat.get().monitorAppLagOnResume()
        // Recomputed on every foreground from the page type of the tag that brought the app
        // forward.
        mEnterForegroundByActivityType = PageType.activity.name == PageType.getPageType(tag, PageType.activity)
        // A new app session starts when the app was in the background longer than the allowed interval
        if (mEnterBackgroundActivityTimePoint == null || SystemClock.elapsedRealtime() - mEnterBackgroundActivityTimePoint!!.elapsedRealtime > maxAllowableInterval)
        {
            // Example: backgrounded at elapsedRealtime 1000000 and back at 1150000 is a gap of
            // 150000, over 120000, so a new session starts; back at 1100000 is a gap of 100000 and
            // keeps the session. The first foreground, with no background point yet, always starts
            // one.
            refreshAppSessionId(tag)
            recordAppOpen(tag, PAGE_NAME_OPEN_COUNT_A_WHILE_APART)
            if (mEnterForegroundByActivityType) {
                recordAppOpen(tag, PAGE_NAME_R_OPEN_COUNT_A_WHILE_APART)
            }
        }
        // Plain open counts are recorded on every foreground, while the a-while-apart counts are
        // recorded only when a new session starts.
        recordAppOpen(tag, PAGE_NAME_OPEN_COUNT)
        if (mEnterForegroundByActivityType) {
            recordAppOpen(tag, PAGE_NAME_R_OPEN_COUNT)
        }
        notifyAppEnterForeground(tag, activity)
    }

    override fun onAppEnterBackground(tag: String, activity: WeakReference<Activity?>) {
        wwkk.log(TAG, StringFog.decrypt("") + activity)
        // Marks the end of the foreground duration and supplies the end time and last page for the
        // session report.
        mEnterBackgroundActivityTimePoint = ActivityTimePoint.createOrReset(mEnterBackgroundActivityTimePoint, tag)
        // Uses the elapsedRealtime difference, so time the device slept while in the foreground is
        // included. It is skipped until a foreground point exists.
        recordForegroundDuration(mEnterForegroundActivityTimePoint, mEnterBackgroundActivityTimePoint)
        MonitorCompat.get().monitorAppLagOnPause()
        // If the app returns before this fires, onAppEnterForeground cancels it and the session
        // goes on.
        mHandler.postDelayed(enterBackgroundRunnable, maxAllowableInterval)
        pageSessionId=StringFog.decrypt("")
        notifyAppEnterBackground(tag, activity)
    }

    override fun addAppStateChangedListener(listener: AppStateChangedListener){
        synchronized(appStateChangedListeners){
            appStateChangedListeners.add(listener)
        }
    }

    override fun removeAppStateChangedListener(listener: AppStateChangedListener){
        synchronized(appStateChangedListeners){
            appStateChangedListeners.remove(listener)
        }
    }

    override fun registerPageType(tag: String, pageType: PageType) {
        registerPageTypeMap[tag] = pageType
    }

    override fun unregisterPageType(tag: String) {
        registerPageTypeMap.remove(tag)
    }

    private fun notifyAppEnterBackground(tag: String, activity: WeakReference<Activity?>) {
        // The snapshot is taken under the lock and the listeners are called outside it, so a
        // listener may add or remove listeners without concurrent modification.
        val listeners = synchronized(appStateChangedListeners){
            if (appStateChangedListeners.size > 0){
                appStateChangedListeners.toTypedArray()
            }else null
        }
        listeners?.forEach{
            it.onAppEnterBackground(tag, activity)
        }
    }

    private fun notifyAppEnterForeground(tag: String, activity: WeakReference<Activity?>) {
        val listeners = synchronized(appStateChangedListeners){
            if (appStateChangedListeners.size > 0){
                appStateChangedListeners.toTypedArray()
            }else null
        }
        listeners?.forEach{
            it.onAppEnterForeground(tag, activity)
        }
    }

    /**
     * Records an open count as a count-type event with duration 0: the count type goes in as the
     * page name and the current page as the destination.
     */
    private fun recordAppOpen(currentPage: String, type: String) {
        val params = HashMap<String, Any>().apply {
            put(KEY_PAGE_NAME, type)
            put(KEY_PAGE_TYPE, PageType.count.name)
            put(KEY_SESSION_ID, appSessionId)
            put(KEY_DURATION, 0)
            put(KEY_TO_PAGE, currentPage)
            put(KEY_START_TIME, System.currentTimeMillis())
        }
        wwkk.dp().recordNoFireBase(RECORD_PATH,params)
        if (wwkk.isDebug) {
            Log.v(TAG,"${StringFog.decrypt("")}$type${StringFog.decrypt("")}$params")
        }
    }

    private fun recordForegroundDuration(fromActivity: ActivityTimePoint?, toActivity: ActivityTimePoint?) {
        if (toActivity == null || fromActivity == null) {
            return
        }
        // Example: foreground at elapsedRealtime 5000 and background at 65000 gives 60000 ms. The
        // start and end fields take the time points' timeStamp values.
        val duration = toActivity.elapsedRealtime - fromActivity.elapsedRealtime
        val params = HashMap<String, Any>().apply {
            put(KEY_PAGE_NAME, PAGE_NAME_DIRECT_SESSION_DURATION)
            put(KEY_PAGE_TYPE, PageType.all_duration.name)
            put(KEY_SESSION_ID, appSessionId)
            put(KEY_DURATION, duration)
        }

        val from = fromActivity.activityName
        from.takeIf { it!=null && it.isNotEmpty() }?.let {
            params[KEY_FROM_PAGE] = it
        }

        val to = toActivity.activityName
        to.takeIf { it!=null && it.isNotEmpty() }?.let {
            params[KEY_TO_PAGE] = it
        }

        params[KEY_START_TIME] = fromActivity.timeStamp
        params[KEY_END_TIME] = toActivity.timeStamp

        wwkk.dp().recordNoFireBase(RECORD_PATH,params)
    }

    private var mEnterForegroundByActivityType = false
    private var accumulativeDurationInOnceSession = 0L//统计整个生命周期页面的时长
    private var accumulativeRealDurationInOnceSession = 0L //只统计activityPage时长
    /**
     * Runs from the handler after maxAllowableInterval, or directly from onAppEnterForeground when
     * the delayed run never came. It reports the live session's totals with their time and page
     * fields, then resets appSessionId so later events carry the reset value until the next
     * refresh.
     */
    private val enterBackgroundRunnable = Runnable {
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt(""))
        recordOnceSessionTimeByActivity(true, accumulativeDurationInOnceSession,accumulativeRealDurationInOnceSession,appSessionId)
        appSessionId=StringFog.decrypt("")
    }
    /**
     * Reports totals persisted by an earlier process under its cached session id, without time or
     * page fields because that process's time points are gone, and then clears them.
     */
    private fun fixSessionTimeRecord(){
        val realDuration = SharePreUtils.getInstance().getLong(SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION, 0L)
        val duration = SharePreUtils.getInstance().getLong(SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION, 0L)
        val cacheAppSession = SharePreUtils.getInstance().getString(SP_KEY_CACHE_APP_SESSION, StringFog.decrypt("")) ?: StringFog.decrypt("")
        wwkk.log(TAG,StringFog.decrypt("")+ duration +StringFog.decrypt("") + realDuration)
        recordOnceSessionTimeByActivity(false, duration, realDuration,cacheAppSession)
    }

    /**
     * Each nonzero total yields one record. Example: duration 5000 with realDuration 0 records
     * only the overall session total. Both totals are cleared afterwards.
     */
    private fun recordOnceSessionTimeByActivity(
        appBgState: Boolean,
        duration: Long,
        realDuration: Long,
        cacheAppSession: String
    ) {
        if (duration != 0L) {
            val bgParams = HashMap<String, Any>().apply {
                put(KEY_PAGE_NAME, PAGE_NAME_SESSION_DURATION)
                put(KEY_PAGE_TYPE, PageType.all_duration.name)
                put(KEY_DURATION, duration)
                put(KEY_SESSION_ID, cacheAppSession)
                // Start, end and page fields are added only for the live session, taken from the
                // current time points when they exist.
                if (appBgState){
                    mAppSessionActivityTimePoint?.let {
                        put(KEY_START_TIME, it.timeStamp)
                    }
                    mEnterBackgroundActivityTimePoint?.let {
                        put(KEY_END_TIME, it.timeStamp)
                        put(KEY_TO_PAGE, it.activityName ?: "")
                    }
                    mEnterForegroundActivityTimePoint?.let {
                        put(KEY_FROM_PAGE, it.activityName ?: "")
                    }
                }
            }
            wwkk.dp().recordNoFireBase(RECORD_PATH,bgParams)
            if (wwkk.isDebug){
                Log.v(TAG,"${StringFog.decrypt("")}$bgParams")
                Log.d(TAG,"${StringFog.decrypt("")}$duration $cacheAppSession")
            }
        }

        if (realDuration != 0L) {
            val bgParams = HashMap<String, Any>().apply {
                put(KEY_PAGE_NAME, PAGE_NAME_R_SESSION_DURATION)
                put(KEY_PAGE_TYPE, PageType.all_duration.name)
                put(KEY_DURATION, realDuration)
                put(KEY_SESSION_ID, cacheAppSession)
                if (appBgState){
                    mAppSessionActivityTimePoint?.let {
                        put(KEY_START_TIME, it.timeStamp)
                    }
                    mEnterBackgroundActivityTimePoint?.let {
                        put(KEY_END_TIME, it.timeStamp)
                        put(KEY_TO_PAGE, it.activityName ?: "")
                    }
                    mEnterForegroundActivityTimePoint?.let {
                        put(KEY_FROM_PAGE, it.activityName ?: "")
                    }
                }
            }
            wwkk.dp().recordNoFireBase(RECORD_PATH,bgParams)
            if (wwkk.isDebug){
                Log.v(TAG,"${StringFog.decrypt("")}$bgParams")
                Log.d(TAG,"${StringFog.decrypt("")}$realDuration $cacheAppSession")
            }
        }
        resetCacheDuration()
    }

    private fun saveDuration(key:String,duration:Long){
        SharePreUtils.getInstance().putLong(key,duration)
    }

    /**
     * Clears both the persisted and the in-memory totals, so the same time is not reported twice.
     */
    private fun resetCacheDuration(){
        saveDuration(SP_KEY_ACCUMULATIVE_DURATION_IN_ONCE_SESSION, 0L)
        saveDuration(SP_KEY_ACCUMULATIVE_REAL_DURATION_IN_ONCE_SESSION, 0L)
        accumulativeRealDurationInOnceSession = 0L
        accumulativeDurationInOnceSession = 0L
    }

    override fun traceEvent(tag: String, pageType: PageType) {
        traceEvent(tag,pageType,0L)
    }

    /**
     * Records a one-off event with the given duration under the current session id; it carries no
     * start or end time.
     */
    override fun traceEvent(tag: String, pageType: PageType, duration: Long) {
        val params = HashMap<String, Any>().apply {
            put(KEY_PAGE_NAME, tag)
            put(KEY_DURATION, duration)
            put(KEY_PAGE_TYPE, pageType.name)
            put(KEY_SESSION_ID, appSessionId)
        }
        wwkk.dp().recordNoFireBase(RECORD_PATH,params)
        wwkk.logv(TAG, "${StringFog.decrypt("")}$pageType${StringFog.decrypt("")}$params")
    }
}
