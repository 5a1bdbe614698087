/*
 * Receives broadcasts and turns the notification-clean action into a recorded CLEAN click for the
 * opa module. It logs every incoming action. It then attaches push analytics that the sender put
 * into the intent as JSON.
 */
package com.dorvitec.business.func.opa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.beauty.shooting.girl.StringFog
import com.nip.e.ActStatus
import com.nip.s.PushMeta
import com.dorvitec.business.wwkk
import com.dorvitec.business.utils.JsonTools

class WKBaseOpaRecordReceiver : BroadcastReceiver() {

    companion object {
        val ACTION_WWKK_OPA_NOTIFICATION_CLEAN = StringFog.decrypt("")
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) {
            return
        }
        wwkk.log(StringFog.decrypt(""), StringFog.decrypt("") + intent.action)
        // Only this action is handled, so any other action is logged and ignored.
        if (ACTION_WWKK_OPA_NOTIFICATION_CLEAN == intent.action) {
            // A missing or malformed JSON extra is caught and becomes null. The CLEAN click is
            // still recorded, just without PushMeta.
            val analyzeInfo = try {
                val jsonSrc = intent.getStringExtra(WKBaseOpaHandler.EXTRA_KEY_PUSH_ANALYZE_INFO)
                JsonTools.fromJson(jsonSrc, PushMeta::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            wwkk.opa().recordClick(ActStatus.CLEAN, null, analyzeInfo)
        }
    }
}
