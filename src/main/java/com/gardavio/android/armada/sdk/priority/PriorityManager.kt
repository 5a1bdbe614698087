/*
 * Keeps a cached JSON text of priority configs, built from the function configs of the registered
 * ids and refreshed on one background thread. getPriorityOrRefresh returns the cached text at once
 * and only queues a refresh, so new data shows up on a later call.
 */
package com.gardavio.android.armada.sdk.priority

import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.Clock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * 应用优先级配置：取各 id 的功能配置，合并为 {"id":[...]} 的 JSON 文本
 */
class PriorityManager {

    private val executor = Executors.newSingleThreadExecutor()
    private val priorityIds = CopyOnWriteArrayList<Int>()

    @Volatile
    private var priorityConfig = ""

    @Volatile
    private var updateSeconds = 0L

    fun setPriorityIds(ids: MutableList<Int>) {
        priorityIds.clear()
        priorityIds.addAll(ids)
    }

    fun startPriorityUpdate() {
        executor.execute { refresh() }
    }

    // timestamp：调用方配置的时间（秒），比本地更新时间新则重新获取
    fun getPriorityOrRefresh(timestamp: Int): String {
        // updateSeconds stays 0 until the first refresh finishes, so any positive timestamp
        // triggers one; every call with a newer timestamp queues another refresh, and these run
        // one after another.
        if (timestamp > updateSeconds) {
            startPriorityUpdate()
        }
        return priorityConfig
    }

    private fun refresh() {
        val updater = ArmadaManager.sFunctionConfigUpdater ?: return
        val merged = HashMap<Int, String>()
        for (id in priorityIds) {
            val text = updater.fetchFunctionConfig(id).functionConfig ?: continue
            try {
                val array = JSONArray(text)
                for (i in 0 until array.length()) {
                    array.optJSONObject(i)?.let { merged.putAll(PriorityConfigParser.parsePriorityConfig(it.toString())) }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        val json = JSONObject()
        // An id that appears in several configs keeps the value parsed last, because putAll
        // overwrites earlier entries.
        merged.forEach { (key, value) -> json.put(key.toString(), JSONArray(value)) }
        priorityConfig = json.toString()
        updateSeconds = Clock.now() / 1000
    }
}
