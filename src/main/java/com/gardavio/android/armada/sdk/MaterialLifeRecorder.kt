/*
 * Keeps a persisted JSON list of material life records in materialSettings, with every change made
 * on one background HandlerThread so that reads and writes happen in order. addRecord appends a
 * record, and finishRecord or abortRecord reports the matching record and removes it. Each message
 * reloads the list, applies one change and saves it back. flush reports every leftover record,
 * using the last stored alive time as the report time, then clears the list and starts a heartbeat
 * that stores the current time every minute.
 */
package com.gardavio.android.armada.sdk

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.utility.Clock
import com.google.gson.Gson

class MaterialLifeRecorder(private val materialSettings: IMaterialSettings,
                           private val dataCollector: IArmadaDataCollector) {
    companion object {
        /**
         * MSG_ALIVE is handled apart from the others and never touches the stored list.
         */
        private const val MSG_ADD = 1
        private const val MSG_FINISH = 2
        private const val MSG_ABORT = 3
        private const val MSG_FLUSH = 4
        private const val MSG_ALIVE = 5

        private val KEY_TYPE = StringFog.decrypt("")
        private val KEY_NAME = StringFog.decrypt("")
        private val KEY_SOURCE = StringFog.decrypt("")
        private val KEY_START = StringFog.decrypt("")
        private val KEY_END = StringFog.decrypt("")
    }

    private val handler: RecordHandler
    init {
        // Started here and never quit, so each recorder instance owns one thread for its lifetime.
        val handlerThread = HandlerThread(StringFog.decrypt(""))
        handlerThread.start()
        handler = RecordHandler(handlerThread.looper, materialSettings, dataCollector)
    }

    class RecordHandler(looper: Looper, private val materialSettings: IMaterialSettings,
                        private val dataCollector: IArmadaDataCollector): Handler(looper) {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_ALIVE) {
                val now = Clock.now()
                materialSettings.setAliveTime(now)
                // Reschedules itself every 60,000 ms, so the stored alive time lags the real time
                // by under a minute while the thread runs.
                sendEmptyMessageDelayed(MSG_ALIVE, 60 * 1000L)
            } else {
                val materialData = msg.data
                // For MSG_FLUSH there is no payload, so the Bundle getters return 0 or null; only
                // MSG_ADD, MSG_FINISH and MSG_ABORT use these values.
                val type = materialData.getInt(KEY_TYPE)
                val name = materialData.getString(KEY_NAME)
                val sourceId = materialData.getString(KEY_SOURCE)
                val start = materialData.getLong(KEY_START)
                val end = materialData.getLong(KEY_END)

                val jsonRecord = materialSettings.readMaterialLife()
                // A missing or unparsable JSON value both become an empty list, which the save at
                // the end then writes over the stored value.
                val records: MaterialLives? = if (jsonRecord == null) {
                    null
                } else {
                    try {
                        Gson().fromJson(jsonRecord, MaterialLives::class.java)
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        null
                    }
                }
                val materialLives = records ?: MaterialLives()

                when (msg.what) {
                    MSG_ADD -> {
                        // Invalid input is dropped silently. No duplicate check is made, so adding
                        // the same type, name and source twice stores two records, and a finish
                        // removes only the first.
                        if (type > 0
                                && name != null && sourceId != null
                                && start > 0
                                && end > 0) {
                            val lifecycle = MaterialLives.MaterialLife()
                            lifecycle.space = type
                            lifecycle.placement = name
                            lifecycle.searchId = sourceId
                            lifecycle.requestTime = start
                            lifecycle.fillTime = end
                            materialLives.getMaterialLives().add(lifecycle)
                        }
                    }
                    MSG_FINISH -> {
                        if (type > 0 && name != null && sourceId != null) {
                            // Report and remove this record
                            val record = findRecord(materialLives, type, name, sourceId)
                            // When no record matches, nothing is reported and the list is saved
                            // unchanged.
                            if (record != null) {
                                reportRecord(record, StringFog.decrypt(""), Clock.now())
                                materialLives.getMaterialLives().remove(record)
                            }
                        }

                    }
                    MSG_ABORT -> {
                        if (type > 0 && name != null && sourceId != null) {
                            // Report and remove this record
                            val record = findRecord(materialLives, type, name, sourceId)
                            if (record != null) {
                                // Same as MSG_FINISH apart from the category label passed to
                                // reportRecord.
                                reportRecord(record, StringFog.decrypt(""), Clock.now())
                                materialLives.getMaterialLives().remove(record)
                            }
                        }
                    }
                    MSG_FLUSH -> {
                        val lastAliveTime = materialSettings.getLastAliveTime()
                        // When no heartbeat has ever been stored (value 0 or less), leftover
                        // records are cleared without being reported.
                        if (lastAliveTime > 0) {
                            val records = materialLives.getMaterialLives()
                            for (record in records) {
                                // Example: a record requested at 1000 and filled at 1500, with a
                                // last alive time of 61500, is reported with reportTime 61500.
                                reportRecord(record, StringFog.decrypt(""), lastAliveTime)
                            }
                        }
                        materialLives.getMaterialLives().clear()
                    }
                }

                // Runs after every non-alive message, including ones that changed nothing.
                try {
                    val updateJsonRecord = Gson().toJson(materialLives)
                    materialSettings.saveMaterialLife(updateJsonRecord)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Linear scan that returns the first record equal on all three fields, or null.
         */
        private fun findRecord(records: MaterialLives,
                               type: Int, name: String, sourceId: String)
                : MaterialLives.MaterialLife? {
            for (record in records.getMaterialLives()) {
                if (type == record.space
                        && name == record.placement
                        && sourceId == record.searchId) {
                    return record
                }
            }
            return null
        }

        private fun reportRecord(record: MaterialLives.MaterialLife,
                                 category: String, reportTime: Long) {
            val type = record.space
            val name = record.placement
            val start = record.requestTime
            val end = record.fillTime

            // searchId is used only for matching and is never sent; records with a non-positive
            // type or times, or a null name, are skipped without reporting.
            if (type > 0 && name != null
                    && start > 0 && end > 0
                    && reportTime > 0) {
                val data = mutableMapOf<String, Any>()
                data[StringFog.decrypt("")] = type
                data[StringFog.decrypt("")] = name
                data[StringFog.decrypt("")] = start
                data[StringFog.decrypt("")] = end
                data[StringFog.decrypt("")] = reportTime
                data[StringFog.decrypt("")] = category
                dataCollector.recordData(StringFog.decrypt(""), data)
            }
        }

    }

    /**
     * Only enqueues work and returns at once; the single handler processes messages in the order
     * they were sent, so an add always precedes a later finish for the same record.
     */
    fun addRecord(type: Int,
                  name: String, sourceId: String, start: Long, end: Long) {
        val msg = Message()
        msg.what = MSG_ADD
        val materialData = Bundle()
        materialData.putInt(KEY_TYPE, type)
        materialData.putString(KEY_NAME, name)
        materialData.putString(KEY_SOURCE, sourceId)
        materialData.putLong(KEY_START, start)
        materialData.putLong(KEY_END, end)
        msg.data = materialData
        handler.sendMessage(msg)
    }

    fun finishRecord(type: Int, name: String, sourceId: String) {
        val msg = Message()
        msg.what = MSG_FINISH
        val materialData = Bundle()
        materialData.putInt(KEY_TYPE, type)
        materialData.putString(KEY_NAME, name)
        materialData.putString(KEY_SOURCE, sourceId)
        msg.data = materialData
        handler.sendMessage(msg)
    }

    fun abortRecord(type: Int, name: String, sourceId: String) {
        val msg = Message()
        msg.what = MSG_ABORT
        val materialData = Bundle()
        materialData.putInt(KEY_TYPE, type)
        materialData.putString(KEY_NAME, name)
        materialData.putString(KEY_SOURCE, sourceId)
        msg.data = materialData
        handler.sendMessage(msg)
    }

    fun flush() {
        // FLUSH is queued before ALIVE, so the flush reads the previous run's alive time before
        // the first new heartbeat overwrites it.
        handler.sendEmptyMessage(MSG_FLUSH)
        handler.sendEmptyMessage(MSG_ALIVE)
    }
}
