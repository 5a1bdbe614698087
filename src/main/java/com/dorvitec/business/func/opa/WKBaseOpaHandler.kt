/*
 * Default handling of pushes whose payload is the recommend schema. A SHOW builds and posts a
 * notification that launches the app with the push's data as extras, then records the show result.
 * A CLICK carries out the push's action. Payloads of any other type are ignored. Show results go
 * through the locator's opa manager, so that manager must be set before a push arrives.
 */
package com.dorvitec.business.func.opa

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.beauty.shooting.girl.StringFog
import com.dorvitec.business.func.firebase.dynamiclink.DeepLinkHandler
import com.dorvitec.business.utils.JsonTools
import com.dorvitec.business.utils.NotificationChannelHelper
import com.dorvitec.business.utils.OtherUtils
import com.dorvitec.business.wwkk
import com.nip.e.EdStatus
import com.nip.proto.PushProto
import com.nip.s.PushMeta
import java.util.concurrent.atomic.AtomicInteger

// opa push 默认处理：展示通知栏、处理点击
object WKBaseOpaHandler {

    val EXTRA_KEY_PUSH_ANALYZE_INFO = StringFog.decrypt("")
    val EXTRA_KEY_ACTION_TYPE = StringFog.decrypt("")
    val EXTRA_KEY_ACTION_URL = StringFog.decrypt("")
    val EXTRA_KEY_DATA_EXTENSION = StringFog.decrypt("")
    val EXTRA_KEY_NOTIFICATION_ID = StringFog.decrypt("")

    /**
     * Ids start after 20000 and grow by one per notification, so the first one posted gets 20001.
     * The same number is both the notification id and the request code of its two pending intents.
     */
    private val sNotificationId = AtomicInteger(20000)

    enum class HandleType { SHOW, CLICK }

    fun handleOpaMessage(context: Context, meta: PushMeta, data: Any, type: HandleType) {
        // A payload of any other type ends here without a record.
        val schema = data as? PushProto.RecommendAndroidPushSchemaV1 ?: return
        when (type) {
            HandleType.SHOW -> showNotification(context, meta, schema)
            HandleType.CLICK -> openAction(context, schema.data.action)
        }
    }

    fun getActionFromSchema(data: Any): PushProto.Action? {
        return (data as? PushProto.RecommendAndroidPushSchemaV1)?.data?.action
    }

    private fun showNotification(context: Context, meta: PushMeta, schema: PushProto.RecommendAndroidPushSchemaV1) {
        val manager = NotificationManagerCompat.from(context)
        // With notifications turned off for the app, the show is recorded as blocked with the
        // dismiss reason and nothing is built.
        if (!manager.areNotificationsEnabled()) {
            wwkk.opa().recordShow(EdStatus.BLOCK, EdStatus.Info.ED_BLOCK_DISMISS, meta)
            return
        }
        // a push not to be shown while the app is in front: PushMgr declined it and reported it blocked
        if (schema.data.show.notShowAlive && !wwkk.tracer().isApplicationInBackground) return
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // No notification part, or no launch activity, records a plain block.
        if (!schema.hasNotification() || intent == null) {
            wwkk.opa().recordShow(EdStatus.BLOCK, null, meta)
            return
        }
        val id = sNotificationId.incrementAndGet()
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The launch intent carries the serialized meta, the action's type number and URL when a
        // type is set, any extension and the id, so the launched screen can handle the click.
        intent.putExtra(EXTRA_KEY_PUSH_ANALYZE_INFO, JsonTools.gson.toJson(meta))
        val action = schema.data.action
        if (action.hasActionType()) {
            intent.putExtra(EXTRA_KEY_ACTION_TYPE, action.actionType.number)
            intent.putExtra(EXTRA_KEY_ACTION_URL, action.actionUrl)
        }
        if (schema.data.hasExtension()) {
            intent.putExtra(EXTRA_KEY_DATA_EXTENSION, schema.data.extension)
        }
        intent.putExtra(EXTRA_KEY_NOTIFICATION_ID, id)
        // Dismissing the notification broadcasts to the record receiver with the same meta.
        val cleanIntent = Intent(context, WKBaseOpaRecordReceiver::class.java)
        cleanIntent.action = WKBaseOpaRecordReceiver.ACTION_WWKK_OPA_NOTIFICATION_CLEAN
        cleanIntent.putExtra(EXTRA_KEY_PUSH_ANALYZE_INFO, JsonTools.gson.toJson(meta))
        // Distinct request codes keep each notification's pending intents apart. Intents that
        // differ only in extras would otherwise match, and FLAG_UPDATE_CURRENT would rewrite the
        // earlier one's extras.
        val builder = NotificationCompat.Builder(context, NotificationChannelHelper.defaultChannelId)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(schema.notification.title)
            .setContentText(schema.notification.body)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
            .setDeleteIntent(PendingIntent.getBroadcast(context, id, cleanIntent, PendingIntent.FLAG_UPDATE_CURRENT))
        // A failure to post is recorded as blocked instead of success.
        try {
            manager.notify(id, builder.build())
            wwkk.opa().recordShow(EdStatus.SUCCESS, null, meta)
        } catch (e: Exception) {
            wwkk.opa().recordShow(EdStatus.BLOCK, null, meta)
            e.printStackTrace()
        }
    }

    private fun openAction(context: Context, action: PushProto.Action) {
        // Only a missing target activity is caught; other exceptions from the handlers reach the
        // caller.
        try {
            // Without a URL, the click just opens the app's launch screen, if it has one.
            if (!action.hasActionUrl()) {
                context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                    context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                return
            }
            val url = action.actionUrl
            // OPEN_URL, and OPEN_APP with a URL, both open the URL with a view intent. Deep links
            // go to the deep-link handler and market actions to the store helper.
            when (OpaAction.convert(action.actionType)) {
                OpaAction.DEEP_LINK -> DeepLinkHandler().handleDeepLink(context, Uri.parse(url))
                OpaAction.OPEN_MARKET -> OtherUtils.startToStoreByUrl(context, url)
                else -> context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }
}
