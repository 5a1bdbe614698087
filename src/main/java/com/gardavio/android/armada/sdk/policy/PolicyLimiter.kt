/*
 * Limits how often events may happen per key by keeping, for each PolicyEvent kind, an in-memory
 * list of PolicyRecord entries sorted by time and mirrored to a content provider. The constructor
 * chooses policies from the settings or from built-in defaults, and the record cache loads from
 * the provider on first use, holding records from the last day. recordEvent and removeEvents
 * change the cache under the instance lock, then post the matching provider insert or delete to a
 * background thread, so the cache is current before storage is. checkPolicy and checkLoadPolicy
 * compare cache counts against the policy limits, copy each figure into the caller's loggerBundle,
 * and return false at the first limit reached.
 */
package com.gardavio.android.armada.sdk.policy

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.AppLog

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList
import java.util.concurrent.TimeUnit

/**
 * Every read or write of the event lists goes through synchronized(this), so all of them share one
 * lock with setPolicies.
 */
class PolicyLimiter(val context: Context, val materialSettings: IMaterialSettings) {

    /**
     * Keyed by the same key string passed to the checks and to recordEvent; a key with no entry
     * here is never limited.
     */
    val policies = mutableMapOf<String, PolicyState>()
    /**
     * Built on first access, and its provider queries run on whichever thread touches it first. A
     * list is put in the map for every PolicyEvent before its query runs, so eventRecords[event]
     * finds a list even when loading fails. Columns are read as key, value, type, path and time,
     * in the PolicyRecord constructor order. The counting code below relies on each list being in
     * ascending time order.
     */
    private val eventRecords by lazy {
        val map = HashMap<PolicyEvent, LinkedList<PolicyRecord>>()
        PolicyEvent.values().forEach { event ->
            val list = LinkedList<PolicyRecord>()
            map[event] = list
            // A failing query leaves only that event's list empty; the remaining events still
            // load.
            try {
                context.contentResolver.query(
                    event.getUri(context),
                    arrayOf(
                        StringFog.decrypt(""),
                        StringFog.decrypt(""),
                        StringFog.decrypt(""),
                        StringFog.decrypt(""),
                        StringFog.decrypt(""),
                    ),
                    StringFog.decrypt("") + (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)),
                    null,
                    StringFog.decrypt("")
                )?.apply {
                    // An empty cursor makes moveToFirst return false, so nothing is added.
                    if (moveToFirst()) {
                        do {
                            list.add(
                                PolicyRecord(
                                    getString(0),
                                    getString(1),
                                    getInt(2),
                                    getString(3),
                                    getLong(4)
                                )
                            )
                        } while (moveToNext())
                    }
                    close()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        map
    }
    /**
     * One background thread, started on the first removeEvents or recordEvent; posted provider
     * writes run on it one at a time, in the order they were posted.
     */
    private val handler by lazy {
        val thread = HandlerThread(StringFog.decrypt(""))
        thread.start()
        Handler(thread.looper)
    }

    /**
     * The settings policy is used only when it is non-empty and PolicyLoader.isResponseOk accepts
     * it; either way, sDataCollect records which branch was taken.
     */
    init {
        val policy = materialSettings.policy
        if (policy != null && !TextUtils.isEmpty(policy) &&
            PolicyLoader.isResponseOk(policy)
        ) {
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(""),
                hashMapOf(
                    StringFog.decrypt("") to policy
                )
            )
            //使用配置中的policy数据初始化策略
            policies.putAll(PolicyLoader.parsePolicyMap(policy))
        } else {
            //使用默认policy数据初始化策略
            ArmadaManager.sDataCollect?.recordData(
                StringFog.decrypt(""),
                hashMapOf(
                    StringFog.decrypt("") to StringFog.decrypt("")
                )
            )
            // Default example: fastClickSeconds 1 only switches the fast-click check on, which
            // then allows 2 per day. A request cap of 25 applies per 1800 s. Requests must be 15 s
            // apart, with 40 impressions and 20 clicks per day.
            policies[StringFog.decrypt("")] = (
                    PolicyState().apply {
                        fastClickSeconds = 1L
                        maxFastClicks = 2
                        entries.add(
                            PolicyState.PolicyEntry().apply {
                                periodSeconds = 1800L
                                maxRequests = 25
                            }
                        )
                        requestIntervalSeconds = 15L
                        maxImpressions = 40
                        maxClicks = 20
                    })
            // This default caps only daily impressions at 60; the other fields keep PolicyState's
            // own defaults.
            policies[StringFog.decrypt("")] = (
                    PolicyState().apply {
                        maxImpressions = 60
                    })
        }
        // The remote fetch is started only when a token is present; until then the policies chosen
        // above stay in use.
        if (ArmadaManager.sUtility?.token != null) {
            PolicyLoader.fetchPolicy(context, materialSettings)
        }
    }

    /**
     * The map is emptied before the copy, so keys missing from the new map stop being limited.
     */
    fun setPolicies(policies: Map<String, PolicyState>) {
        synchronized(this) {
            this.policies.clear()
            this.policies.putAll(policies)
        }
    }

    /**
     * Returns 0 when the key has no policy.
     */
    fun getIntervalSeconds(key: String) = policies[key]?.fastClickSeconds ?: 0L

    /**
     * Runs the fast-click, impression and click checks, in that order, each over the last day, and
     * returns false at the first count that reaches its limit. A limit of 0 or less skips its
     * check. Example: with maxClicks 20 and 20 clicks recorded for this key in the past 24 hours,
     * 20 >= 20 gives false.
     */
    fun checkPolicy(
        key: String,
        type: Int,
        value: String,
        path: String,
        loggerBundle: HashMap<String, Any>
    ): Boolean {
        // The return inside run leaves checkPolicy itself, so an unknown key is allowed after only
        // the flag is written.
        val policy = policies[key] ?: run {
            loggerBundle[StringFog.decrypt("")] = false
            return true
        }
        loggerBundle[StringFog.decrypt("")] = true
        loggerBundle[StringFog.decrypt("")] = policy.maxImpressions
        loggerBundle[StringFog.decrypt("")] = policy.maxClicks
        loggerBundle[StringFog.decrypt("")] = policy.maxFastClicks
        loggerBundle[StringFog.decrypt("")] = policy.fastClickSeconds
        loggerBundle[StringFog.decrypt("")] = policy.requestIntervalSeconds
        loggerBundle[StringFog.decrypt("")] = policy.entries.toString()

        //判断点击频次
        if (policy.fastClickSeconds > 0 && policy.maxFastClicks > 0) {
            val fastClickCount =
                countEvents(
                    PolicyEvent.FastClick,
                    key,
                    TimeUnit.DAYS.toMillis(1)
                )
            loggerBundle[StringFog.decrypt("")] = fastClickCount
            if (fastClickCount >= policy.maxFastClicks) {
                loggerBundle[StringFog.decrypt("")] =
                    StringFog.decrypt("")
                return false
            }
        }
        //判断展示次数
        if (policy.maxImpressions > 0) {
            val impressionCount =
                countEvents(
                    PolicyEvent.Impression,
                    key,
                    TimeUnit.DAYS.toMillis(1)
                )
            loggerBundle[StringFog.decrypt("")] = impressionCount
            if (impressionCount >= policy.maxImpressions) {
                loggerBundle[StringFog.decrypt("")] =
                    StringFog.decrypt("")
                return false
            }
        }
        //判断点击次数
        if (policy.maxClicks > 0) {
            val clickCount =
                countEvents(
                    PolicyEvent.Click,
                    key,
                    TimeUnit.DAYS.toMillis(1)
                )
            loggerBundle[StringFog.decrypt("")] = clickCount
            if (clickCount >= policy.maxClicks) {
                loggerBundle[StringFog.decrypt("")] =
                    StringFog.decrypt("")
                return false
            }
        }
        return true
    }

    /**
     * Like checkPolicy, but the request-period and request-interval checks run between the
     * fast-click and impression checks. Because it returns at the first failure, counts for later
     * checks are not written to loggerBundle.
     */
    fun checkLoadPolicy(
        key: String,
        type: Int,
        value: String,
        path: String,
        loggerBundle: HashMap<String, Any>
    ): Boolean {
        val policy = policies[key] ?: run {
            loggerBundle[StringFog.decrypt("")] = false
            return true
        }
        loggerBundle[StringFog.decrypt("")] = true
        loggerBundle[StringFog.decrypt("")] = policy.maxImpressions
        loggerBundle[StringFog.decrypt("")] = policy.maxClicks
        loggerBundle[StringFog.decrypt("")] = policy.maxFastClicks
        loggerBundle[StringFog.decrypt("")] = policy.fastClickSeconds
        loggerBundle[StringFog.decrypt("")] = policy.requestIntervalSeconds
        loggerBundle[StringFog.decrypt("")] = policy.entries.toString()

        if (ArmadaManager.sDebugMode) {
            AppLog.debug(
                StringFog.decrypt("") + key
                        + StringFog.decrypt("")
            )
        }
        //判断点击频次
        if (policy.fastClickSeconds > 0 && policy.maxFastClicks > 0) {
            val fastClickCount =
                countEvents(
                    PolicyEvent.FastClick,
                    key,
                    TimeUnit.DAYS.toMillis(1)
                )
            if (ArmadaManager.sDebugMode)
                AppLog.debug(
                    key + StringFog.decrypt("") + fastClickCount
                            + StringFog.decrypt(""))
            loggerBundle[StringFog.decrypt("")] = fastClickCount
            if (fastClickCount >= policy.maxFastClicks) {
                loggerBundle[StringFog.decrypt("")] =
                    StringFog.decrypt("")
                return false
            }
        }
        //判断请求周期策略
        if (policy.entries.isNotEmpty()) {
            for (entry in policy.entries) {
                if (entry.periodSeconds > 0 && entry.maxRequests > 0) {
                    // periodSeconds is turned into milliseconds. Example: with period 1800 and max
                    // 25, 25 requests for this key in the last 30 minutes give false.
                    val requestCount =
                        countEvents(
                            PolicyEvent.Request,
                            key,
                            entry.periodSeconds * 1000
                        )
                    if (ArmadaManager.sDebugMode)
                        AppLog.debug(
                            key + StringFog.decrypt("")
                                    + requestCount
                                    + StringFog.decrypt("") + entry.periodSeconds + ""
                        )
                    loggerBundle[StringFog.decrypt("")] = requestCount
                    if (requestCount >= entry.maxRequests) {
                        loggerBundle[StringFog.decrypt("")] =
                            StringFog.decrypt("")
                        return false
                    }
                }
            }
        }
        //判断请求间隔策略
        if (policy.requestIntervalSeconds > 0) {
            // Spacing is matched by type, value and path, not by key, so different keys with the
            // same triple share one interval.
            val lastRequestTime =
                getLastEventTime(
                    PolicyEvent.Request,
                    type,
                    value,
                    path
                )
            val interval = System.currentTimeMillis() - lastRequestTime
            if (ArmadaManager.sDebugMode)
                AppLog.debug(
                    key + " " + path +
                            StringFog.decrypt("") + interval
                            + StringFog.decrypt("")
                )
            loggerBundle[StringFog.decrypt("")] = interval
            // With no earlier request the time is 0 and the check passes. Example: with a 15 s
            // interval and the last request 9 s ago, 9000 < 15000 gives false.
            if (lastRequestTime > 0 && interval < policy.requestIntervalSeconds * 1000) {
                loggerBundle[StringFog.decrypt("")] =
                    StringFog.decrypt("")
                return false
            }
        }
        //判断展示次数
        if (policy.maxImpressions > 0) {
            val impressionCount =
                countEvents(
                    PolicyEvent.Impression,
                    key,
                    TimeUnit.DAYS.toMillis(1)
                )
            if (ArmadaManager.sDebugMode)
                AppLog.debug(
                    key + StringFog.decrypt("") + impressionCount
                            + StringFog.decrypt("")
                )
            loggerBundle[StringFog.decrypt("")] = impressionCount
            if (impressionCount >= policy.maxImpressions) {
                loggerBundle[StringFog.decrypt("")] =
                    StringFog.decrypt("")
                return false
            }
        }
        //判断点击次数
        if (policy.maxClicks > 0) {
            val clickCount =
                countEvents(
                    PolicyEvent.Click,
                    key,
                    TimeUnit.DAYS.toMillis(1)
                )
            if (ArmadaManager.sDebugMode)
                AppLog.debug(
                    key + StringFog.decrypt("") + clickCount
                            + StringFog.decrypt("")
                )
            loggerBundle[StringFog.decrypt("")] = clickCount
            if (clickCount >= policy.maxClicks) {
                loggerBundle[StringFog.decrypt("")] =
                    StringFog.decrypt("")
                return false
            }
        }
        return true
    }

    /**
     * Walks from newest to oldest and stops at the first record at or before the cutoff. Records
     * of other keys inside the window are skipped without stopping the walk. A missing list gives
     * 0.
     */
    fun countEvents(
        event: PolicyEvent,
        key: String,
        interval: Long
    ) = synchronized(this) {
        var count = 0
        val baseTime = System.currentTimeMillis() - interval
        eventRecords[event]?.descendingIterator()?.apply {
            while (hasNext()) {
                val record = next()
                if (record.time > baseTime && record.key == key) {
                    count++
                } else if (record.time <= baseTime) {
                    break
                }
            }
        }
        count
    }

    /**
     * Same walk as countEvents, but a record counts only when its type, value and path all match.
     */
    fun countMatchingEvents(
        event: PolicyEvent,
        type: Int,
        value: String,
        path: String,
        interval: Long
    ) = synchronized(this) {
        var count = 0
        val baseTime = System.currentTimeMillis() - interval
        eventRecords[event]?.descendingIterator()?.apply {
            while (hasNext()) {
                val record = next()
                if (record.time > baseTime &&
                    record.type == type &&
                    record.value == value &&
                    record.path == path
                ) {
                    count++
                } else if (record.time <= baseTime) {
                    break
                }
            }
        }
        count
    }

    /**
     * Returns the time of the newest record matching type, value and path, with no time cutoff, or
     * 0 when none matches.
     */
    fun getLastEventTime(
        event: PolicyEvent,
        type: Int,
        value: String,
        path: String
    ) = synchronized(this) {
        var lastRequestTime = 0L
        eventRecords[event]?.descendingIterator()?.apply {
            while (hasNext()) {
                val record = next()
                if (record.type == type &&
                    record.value == value &&
                    record.path == path
                ) {
                    lastRequestTime = record.time
                    break
                }
            }
        }
        lastRequestTime
    }

    /**
     * Remove the events matching the given type, value and path
     */
    fun removeEvents(event: PolicyEvent, type: Int, value: String, path: String) {
        // Matches are gathered first and removed afterwards, so the list is not changed while
        // forEach walks it.
        synchronized(this) {
            eventRecords[event]?.apply {
                val removeList = ArrayList<PolicyRecord>()
                forEach { record ->
                    if (record.type == type &&
                        record.value == value &&
                        record.path == path
                    ) {
                        removeList.add(record)
                    }
                }
                removeAll(removeList)
            }
        }
        // The provider delete runs later on the handler thread, with type, value and path as its
        // selection arguments in that order.
        handler.post {
            context.contentResolver.delete(
                event.getUri(context),
                StringFog.decrypt(""),
                arrayOf(type.toString(), value, path)
            )
        }
    }

    /**
     * Record the history of the events happen
     */
    fun recordEvent(
        event: PolicyEvent,
        key: String,
        value: String,
        type: Int,
        path: String
    ) {
        // The timestamp is taken before the lock. A caller that waits longer for the lock can hold
        // an earlier time than a record already inserted, which is why the record is placed by
        // time instead of appended.
        val record =
            PolicyRecord(
                key,
                value,
                type,
                path,
                System.currentTimeMillis()
            )
        synchronized(this) {
            eventRecords[event]?.let { list ->
                trimExpiredEvents(list)
                insertSortedEvent(list, record)
            }
        }
        handler.post {
            // The row is inserted, then provider rows older than one day, measured when the task
            // runs, are deleted.
            context.contentResolver.insert(event.getUri(context), record.toContentValues())
            context.contentResolver.delete(
                event.getUri(context),
                StringFog.decrypt("") + (System.currentTimeMillis() - TimeUnit.DAYS.toMillis(
                    1
                )),
                null
            )
        }
    }

    /**
     * The list is ascending, so expired records sit at its head. It counts the leading records
     * older than the cutoff, then calls remove() that many times to drop the head. A record
     * exactly at the cutoff is kept here, though countEvents no longer counts it.
     */
    private fun trimExpiredEvents(list: LinkedList<PolicyRecord>?) {
        list?.apply {
            val baseTime = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)
            var removeCount = 0
            for (record in this) {
                if (record.time < baseTime) {
                    removeCount++
                } else {
                    break
                }
            }
            if (removeCount > 0) {
                for (i in 1..removeCount) {
                    remove()
                }
            }
        }
    }

    /**
     * Keeps ascending time order. Example: inserting 25 into times 10, 20, 30 skips both fast
     * paths, and the loop finds 30 at index 2 and inserts there. Inserting 20 lands after the
     * existing 20, so equal times keep arrival order, except when the time equals the first
     * record's time and not the last's, where addFirst puts it in front.
     */
    private fun insertSortedEvent(list: LinkedList<PolicyRecord>?, record: PolicyRecord) {
        list?.apply {
            val targetTime = record.time
            if (isEmpty()) {
                add(record)
            } else if (last.time <= targetTime) {
                add(record)
            } else if (first.time >= targetTime) {
                addFirst(record)
            } else {
                // insert before the first record that is newer than this one
                for (i in 0 until size) {
                    if (this[i].time > targetTime) {
                        add(i, record)
                        break
                    }
                }
            }
        }
    }
}
