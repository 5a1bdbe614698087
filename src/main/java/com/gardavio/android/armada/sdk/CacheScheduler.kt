/*
 * Keeps per-placement auto-cache state and drives it with alarms. setCacheConfig stores a schedule
 * and calls applyCacheWindow, which either caches at once, caches with an expiry alarm at the
 * window end, or sets a load alarm for a future window start. scheduleAutoCache records a cache
 * PendingIntent and calls runAutoCache, which asks ArmadaManager for an ad while inside the window
 * and under the request limit, then re-arms the cache alarm through scheduleDelayedCache. The
 * three PendingIntent maps let every alarm be cancelled before it is replaced, and a key in
 * cacheIntents is what marks a placement as actively caching.
 */
package com.gardavio.android.armada.sdk

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Process
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.Clock
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class CacheScheduler private constructor() {
    /**
     * Created and registered once, on the first applyCacheWindow call; non-null means registration
     * already happened.
     */
    private var cacheReceiver: AutoCacheReceiver? = null
    /**
     * Lazily created by setAlarm or cancelAlarm unless one was injected through setAlarmScheduler.
     */
    private var alarmScheduler: AlarmScheduler? = null
    /**
     * Placement id to its repeating cache PendingIntent; scheduleAutoCache, cancelAutoCache and
     * runAutoCache all gate on whether the key is present.
     */
    private val cacheIntents = HashMap<Int, PendingIntent>()
    /**
     * Load alarms armed for a future window start, kept so applyCacheWindow can cancel them when
     * the window moves.
     */
    private val pendingLoadIntents = HashMap<Int, PendingIntent>()
    /**
     * Expiry alarms armed at a window end; the previous one is cancelled before a new one is
     * stored.
     */
    private val pendingExpireIntents = HashMap<Int, PendingIntent>()

    // Per-placement retry count
    private val retryCounts = HashMap<Int, Int>()

    // Per-placement cache configuration
    private val cacheConfigs = HashMap<Int, AutoCacheSchedule>()

    // Per-placement request counter
    private val requestCounter = RequestCounter()

    companion object {
        // Consecutive triggers allowed before runAutoCache backs off for an hour.
        private var maxAutoCacheRetries = 3

        // Default gap in milliseconds (5 minutes) between runAutoCache checks, also the floor
        // applied to a source's maxResponseTime.
        private var defaultIntervalMs: Long = 300_000

        private var instance: CacheScheduler? = null

        protected fun getCacheInterval() = defaultIntervalMs

        @JvmStatic
        fun init() {}

        @JvmStatic
        fun getInstance(): CacheScheduler {
            // Builds the instance on first call; after reset() the next call builds a fresh one
            // with empty maps.
            var scheduler = instance
            if (scheduler == null) {
                scheduler = CacheScheduler()
                instance = scheduler
            }
            return scheduler
        }
    }

    internal fun setAlarmScheduler(scheduler: AlarmScheduler) {
        this.alarmScheduler = scheduler
    }

    /**
     * Drops only the shared reference; this object's maps, alarms and receiver are left untouched.
     */
    fun reset() {
        instance = null
    }

    /**
     * Set or remove the auto-cache configuration for the given placement.
     * Also handles cache window transitions.
     */
    internal fun setCacheConfig(context: Context, placementId: Int, config: AutoCacheSchedule, sourcePaused: Boolean) {
        // A config is stored only when it is auto-cache and the source is paused; any other
        // combination removes an existing entry and cancels its cache alarm.
        if (config.isAutoCache && sourcePaused) {
            val nowTs = Clock.now()
            val newWindow = config.findNextWindow(nowTs)  // returns [startMs, endMs]
            val previousConfig = cacheConfigs[placementId]

            cacheConfigs[placementId] = config

            if (previousConfig != null) {
                // Both windows use the same nowTs so they can be compared.
                val oldWindow = previousConfig.findNextWindow(nowTs)

                // Does the cache window change?
                val isChanged = when {
                    oldWindow == null && newWindow == null -> false
                    oldWindow != null && newWindow != null -> oldWindow[0] != newWindow[0] || oldWindow[1] != newWindow[1]
                    else -> true
                }
                val isLimitSame = previousConfig.limit == config.limit

                if (isLimitSame) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.warn(AdSlot(placementId), StringFog.decrypt("") + previousConfig.limit + StringFog.decrypt("") + config.limit)
                    }
                }

                // An unchanged window keeps the existing alarms and cache intent, so resending the
                // same config does not restart caching.
                if (isChanged) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.warn(AdSlot(placementId), StringFog.decrypt(""))
                    }
                    applyCacheWindow(context, placementId, newWindow)
                }
            } else {
                // The first config for a placement always has its window applied.
                applyCacheWindow(context, placementId, newWindow)
            }
        } else {
            if (cacheConfigs.containsKey(placementId)) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.warn(AdSlot(placementId), StringFog.decrypt(""))
                }
                // Cancel auto cache
                cacheConfigs.remove(placementId)
                // cancelAutoCache does not use its context argument, so the host context is enough
                // here.
                cancelAutoCache(ArmadaManager.sHostContext, placementId)
            }
        }
    }

    internal fun getCacheConfig(placementId: Int) = cacheConfigs[placementId]

    /**
     * Used only in debug log messages; formats in the default time zone with Locale.ENGLISH.
     */
    private fun formatTime(ts: Long): String {
        val cal = Calendar.getInstance().apply { timeInMillis = ts }
        return SimpleDateFormat(StringFog.decrypt(""), Locale.ENGLISH).format(cal.time)
    }

    /**
     * Example with now at 10:00: null caches immediately; [9:00, 12:00] caches now and sets expiry
     * at 12:00; [13:00, 15:00] sets a load alarm at 13:00 carrying 15:00.
     */
    private fun applyCacheWindow(context: Context, placementId: Int, window: LongArray?) {
        if (cacheReceiver == null) {
            cacheReceiver = AutoCacheReceiver()
            val filter = IntentFilter().apply {
                addAction(StringFog.decrypt(""))
                addAction(StringFog.decrypt(""))
                addAction(StringFog.decrypt(""))
            }
            // Registered on the application context so the registration does not depend on the
            // lifetime of the passed context.
            context.applicationContext.registerReceiver(cacheReceiver, filter)
        }

        // Cancel pending load/expire alarms from the old window
        pendingLoadIntents.remove(placementId)?.let { cancelAlarm(it) }
        // Together with the line above, this cancels the previous window's load and expiry alarms
        // so a moved window does not leave them armed.
        pendingExpireIntents.remove(placementId)?.let { cancelAlarm(it) }

        when {
            window == null -> {
                // No window → cache now
                if (ArmadaManager.sDebugMode) {
                    AppLog.warn(AdSlot(placementId), StringFog.decrypt(""))
                }
                scheduleAutoCache(context, placementId)
            }
            window[0] <= Clock.now() -> {
                // Window already in progress → cache now, expire at window end
                if (ArmadaManager.sDebugMode) {
                    AppLog.warn(AdSlot(placementId), StringFog.decrypt(""))
                }
                scheduleAutoCache(context, placementId)
                scheduleExpiry(context, placementId, window[1])
            }
            else -> {
                // Window is in the future → schedule load alarm at window start
                if (ArmadaManager.sDebugMode) {
                    AppLog.warn(AdSlot(placementId), StringFog.decrypt("") + formatTime(window[0]))
                }
                val pi = scheduleLoad(context, placementId, window[1])
                setAlarm(window[0], pi)
            }
        }
    }

    /**
     * Cancels any earlier expiry first, so at most one expiry alarm per placement is tracked.
     */
    private fun scheduleExpiry(context: Context, placementId: Int, endTime: Long) {
        pendingExpireIntents.remove(placementId)?.let { cancelAlarm(it) }
        if (ArmadaManager.sDebugMode) {
            AppLog.warn(AdSlot(placementId), StringFog.decrypt("") + formatTime(endTime))
        }
        setAlarm(endTime, scheduleExpire(context, placementId, endTime))
    }

    /**
     * With FLAG_UPDATE_CURRENT and a fixed per-placement request code, a repeated call returns the
     * same PendingIntent with its extras replaced, so a new endTime overwrites the old one.
     */
    private fun scheduleLoad(context: Context, placementId: Int, endTime: Long): PendingIntent {
        val intent = Intent().apply {
            action = StringFog.decrypt("")
            putExtra(StringFog.decrypt(""), endTime)
            putExtra(StringFog.decrypt(""), placementId)
            // Setting the package limits delivery of the broadcast to this app.
            `package` = context.packageName
        }
        val pi = PendingIntent.getBroadcast(
            context, loadRequestCode(placementId), intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        pendingLoadIntents[placementId] = pi
        return pi
    }

    private fun scheduleExpire(context: Context, placementId: Int, endTime: Long): PendingIntent {
        val intent = Intent().apply {
            action = StringFog.decrypt("")
            putExtra(StringFog.decrypt(""), placementId)
            putExtra(StringFog.decrypt(""), endTime)
            `package` = context.packageName
        }
        val pi = PendingIntent.getBroadcast(
            context, expireRequestCode(placementId), intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        pendingExpireIntents[placementId] = pi
        return pi
    }

    /**
     * Schedule auto cache request for the given placement.
     *
     * @param context Application context
     * @param placementId Ads placement id
     */
    internal fun scheduleAutoCache(context: Context, placementId: Int) {
        // Repeated calls neither rebuild the intent nor rerun the policy while a cache intent
        // exists.
        if (cacheIntents.containsKey(placementId)) {
            return  // already scheduled
        }
        if (ArmadaManager.sDebugMode) {
            AppLog.warn(AdSlot(placementId), StringFog.decrypt("") + Process.myPid())
        }

        // Build auto cache request intent
        val cacheIntent = Intent().apply {
            action = StringFog.decrypt("")
            `package` = context.packageName
            putExtra(StringFog.decrypt(""), placementId)
        }

        // Build pending cache intent
        val cachePendingIntent = PendingIntent.getBroadcast(
            context, cacheRequestCode(placementId), cacheIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Must be stored before runAutoCache, which returns early for placements without a cache
        // intent.
        cacheIntents[placementId] = cachePendingIntent

        // Run auto cache policy immediately
        runAutoCache(context, placementId)
    }

    /**
     * The request code is the String hash of a prefix plus the id, so the same id always gives the
     * same code and getBroadcast returns the matching PendingIntent across calls.
     */
    private fun cacheRequestCode(placementId: Int): Int {
        val hashString = StringFog.decrypt("") + placementId
        return hashString.hashCode()
    }

    private fun loadRequestCode(placementId: Int): Int {
        val hashString = StringFog.decrypt("") + placementId
        return hashString.hashCode()
    }

    private fun expireRequestCode(placementId: Int): Int {
        val hashString = StringFog.decrypt("") + placementId
        return hashString.hashCode()
    }

    private fun cancelAlarm(pi: PendingIntent?) {
        // Creates a default AlarmScheduler on first use when none was injected.
        alarmScheduler?:let { alarmScheduler = AlarmScheduler() }
        alarmScheduler?.cancelAlarm(pi)
    }

    private fun setAlarm(triggerAtMs: Long, pi: PendingIntent?) {
        alarmScheduler?:let { alarmScheduler = AlarmScheduler() }
        alarmScheduler?.setAlarm(triggerAtMs, pi)
    }

    /**
     * Cancels and then re-arms the cache intent at now plus interval, so each runAutoCache pass
     * leaves one pending cache alarm per placement.
     */
    private fun scheduleDelayedCache(context: Context, placementId: Int, interval: Long) {
        var pi = getCacheIntent(placementId)
        if (ArmadaManager.sDebugMode) {
            AppLog.info(AdSlot(placementId), StringFog.decrypt("") + interval + StringFog.decrypt(""))
        }

        // Cancel previous cache alarm
        cancelAlarm(pi)

        // Set cache alarm again
        setAlarm(Clock.now() + interval, pi)
    }

    /**
     * Cancel AlarmManager for auto cache.
     *
     * @param context Application context
     * @param placementId Ads placement id
     */
    fun cancelAutoCache(context: Context?, placementId: Int) {
        // Only the repeating cache alarm is cancelled; load and expiry alarms stay in their maps.
        if (!cacheIntents.containsKey(placementId)) {
            return  // not scheduled yet
        }
        if (ArmadaManager.sDebugMode) {
            AppLog.info(AdSlot(placementId), StringFog.decrypt("") + Process.myPid())
        }

        // Cancel auto cache request
        val pendingIntent = getCacheIntent(placementId)
        cancelAlarm(pendingIntent)
        // With the key gone, later runAutoCache calls return early and scheduleAutoCache can build
        // a fresh intent.
        cacheIntents.remove(placementId)
    }

    /**
     * Adjust the expiry alarm to match the currently found cache window.
     *
     * @param context Application context
     * @param placementId Ads placement id
     * @param windowEnd Expected window end time
     */
    fun adjustCacheWindow(context: Context, placementId: Int, windowEnd: Long) {
        // Nothing happens without a config, with windowEnd of zero or less, or when no next window
        // is found.
        val config = cacheConfigs[placementId] ?: return
        if (windowEnd <= 0) {
            return
        }
        val nowTs = Clock.now()
        val window = config.findNextWindow(nowTs) ?: return

        // Window in progress ends at another time
        if (window[1] != windowEnd && window[0] <= nowTs) {
            if (ArmadaManager.sDebugMode) {
                AppLog.error(AdSlot(placementId), StringFog.decrypt(""))
            }
            scheduleExpiry(context, placementId, window[1])
            return
        }
        // Otherwise, as when windowEnd matches or the window lies ahead, caching stops and today's
        // window is reapplied; a null window makes applyCacheWindow cache at once.
        getInstance().cancelAutoCache(context, placementId)
        applyCacheWindow(context, placementId, config.findTodayWindow(Clock.now()))
    }

    private fun getCacheIntent(placementId: Int): PendingIntent? {
        return cacheIntents[placementId]
    }

    /**
     * Start auto cache for the placement, expiring at the given time.
     *
     * @param context Application context
     * @param placementId Ads placement id
     * @param adTime Absolute time at which auto cache expires
     */
    fun updateCacheTime(context: Context, placementId: Int, adTime: Long) {
        // Ignored for placements without a config, so a call after setCacheConfig removed the
        // entry does nothing.
        if (!cacheConfigs.containsKey(placementId)) {
            return
        }
        when {
            // A future adTime caches until adTime; a past adTime recomputes the next window
            // instead; adTime of zero or less caches with no expiry.
            adTime > 0 -> {
                val nowTs = Clock.now()
                // Cache until adTime
                if (adTime > nowTs) {
                    getInstance().scheduleAutoCache(context, placementId)
                    getInstance().scheduleExpiry(context, placementId, adTime)
                } else {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.error(AdSlot(placementId), StringFog.decrypt(""))
                    }
                    val config = cacheConfigs[placementId] ?: return  // should not happen here
                    applyCacheWindow(context, placementId, config.findNextWindow(nowTs))
                }
            }
            else -> {
                getInstance().scheduleAutoCache(context, placementId)
            }
        }
    }

    /**
     * Run auto cache policy... Check and request new ad when necessary.
     *
     * @param context Application context
     * @param placementId Ads placement id
     */
    fun runAutoCache(context: Context, placementId: Int) {
        // Also returns without rescheduling when the source or config is missing, which ends the
        // repeating check.
        if (cacheIntents.containsKey(placementId).not()) {
            return  // not scheduled yet
        }

        val adSource = ArmadaManager.getInstance().findAdsSource(placementId)
        val cacheConfig = cacheConfigs[placementId]

        if (adSource != null && cacheConfig != null) {
            if (ArmadaManager.sDebugMode) {
                AppLog.info(AdSlot(placementId), StringFog.decrypt("") + Process.myPid())
            }

            // Positive response time: wait at least that long before checking again
            val maxResponseTime = adSource.maxResponseTime()
            // Example: maxResponseTime 120000 becomes an interval of 300000 after the floor;
            // 600000 stays 600000.
            if (maxResponseTime > 0L) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.info(AdSlot(placementId), StringFog.decrypt("") + maxResponseTime + StringFog.decrypt(""))
                }
                retryCounts[placementId] = 0
                val interval = maxResponseTime.coerceAtLeast(defaultIntervalMs)

                scheduleDelayedCache(context, placementId, interval)
            } else {
                // Every path through this branch reschedules, including out-of-window and
                // over-limit runs, using this delay unless the hourly backoff replaces it.
                var delayMillis = defaultIntervalMs
                val retryCount = retryCounts[placementId] ?: 0

                // Is current time in window?
                var inWindow = true
                val nowTs = Clock.now()
                val scheduled = cacheConfig.findNextWindow(Clock.now())
                // Outside means the start is still ahead or the end has passed; a null window
                // counts as inside.
                if (scheduled != null && (scheduled[0] > nowTs || scheduled[1] < nowTs)) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.error(AdSlot(placementId), StringFog.decrypt(""))
                    }
                    inWindow = false
                }

                // Check request limit
                if (cacheConfig.limit > 0 && requestCounter.count(placementId) >= cacheConfig.limit) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.info(AdSlot(placementId), StringFog.decrypt("") + cacheConfig.limit)
                    }
                    // A limit of zero or less means no limit; once the counter reaches the limit,
                    // no request is made but the check is still rescheduled.
                    inWindow = false
                }

                // Trigger auto cache
                if (inWindow) {
                    // Trace with 3 retries: counts 0, 1 and 2 each trigger a request and become 1,
                    // 2 and 3; the next run sees 3, resets it to 0 and waits an hour.
                    if (retryCount < maxAutoCacheRetries) {
                        if (ArmadaManager.sDebugMode) {
                            AppLog.info(AdSlot(placementId), StringFog.decrypt(""))
                        }
                        ArmadaManager.getInstance().triggerAutoCache(context, placementId)
                        // The count returns to 0 only on a positive maxResponseTime or after the
                        // hourly backoff.
                        retryCounts[placementId] = retryCount + 1
                        requestCounter.increment(placementId)
                    } else {
                        if (ArmadaManager.sDebugMode) {
                            AppLog.warn(AdSlot(placementId), StringFog.decrypt(""))
                        }
                        retryCounts[placementId] = 0
                        delayMillis = 60L * 60 * 1000  // retry in 1 hour
                    }
                }

                // Schedule next check
                scheduleDelayedCache(context, placementId, delayMillis)
            }
        }
    }

}
