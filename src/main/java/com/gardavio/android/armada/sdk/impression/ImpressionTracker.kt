/*
 * Counts ad clicks, shows and two further event kinds per placement and network, with an optional
 * key, by writing rows through ImpClkContentProvider URIs, and answers whether another click or
 * show is allowed. Click and show timestamps are loaded from the provider once per key into
 * in-memory maps; the record methods append to that cached list, insert a row, then delete rows
 * older than 24 hours. The allow methods check only the cached list against a quota and a minimum
 * gap. Extra and secondary events are not cached: they are inserted the same way and counted by a
 * fresh provider query each time.
 */
package com.gardavio.android.armada.sdk.impression

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.utility.Clock
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ImpressionTracker constructor(private val context: Context) {

    /**
     * Click timestamps per buildKey value, filled on first use by loadFirstTimestamps and then
     * appended by recordClick; entries are never removed from the map.
     */
    private val cacheOne: MutableMap<String, LinkedList<Long>> = HashMap()
    /**
     * Show timestamps per buildKey value, handled by loadSecondTimestamps and recordShow the same
     * way as cacheOne.
     */
    private val cacheTwo: MutableMap<String, LinkedList<Long>> = HashMap()

    private fun buildKey(placement: String, network: String, key: String): String {
        return placement + StringFog.decrypt("") + network + StringFog.decrypt("") + key
    }

    /**
     * Removes, in place, every timestamp strictly below threshold. Matches are collected first so
     * the list is not changed while forEach walks it. Example: [100, 500, 900] with threshold 500
     * becomes [500, 900].
     */
    private fun removeExpired(list: LinkedList<Long>, threshold: Long) {
        val temp = mutableListOf<Long>()
        list.forEach { timestamp ->
            if (timestamp < threshold) {
                temp.add(timestamp)
            }
        }
        list.removeAll(temp)
    }

    /**
     * Returns the cached list object itself, so changes callers make to it persist in cacheOne. On
     * a miss it queries the click URI; if the query throws or returns no cursor, an empty list is
     * still cached, and the provider is not asked again for that key while this instance lives.
     */
    private fun loadFirstTimestamps(placement: String, network: String, key: String): LinkedList<Long> {
        val cacheKey = buildKey(placement, network, key)
        cacheOne[cacheKey]?.let { return it }
        val list = LinkedList<Long>()
        val uri = ImpClkContentProvider.getClickUri(context)
        val projection = arrayOf(StringFog.decrypt(""))
        // An empty key selects the two-argument form, so the rows matched do not depend on a key
        // value.
        val (selection, args) = if (!key.isEmpty()) {
            StringFog.decrypt("") to arrayOf(placement, network, key)
        } else {
            StringFog.decrypt("") to arrayOf(placement, network)
        }
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(uri, projection, selection, args, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        cursor?.let {
            if (it.moveToFirst()) {
                // If reading fails partway, the timestamps read so far are kept and the cursor is
                // still closed.
                try {
                    do {
                        list.add(it.getLong(0))
                    } while (it.moveToNext())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            it.close()
        }
        cacheOne[cacheKey] = list
        return list
    }

    /**
     * Mirrors loadFirstTimestamps for the show URI and cacheTwo.
     */
    private fun loadSecondTimestamps(placement: String, network: String, key: String): LinkedList<Long> {
        val cacheKey = buildKey(placement, network, key)
        cacheTwo[cacheKey]?.let { return it }
        val list = LinkedList<Long>()
        val uri = ImpClkContentProvider.getShowUri(context)
        val projection = arrayOf(StringFog.decrypt(""))
        val (selection, args) = if (!key.isEmpty()) {
            StringFog.decrypt("") to arrayOf(placement, network, key)
        } else {
            StringFog.decrypt("") to arrayOf(placement, network)
        }
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(uri, projection, selection, args, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        cursor?.let {
            if (it.moveToFirst()) {
                try {
                    do {
                        list.add(it.getLong(0))
                    } while (it.moveToNext())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            it.close()
        }
        cacheTwo[cacheKey] = list
        return list
    }

    /**
     * Order matters: the cache gets the new timestamp and is pruned before the provider is
     * written, so allowClickKeyed sees the click even if insert or delete throws, since neither
     * call is caught here.
     */
    fun recordClick(placement: String, network: String, key: String = "") {
        val now = Clock.currentTimeMillis()
        val threshold = now - intervalMillis
        val list = loadFirstTimestamps(placement, network, key)
        // now is never below threshold, so the pruning on the next line always keeps the new
        // entry.
        list.add(now)
        removeExpired(list, threshold)
        val uri = ImpClkContentProvider.getClickUri(context)
        val values = ContentValues()
        values.put(StringFog.decrypt(""), placement)
        values.put(StringFog.decrypt(""), network)
        values.put(StringFog.decrypt(""), key)
        values.put(StringFog.decrypt(""), now)
        context.contentResolver.insert(uri, values)
        // The cutoff number is concatenated into the where text rather than passed as a selection
        // argument.
        val where = StringFog.decrypt("") + threshold
        context.contentResolver.delete(uri, where, null)
    }

    fun recordClickDefault(placement: String, network: String) {
        recordClick(placement, network)
    }

    fun recordShow(placement: String, network: String, key: String = "") {
        val now = Clock.currentTimeMillis()
        val threshold = now - intervalMillis
        val list = loadSecondTimestamps(placement, network, key)
        list.add(now)
        removeExpired(list, threshold)
        val uri = ImpClkContentProvider.getShowUri(context)
        val values = ContentValues()
        values.put(StringFog.decrypt(""), placement)
        values.put(StringFog.decrypt(""), network)
        values.put(StringFog.decrypt(""), key)
        values.put(StringFog.decrypt(""), now)
        context.contentResolver.insert(uri, values)
        val where = StringFog.decrypt("") + threshold
        context.contentResolver.delete(uri, where, null)
    }

    fun allowClick(placement: String, network: String, quota: Int, windowSeconds: Int): Boolean {
        return allowClickKeyed(placement, network, "", quota, windowSeconds)
    }

    /**
     * Returns false if the newest click in the last 24 hours is less than windowSeconds old, or if
     * the count in that span has reached quota; a quota of 0 or less disables the count check.
     * Example: quota 3, window 60, clicks 300 s and 120 s ago gives size 2 and a 120 s gap, so
     * true; a further click 30 s ago makes it false on the gap.
     */
    fun allowClickKeyed(placement: String, network: String, key: String, quota: Int, windowSeconds: Int): Boolean {
        val threshold = Clock.currentTimeMillis() - intervalMillis
        val list = loadFirstTimestamps(placement, network, key)
        // Pruning a copy leaves the shared cached list untouched.
        val filtered = LinkedList<Long>(list)
        removeExpired(filtered, threshold)
        var allowed = true
        if (!filtered.isEmpty()) {
            Collections.sort(filtered)
            val size = filtered.size
            val last = filtered.last
            val now = Clock.currentTimeMillis()
            // windowSeconds is multiplied by a Long, so the product is computed as Long. A last
            // value of 0 or less skips the gap check.
            if (last > 0 && now - last < windowSeconds * secondMillis) {
                allowed = false
            }
            if (quota > 0 && size >= quota) {
                allowed = false
            }
        }
        return allowed
    }

    fun allowShow(placement: String, network: String, quota: Int, windowSeconds: Int): Boolean {
        return allowShowKeyed(placement, network, "", quota, windowSeconds)
    }

    /**
     * Same rule as allowClickKeyed, applied to the cached show timestamps.
     */
    fun allowShowKeyed(placement: String, network: String, key: String, quota: Int, windowSeconds: Int): Boolean {
        val threshold = Clock.currentTimeMillis() - intervalMillis
        val list = loadSecondTimestamps(placement, network, key)
        val filtered = LinkedList<Long>(list)
        removeExpired(filtered, threshold)
        var allowed = true
        if (!filtered.isEmpty()) {
            Collections.sort(filtered)
            val size = filtered.size
            val last = filtered.last
            val now = Clock.currentTimeMillis()
            if (last > 0 && now - last < windowSeconds * secondMillis) {
                allowed = false
            }
            if (quota > 0 && size >= quota) {
                allowed = false
            }
        }
        return allowed
    }

    fun recordShowDefault(placement: String, network: String) {
        recordShow(placement, network)
    }

    /**
     * Deletes only rows behind the extra URI; cacheOne and cacheTwo are not touched.
     */
    fun clearRecords(placement: String, network: String, key: String) {
        val uri = ImpClkContentProvider.getExtraUri(context)
        val (selection, args) = if (!key.isEmpty()) {
            StringFog.decrypt("") to arrayOf(placement, network, key)
        } else {
            StringFog.decrypt("") to arrayOf(placement, network)
        }
        context.contentResolver.delete(uri, selection, args)
    }

    /**
     * A null data value is stored as an empty string. Rows older than 24 hours are deleted after
     * each insert, so counts over longer spans only see the last day.
     */
    fun recordWithExtra(placement: String, network: String, data: String?) {
        val value = data ?: ""
        val now = Clock.currentTimeMillis()
        val threshold = now - intervalMillis
        val uri = ImpClkContentProvider.getExtraUri(context)
        val values = ContentValues()
        values.put(StringFog.decrypt(""), placement)
        values.put(StringFog.decrypt(""), network)
        values.put(StringFog.decrypt(""), value)
        values.put(StringFog.decrypt(""), now)
        context.contentResolver.insert(uri, values)
        val where = StringFog.decrypt("") + threshold
        context.contentResolver.delete(uri, where, null)
    }

    // True only when the stored count since (now - recentMillis) is positive and at least minCount.
    fun hasReachedCount(placement: String, network: String, key: String?, minCount: Int, recentMillis: Long): Boolean {
        val value = key ?: ""
        // recentMillis is subtracted from the current time, and the resulting cutoff is
        // concatenated into the selection text.
        val time = Clock.currentTimeMillis() - recentMillis
        val uri = ImpClkContentProvider.getExtraUri(context)
        var result = false
        val projection = arrayOf(StringFog.decrypt(""))
        val (selection, args) = if (!value.isEmpty()) {
            StringFog.decrypt("") + time to arrayOf(placement, network, value)
        } else {
            StringFog.decrypt("") + time to arrayOf(placement, network)
        }
        var cursor: Cursor? = null
        try {
            // A failed query, a missing cursor or an empty result leaves result false.
            cursor = context.contentResolver.query(uri, projection, selection, args, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        cursor?.let {
            if (it.moveToFirst()) {
                try {
                    val count = it.getInt(0)
                    if (count > 0) {
                        result = count >= minCount
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            it.close()
        }
        return result
    }

    /**
     * Same insert-then-prune sequence as recordWithExtra, but against the secondary URI.
     */
    fun recordSecondary(placement: String, network: String, data: String?) {
        val value = data ?: ""
        val now = Clock.currentTimeMillis()
        val threshold = now - intervalMillis
        val uri = ImpClkContentProvider.getSecondaryUri(context)
        val values = ContentValues()
        values.put(StringFog.decrypt(""), placement)
        values.put(StringFog.decrypt(""), network)
        values.put(StringFog.decrypt(""), value)
        values.put(StringFog.decrypt(""), now)
        context.contentResolver.insert(uri, values)
        val where = StringFog.decrypt("") + threshold
        context.contentResolver.delete(uri, where, null)
    }

    /**
     * Returns column 0 of the first row as an Int, or 0 when the query fails, returns no cursor or
     * returns no rows. A null key is treated as empty and selects the two-argument form.
     */
    fun countRecent(placement: String, network: String, key: String?, recentMillis: Long): Int {
        val value = key ?: ""
        val time = Clock.currentTimeMillis() - recentMillis
        val uri = ImpClkContentProvider.getSecondaryUri(context)
        val projection = arrayOf(StringFog.decrypt(""))
        val (selection, args) = if (!value.isEmpty()) {
            StringFog.decrypt("") + StringFog.decrypt("") + time to arrayOf(placement, network, value)
        } else {
            StringFog.decrypt("") + StringFog.decrypt("") + time to arrayOf(placement, network)
        }
        var cursor: Cursor? = null
        try {
            cursor = context.contentResolver.query(uri, projection, selection, args, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        var result = 0
        cursor?.let {
            if (it.moveToFirst()) {
                try {
                    result = it.getInt(0)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            it.close()
        }
        return result
    }

    companion object {
        private const val secondMillis = 1000L
        /**
         * 86,400,000 ms is 24 hours. It is both the age past which stored rows are deleted and the
         * span the allow methods count within.
         */
        private const val intervalMillis = 24 * 60 * 60 * 1000L
        /**
         * One single-thread executor, created when the companion initializes and shared by every
         * tracker instance. No tracker method submits work to it; callers get it through
         * getExecutor.
         */
        private val executor = Executors.newSingleThreadExecutor()
        fun getExecutor(): ExecutorService {
            return executor
        }
    }
}
