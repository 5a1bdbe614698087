/*
 * Contract of the push (opa) manager that the locator hands out. After init it takes FCM data and
 * notification clicks, and it records each push's show and click outcome with a status, optional
 * info and the push meta. A message receiver can claim a push before the default handling, and a
 * click listener can answer clicks. Switch settings and the test-server flag are also kept here.
 */
package com.dorvitec.business.func.opa

import android.content.Intent
import com.nip.e.ActStatus
import com.nip.e.EdStatus
import com.nip.s.PushMeta

interface OpaManager {
    fun isTestServerEnabled(): Boolean
    fun getUserId(): String
    fun setUserId(userId: String?)
    fun init()
    fun setOpaMessageReceiver(receiver: OpaMessageReceiver)
    fun setOpaMigrateManager(opaMigrateManager: OpaMigrateManager)
    fun processFCMMixData(intent: Intent)
    /**
     * Returns the status info to report for the click, which may be null.
     */
    fun processNotificationClick(meta: PushMeta, data: Any): ActStatus.Info?
    fun enableAutoProcessFCMMixDataInBaseActivity(enabled: Boolean)
    fun setNotificationClickListener(listener: NotificationClickListener)
    fun recordShow(status: EdStatus, info: EdStatus.Info?, meta: PushMeta?)
    fun recordClick(status: ActStatus, info: ActStatus.Info?, meta: PushMeta?)
    fun enableTestServer(enabled: Boolean)
    fun updateSwitchSetting(switches: Map<String, Int>)
    fun getSwitchSetting(): Map<String, Int>

    /** Gets a push before the default handling; true when it was handled. */
    interface OpaMessageReceiver {
        fun onMessageReceiver(pushMeta: PushMeta, schema: Any): Boolean
    }

    interface OpaMigrateManager {
        val currentBranchSwitch: Int
    }

    interface NotificationClickListener {
        fun onClickNotification(meta: PushMeta, data: Any): ActStatus.Info?
    }
}
