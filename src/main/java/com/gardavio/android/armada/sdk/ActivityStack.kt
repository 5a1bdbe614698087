/*
 * Tracks a run of activities that belong to a growing set of tasks, starting from the first
 * activity it sees, and reports the sequence of names once its activity count falls back to zero.
 * tryEnter admits activities and extends the task set. setTopActivity and clearTopActivity track
 * the currently visible activity, which decides whether activities from new tasks are admitted.
 * flushIfEmpty decrements the count and emits the report.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.text.TextUtils
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.utility.Clock
import org.json.JSONArray

/**
 * rootMADPlacement is only compared with the class name of the first activity entered.
 */
internal class ActivityStack(rootMADPlacement: String?, label: String?) {

    private val rootActivityName = rootMADPlacement
    private var topActivityName: String? = null

    private val label: String? = label

    private val startTime: String = Clock.currentTimeMillis().toString()
    fun getStartTime(): String {
        return startTime
    }

    private var isRootMatched: Boolean = false

    private val taskIds = HashSet<Int>()

    private val activityNames = JSONArray()
    private var depth = 0

    fun hasTopActivity() = !TextUtils.isEmpty(topActivityName)

    /**
     * Rules in order: the first activity always joins and fixes isRootMatched; a later one joins
     * if its task is already tracked; an activity from a new task joins, adding that task, only
     * while a top activity is set. Otherwise it returns false and nothing changes.
     */
    fun tryEnter(activity: Activity): Boolean {
        val taskId = activity.taskId
        val activityName = activity.javaClass.name

        if (depth == 0) {// first see
            isRootMatched = activityName == rootActivityName
            taskIds.add(taskId)
            push(activityName)
            return true
        } else if (taskIds.contains(taskId)) {
            push(activityName)
            return true
        } else if (!TextUtils.isEmpty(topActivityName)) {
            taskIds.add(taskId)
            push(activityName)
            return true
        }
        return false
    }

    private fun push(activityName: String) {
        depth++
        activityNames.put(activityName)
    }

    fun setTopActivity(activity: Activity) {
        val taskId = activity.taskId
        if (taskIds.contains(taskId)) {
            topActivityName = activity.javaClass.name
        }
    }

    fun clearTopActivity(activity: Activity) {
        val taskId = activity.taskId
        if (taskIds.contains(taskId) && activity.javaClass.name == topActivityName) {
            topActivityName = null
        }
    }

    /**
     * Depth drops only for tracked tasks, so after two pushes the first call returns false and the
     * second returns true. True is returned even when no collector is set and nothing is sent.
     */
    fun flushIfEmpty(activity: Activity): Boolean {
        val taskId = activity.taskId
        if (taskIds.contains(taskId)) {
            depth--
        }
        return if (depth <= 0) {
            if (ArmadaManager.sDataCollect != null) {
                val data = HashMap<String, Any>()
                data[StringFog.decrypt("")] = isRootMatched
                label?.let {
                    data[StringFog.decrypt("")] = it
                }
                data[StringFog.decrypt("")] = activityNames.toString()
                data[StringFog.decrypt("")] = startTime

                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), data)
                ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), data)
            }

            true
        } else {
            false
        }
    }

}
