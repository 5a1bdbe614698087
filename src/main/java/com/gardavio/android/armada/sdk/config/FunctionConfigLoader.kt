/*
 * Schedules and runs batched fetches of function configs for ids that have none yet. A receiver
 * registered at construction turns broadcasts into a debounced refresh posted on the main-thread
 * handler. refresh fills pendingIds from the updater when the set is empty, enforces a two-minute
 * minimum between runs, and then calls loadPendingBatch directly or on a shared single-thread
 * executor. loadPendingBatch takes two ids at a time, asks the updater for each, and recurses
 * until the queue is empty or a batch fails with retry disabled.
 */
package com.gardavio.android.armada.sdk.config

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.AppLog
import java.util.Arrays
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class FunctionConfigLoader(context: Context, private val updater: FunctionConfigUpdater) {

    /**
     * Keeps the application context so the long-lived receiver registration does not hold on to an
     * activity.
     */
    private val context = context.applicationContext

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Starting at construction time means any refresh within the first two minutes returns before
     * loading.
     */
    var lastRunTime = System.currentTimeMillis()

    /**
     * A copy-on-write set, since refresh may touch it on the main thread while loadPendingBatch
     * runs on the executor. Duplicates collapse, so an id is queued at most once.
     */
    val pendingIds = CopyOnWriteArraySet<Int>()
    /**
     * Holds the last batch taken, sized to batchSize, with null in any slot the queue could not
     * fill. It is unset until the first load.
     */
    lateinit var pendingBatch: Array<Int?>

    val refreshTask = Runnable { refresh() }
    val receiver: BroadcastReceiver = ActionReceiver()
    var lastAction: String? = null

    private inner class ActionReceiver : BroadcastReceiver() {
        /**
         * Every matching action removes any refresh already waiting before posting a new one, so a
         * burst of broadcasts produces a single refresh after the last of them.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (ArmadaManager.sDebugMode) {
                AppLog.info(FunctionConfigLoader.tag, StringFog.decrypt("") + action)
            }

            lastAction = action
            when (action) {
                StringFog.decrypt(""), StringFog.decrypt("") -> {
                    // The int extra defaults to 4 when absent, so only an explicit 3 schedules a
                    // refresh here.
                    if (intent.getIntExtra(StringFog.decrypt(""), 4) == 3) {
                        handler.removeCallbacks(refreshTask)
                        handler.postDelayed(refreshTask, TimeUnit.SECONDS.toMillis(10))
                    }
                }

                StringFog.decrypt("") -> {
                    handler.removeCallbacks(refreshTask)
                    handler.postDelayed(refreshTask, TimeUnit.SECONDS.toMillis(5))
                }

                StringFog.decrypt("") -> {
                    // Only a false value, including an absent extra, schedules the refresh.
                    val isAppActive = intent.getBooleanExtra(StringFog.decrypt(""), false)
                    if (!isAppActive) {
                        handler.removeCallbacks(refreshTask)
                        handler.postDelayed(refreshTask, TimeUnit.SECONDS.toMillis(10))
                    }
                }

                StringFog.decrypt("") -> {
                    handler.removeCallbacks(refreshTask)
                    // TimeUnit.MILLISECONDS.toMillis(500) is simply 500 ms, the shortest delay of
                    // the four cases.
                    handler.postDelayed(refreshTask, TimeUnit.MILLISECONDS.toMillis(500))
                }

            }
        }

    }

    init {
        registerReceivers()
    }

    /**
     * Returns nothing; it only moves loadPendingBatch off the calling thread.
     */
    @SuppressLint("StaticFieldLeak")
    private inner class LoadTask : AsyncTask<Any, Any, String>() {
        override fun doInBackground(vararg params: Any): String? {
            loadPendingBatch()
            return null
        }

    }

    companion object {

        private val tag = FunctionConfigLoader::class.java.simpleName

        /**
         * One thread serves every loader instance, so background loads never overlap and run in
         * submission order.
         */
        private val executor = Executors.newSingleThreadExecutor()

        /**
         * Two minutes, that is 120000 ms, is the least gap refresh allows between the starts of
         * two loads.
         */
        private var minIntervalMillis = TimeUnit.MINUTES.toMillis(2)
        var runSynchronously = false
        /**
         * With batchSize 2 and retryEnabled false, a failed batch stops the chain and leaves the
         * remaining ids queued.
         */
        private var batchSize = 2
        var retryEnabled = false
    }

    /**
     * The queue is rebuilt from the updater only when it is empty, so leftover ids from a stopped
     * chain are served before any newly missing ones are noticed.
     */
    fun refresh() {
        if (pendingIds.isEmpty()) {
            val configs = updater.functionConfigs
            if (ArmadaManager.sDebugMode) {
                AppLog.info(tag, StringFog.decrypt("") + configs)
            }
            if (configs.isEmpty()) {
                return
            }
            // queue every id that has no usable config yet
            pendingIds.addAll(configs.filterValues { it == null || it.functionConfig == null }.keys)
        }

        // Ids queued above stay queued even when this check returns early, so they wait for a
        // later call. For example, a last run 60000 ms ago returns here.
        val waitingTime = System.currentTimeMillis() - lastRunTime
        if (waitingTime < minIntervalMillis) {
            if (ArmadaManager.sDebugMode) {
                AppLog.info(tag, StringFog.decrypt(""))
            }
            return
        }

        if (pendingIds.isEmpty()) {
            if (ArmadaManager.sDebugMode) {
                AppLog.info(tag, StringFog.decrypt(""))
            }
            return
        }

        // The timestamp is taken before loading starts, so the interval counts from the start of a
        // run rather than its end.
        lastRunTime = System.currentTimeMillis()

        // With runSynchronously set, the whole recursive load runs on the caller's thread, which
        // is the main thread when the call is posted by the receiver.
        if (runSynchronously) {
            loadPendingBatch()
        } else {
            LoadTask().executeOnExecutor(executor)
        }
    }

    /**
     * Returns whether the last batch processed had a failure. Ids are removed from the queue
     * before they are fetched, so a failed id is not queued again here. refresh queues it again
     * only once the set is empty.
     */
    fun loadPendingBatch(): Boolean {
        val ids = arrayOfNulls<Int>(batchSize)
        val iterator = pendingIds.iterator()
        var count = 0
        val addedInt = arrayListOf<Int>()

        // For example, with the queue {1, 2, 3, 4, 5} the batches are [1, 2], then [3, 4], then
        // [5, null].
        while (iterator.hasNext() && count < batchSize) {
            ids[count] = iterator.next()
            addedInt.add(ids[count]!!)
            count++
        }

        if (!addedInt.isEmpty()) {
            addedInt.forEach { pendingIds.remove(it) }
        }

        pendingBatch = ids

        if (ArmadaManager.sDebugMode) {
            AppLog.info(tag, StringFog.decrypt("") + Arrays.toString(pendingBatch))
            AppLog.info(tag, StringFog.decrypt("") + pendingIds)
        }

        var hasError = false
        for (adId in pendingBatch) {
            if (adId == null) continue
            val config = updater.fetchFunctionConfig(adId)
            // A batch counts as failed when any fetched config still has no functionConfig.
            if (config.functionConfig == null) {
                hasError = true
            }
        }

        // continue with the next batch unless this one failed and retrying is off
        if ((!hasError || retryEnabled) && !pendingIds.isEmpty()) {
            // The recursion goes one level deeper per batch of two, so its depth grows with the
            // queue length.
            return loadPendingBatch()
        }

        return hasError
    }

    /**
     * Emptying the queue makes the next refresh rebuild it from the updater's current configs.
     */
    fun clearPending() {
        lastAction = ""
        pendingIds.clear()
    }

    private fun registerReceivers() {
        // All five registrations share one receiver, and onReceive tells the actions apart.
        context.registerReceiver(receiver, IntentFilter(StringFog.decrypt("")))
        context.registerReceiver(receiver, IntentFilter(StringFog.decrypt("")))
        context.registerReceiver(receiver, IntentFilter(StringFog.decrypt("")))
        context.registerReceiver(receiver, IntentFilter(StringFog.decrypt("")))
        context.registerReceiver(receiver, IntentFilter(StringFog.decrypt("")))
    }

}
