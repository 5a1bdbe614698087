/*
 * Moves AlarmManager set and cancel calls onto background tasks run on
 * DeviceInfoUtils.singleExecutor, so callers on any thread return immediately. Each task looks up
 * the host context from ArmadaManager at run time, obtains a system service cast to AlarmManager,
 * then sets or cancels the alarm for the given PendingIntent; a null context makes the call a
 * no-op and exceptions are only printed.
 */
package com.gardavio.android.armada.sdk

import android.app.AlarmManager
import android.app.PendingIntent
import android.os.AsyncTask
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.utility.DeviceInfoUtils

open class AlarmScheduler {

    /**
     * Open so a subclass can replace the alarm handling; CacheScheduler accepts such an instance
     * through setAlarmScheduler.
     */
    open fun setAlarm(triggerAtMs: Long, pi: PendingIntent?) {
        SetAlarmTask().executeOnExecutor(DeviceInfoUtils.singleExecutor, triggerAtMs, pi)
    }

    open fun cancelAlarm(pi: PendingIntent?) {
        CancelAlarmTask().executeOnExecutor(DeviceInfoUtils.singleExecutor, pi)
    }

    private inner class SetAlarmTask : AsyncTask<Any?, Any?, Any?>() {

        override fun doInBackground(vararg params: Any?): Any? {
            // Params arrive untyped in the order setAlarm passed them, trigger time first and
            // intent second.
            val triggerAtMs = params[0] as Long
            val pi = params[1] as PendingIntent?
            val context = ArmadaManager.sHostContext
            val alarmManager = context?.getSystemService(StringFog.decrypt("")) as AlarmManager?
            try {
                // RTC_WAKEUP treats triggerAtMs as wall-clock epoch milliseconds and wakes the
                // device when the alarm fires.
                alarmManager?.set(AlarmManager.RTC_WAKEUP, triggerAtMs, pi)
            } catch (t: Exception) {
                t.printStackTrace()
            }
            return null
        }
    }

    private inner class CancelAlarmTask : AsyncTask<Any?, Any?, Any?>() {

        override fun doInBackground(vararg params: Any?): Any? {
            val pi = params[0] as PendingIntent?
            val context = ArmadaManager.sHostContext
            val alarmManager = context?.getSystemService(StringFog.decrypt("")) as AlarmManager?
            try {
                alarmManager?.cancel(pi)
            } catch (t: Exception) {
                t.printStackTrace()
            }
            return null
        }
    }
}
