/*
 * Keeps a process-wide registry that decides, per ad space id, whether its content may be shown,
 * and records each show. addAdSpace registers an id with a parser, and updateConfig and
 * startUpdateTask load that id's FunctionConfig list through a single-thread executor into
 * mConfigMap. isShowable checks the stored list against the current time, then against the last
 * show time and today's show count kept in Fluyt.sPrefs. onMaterialShow updates those two stored
 * values, so the interval and daily limit only take effect when it is called after each show.
 */
package com.android.fluyt.function

import android.text.format.DateUtils
import com.android.fluyt.sdk.Fluyt
import com.android.fluyt.utils.TLog
import com.beauty.shooting.girl.StringFog
import org.json.JSONArray
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class FunctionConfigManager private constructor() {

    /**
     * Ids registered through addAdSpace; startUpdateTask refreshes each one.
     */
    private val mAdSpace = HashSet<Int>()
    /**
     * Parser for each id, handed to every update task for that id and removed together with it.
     */
    private val mParseConfigs = ConcurrentHashMap<Int, IParseConfig>()
    // adId, config
    private val mConfigMap = ConcurrentHashMap<Int, List<FunctionConfig>>()

    /**
     * Only positive ids are registered; null, zero or negative ids are only logged. Adding an id
     * again replaces its parser.
     */
    fun addAdSpace(id: Int?) {
        if (id != null && id > 0) {
            mAdSpace.add(id)
            mParseConfigs[id] = FunctionConfigParser()
        } else {
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt("") + id)
            }
        }
    }

    /**
     * Counts shows per calendar day. If the previous show was today the count goes up (2 becomes
     * 3); otherwise it restarts at 1. A null id throws.
     */
    fun onMaterialShow(id: Int?) {
        val curTime = System.currentTimeMillis()
        val lastShowTime = Fluyt.sPrefs!!.getLong(getKeyShowTimestamp(id!!))
        Fluyt.sPrefs!!.setLong(getKeyShowTimestamp(id), curTime)
        if (DateUtils.isToday(lastShowTime)) {
            val showTimes = Fluyt.sPrefs!!.getInt(getShowTimesKey(id))
            Fluyt.sPrefs!!.setInt(getShowTimesKey(id), showTimes + 1)
        } else {
            Fluyt.sPrefs!!.setInt(getShowTimesKey(id), 1)
        }
        Fluyt.sPrefs!!.setLong(getKeyShowTimestamp(id), curTime)
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + Fluyt.sPrefs!!.getInt(getShowTimesKey(id)))
        }
    }

    /**
     * The id's entry in mConfigMap is left in place.
     */
    fun removeAdSpace(id: Int?) {
        if (id != null) {
            mAdSpace.remove(id)
            mParseConfigs.remove(id)
        }
    }

    /**
     * Whether the ad space may be shown now.
     * @param id ad space id
     * @param defValue result when no config is loaded for the ad space
     */
    @JvmOverloads
    fun isShowable(id: Int, defValue: Boolean = false): Boolean {
        // Starts a refresh but does not wait for it, so the list read next is whatever an earlier
        // update stored, and the first call for an id can return defValue.
        updateConfig(id)
        val configs = mConfigMap[id]
        if (configs == null || configs.size == 0) {
            return defValue
        }
        // Only the first config whose period and weekday match is checked further. If none
        // matches, the answer is false, not defValue.
        for (config in configs) {
            if (config.isShowable(System.currentTimeMillis())) {
                return isShowableInternal(id, config)
            }
        }
        return false
    }

    private fun isShowableInternal(adId: Int?, config: FunctionConfig?): Boolean {
        if (adId == null || config == null) {
            return false
        }
        val lastShowTime = Fluyt.sPrefs!!.getLong(getKeyShowTimestamp(adId))
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt("") + lastShowTime + StringFog.decrypt("") + config.intervalToMillis)
        }
        // With an interval of 60 s and the last show 30 s ago, 30000 < 60000, so the show is
        // blocked.
        if (System.currentTimeMillis() - lastShowTime < config.intervalToMillis) {
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt(""))
            }
            return false
        }
        // The count is compared only when the last show was today, so a count left from an earlier
        // day is ignored, matching onMaterialShow's reset. With a limit of 3 and 3 shows today,
        // the show is blocked.
        if (DateUtils.isToday(lastShowTime)) {
            val showTimes = Fluyt.sPrefs!!.getInt(getShowTimesKey(adId))
            if (TLog.DBG) {
                TLog.i(TAG, StringFog.decrypt("") + showTimes + StringFog.decrypt("") + config.getDailyLimit())
            }
            if (showTimes >= config.getDailyLimit()) {
                if (TLog.DBG) {
                    TLog.i(TAG, StringFog.decrypt(""))
                }
                return false
            }
        }
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt(""))
        }
        return true
    }

    private fun updateConfig(id: Int?) {
        // Each call builds a new task. The id must not be null, and an id that was never added
        // passes a null parser.
        val task = FunctionUpdateTask(id!!, getParseConfig(id))
        val listener = object : FunctionUpdateTask.FunctionUpDateListener {
            override fun onFunctionUpdate(id: Int, configList: List<FunctionConfig>) {
                // Replaces the id's whole config list with the one the task reports.
                mConfigMap[id] = configList
            }
        }
        task.setFunctionUpDateListener(listener)
        // The single-thread executor runs queued updates one after another.
        task.executeOnExecutor(sExecutorService)
    }

    private fun getParseConfig(id: Int): IParseConfig? {
        return mParseConfigs[id]
    }

    fun startUpdateTask() {
        if (TLog.DBG) {
            TLog.i(TAG, StringFog.decrypt(""))
        }
        // Does nothing when no id is registered.
        if (mAdSpace.isEmpty()) {
            return
        }
        for (id in mAdSpace) {
            updateConfig(id)
        }
    }

    interface IParseConfig {
        /**
         * Parse json config.
         * @return config list
         */
        fun parseData(jsonArray: JSONArray): List<FunctionConfig>
    }

    companion object {
        private var sInstance: FunctionConfigManager? = null
        private val sExecutorService = Executors.newSingleThreadExecutor()
        val TAG = FunctionConfigManager::class.java.simpleName

        @JvmStatic
        val instance: FunctionConfigManager
            get() {
                // Created on first access; the null check is repeated inside the lock so that two
                // threads do not both construct an instance.
                if (sInstance == null) {
                    synchronized(FunctionConfigManager::class.java) {
                        if (sInstance == null) {
                            sInstance = FunctionConfigManager()
                        }
                    }
                }
                return sInstance!!
            }

        /**
         * Preference key for one id's per-day show count: a fixed prefix followed by the id, so
         * each ad space keeps its own counter.
         */
        private fun getShowTimesKey(id: Int): String {
            return StringFog.decrypt("") + id
        }

        /**
         * Preference key for one id's last show time, built the same way as the count key.
         */
        private fun getKeyShowTimestamp(id: Int): String {
            return StringFog.decrypt("") + id
        }
    }
}
