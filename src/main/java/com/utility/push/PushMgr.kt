/*
 * Turns incoming recommendation pushes into system notifications and reports their show, dismiss
 * and click outcomes. interceptAtPush registers a receiver with wwkk.opa(). Each
 * RecommendAndroidPushSchemaV1 it gets goes to showOpaMessage, which checks that notifications are
 * enabled, and then to generateNotification, which picks a locale variant, builds the notification
 * and posts it. The launch intent carries the serialized PushMeta, the action and extension extras
 * and the notification id. handleNotificationClickEvent reads these back to report a tap.
 * Notification ids come from a synchronized pool kept in the instance returned by getIns, so ids
 * stay distinct only among calls on that same instance.
 */
package com.utility.push

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.nip.proto.PushProto
import com.nip.e.ActStatus
import com.nip.e.EdStatus
import com.nip.s.PushMeta
import com.utility.provider.FileProviderUtils
import com.utility.provider.GBGameNotificationChannelHelper
import com.dorvitec.business.func.firebase.push.FPushUtil
import com.dorvitec.business.func.opa.OpaManager
import com.dorvitec.business.func.opa.WKBaseOpaHandler
import com.dorvitec.business.func.opa.WKBaseOpaRecordReceiver
import com.dorvitec.business.utils.JsonTools
import com.dorvitec.business.wwkk

import java.util.HashMap
import java.util.Locale
import java.util.Random

import org.json.JSONException
import org.json.JSONObject

/**
 * Holds the state shared across pushes: a lazily created notification manager and the ids handed
 * out so far.
 */
class PushMgr {
    private var mNotificationManagerCompat: NotificationManagerCompat? = null
    /**
     * Ids already returned by notificationId. Only values not yet in the list are added, so it
     * holds no duplicates and never more than 1000 entries.
     */
    private val mUsedNotificationIds = ArrayList<Int>()

    /**
     * Yields an id in 10000..10999 that has not been used since the last reset. It tries 10000
     * first, then random draws. The first call returns 10000; on the second, 10000 is taken, so a
     * draw of 437 gives 10437. It is synchronized so two pushes cannot receive the same id.
     */
    private val notificationId: Int
        @Synchronized
        get() {
            // Only 1000 distinct ids exist, so at size 1000 every one is taken and the loop below
            // would never end. Clearing first lets ids be reused, and posting under a reused id
            // replaces the notification already shown with it.
            if (mUsedNotificationIds.size >= 1000) {
                mUsedNotificationIds.clear()
            }
            val random = Random()
            var id = 10000
            while (mUsedNotificationIds.contains(id)) {
                id = 10000 + random.nextInt(1000)
            }
            mUsedNotificationIds.add(id)
            return id
        }

     ///////////////////////////////////////////////////////////////////////////
    // 展示通知栏消息
    ///////////////////////////////////////////////////////////////////////////
    fun interceptAtPush() {
        // For V1 schemas the receiver returns the result of showOpaMessage; for any other schema
        // type it returns false.
        wwkk.opa().setOpaMessageReceiver(object : OpaManager.OpaMessageReceiver {
            override fun onMessageReceiver(pushMeta: PushMeta, schema: Any): Boolean {
                if (schema is PushProto.RecommendAndroidPushSchemaV1) {
                    var pushType = ""
                    // Both "show" and "rev" are recorded before deciding whether to display. A
                    // missing push_type or a malformed extension records an empty push_type.
                    try {
                        if (!schema.data.extension.isNullOrEmpty()) {
                            try {
                                // optString yields an empty string when the key is absent, so
                                // pushType stays empty rather than null.
                                pushType = JSONObject(schema.data.extension).optString("push_type")
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                        val showParams = HashMap<String, Any>()
                        showParams["action"] = "show"
                        showParams["push_type"] = pushType // 指定推送类型(下面两个push_type一样)
                        val revParams = HashMap<String, Any>()
                        revParams["action"] = "rev"
                        revParams["push_type"] = pushType // 指定推送类型
                        wwkk.dp().record("noti_message_cos", showParams)
                        wwkk.dp().record("noti_message_cos", revParams)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    // Display is attempted after both records, whatever the push type parsed to.
                    return showOpaMessage(wwkk.app(), pushMeta, schema)
                }
                return false
            }
        })
    }



    /**
     * Firebase push消息展示
     *
     * @return true push被接收且最终展示在通知栏中（即使被系统拦截，不对最终结果影响）
     *         false push被服务端拦截，或者本地配置认为不该展示
     */
    private fun showOpaMessage(
        context: Context,
        meta: PushMeta,
        v1: PushProto.RecommendAndroidPushSchemaV1
    ): Boolean {

        // Created once from the application context and cached, so later pushes reuse it.
        if (mNotificationManagerCompat == null) {
            mNotificationManagerCompat = NotificationManagerCompat.from(context.applicationContext)
        }
        mNotificationManagerCompat?.run {
            //系统通知栏权限是否开启
            if (areNotificationsEnabled()) {
                return generateNotification(context, meta, v1)
            } else {
                // When notifications are disabled for the app, the push is reported as blocked
                // with the dismiss reason, and false is returned without building anything.
                wwkk.opa().recordShow(EdStatus.BLOCK, EdStatus.Info.ED_BLOCK_DISMISS, meta)
            }
        }
        return false
    }

    /**
     * Returns the locale variant whose language field matches the device locale, ignoring case.
     * For pt_BR the tag is pt-br, so an entry pt-BR wins over pt, and pt is used only when no full
     * tag matches. Within each pass the first entry in list order wins. Null means no variant
     * matched.
     */
    private fun findMatchingSchemaByLanguage(v1: PushProto.RecommendAndroidPushSchemaV1): PushProto.RecommendAndroidPushSchemaV1.LegacySchema? {
        val systemLanguage = Locale.getDefault().language.lowercase(Locale.getDefault())
        val systemCountry = Locale.getDefault().country.lowercase(Locale.getDefault())
        val localeDiffList = v1.localeDiffList
        // When no country is set, the tag ends in a bare hyphen, e.g. en-, so the first pass
        // matches only an entry written exactly that way.
        val fullLang = "$systemLanguage-$systemCountry"
        // Try to match full language tag (language-country) first
        for (schema in localeDiffList) {
            if (fullLang.equals(schema.language, true)) {
                return schema
            }
        }
        // If no full language tag match, try to match by language only
        for (schema in localeDiffList) {
            if (systemLanguage.equals(schema.language, true)) {
                return schema
            }
        }
        // no language match found, use base notification
        return null
    }

    private fun generateNotification(
        context: Context,
        meta: PushMeta,
        v1: PushProto.RecommendAndroidPushSchemaV1
    ): Boolean {
        // The check is on the base schema's notification, so a push without one is blocked even if
        // a locale variant carries one.
        if (!v1.hasNotification()) {
            wwkk.opa().recordShow(EdStatus.BLOCK, null, meta)
            return false
        }
        val matchingSchema = findMatchingSchemaByLanguage(v1)
        // A matched variant supplies config, data and notification together; nothing is merged
        // field by field with the base schema.
        val (config, data, notification) = if (matchingSchema != null) {
            Triple(
                matchingSchema.config,
                matchingSchema.data,
                matchingSchema.notification
            )
        } else {
            Triple(
                v1.config,
                v1.data,
                v1.notification
            )
        }

        val pushAction = data.action
        val intent =
            context.packageManager.getLaunchIntentForPackage(context.packageName)
        // Without a launchable activity there is nothing for a tap to open, so the push is
        // reported as blocked.
        if (intent == null) {
            wwkk.opa().recordShow(EdStatus.BLOCK, null, meta)
            return false
        }
        // The assignment replaces any flags the launch intent already had with NEW_TASK alone.
        intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK)
        // These extras are what handleNotificationClickEvent reads back when the notification is
        // tapped.
        intent.putExtra(WKBaseOpaHandler.EXTRA_KEY_PUSH_ANALYZE_INFO, JsonTools.gson.toJson(meta))
        if (pushAction.hasActionType()) {
            intent.putExtra(WKBaseOpaHandler.EXTRA_KEY_ACTION_TYPE, pushAction.actionType.number)
            intent.putExtra(WKBaseOpaHandler.EXTRA_KEY_ACTION_URL, pushAction.actionUrl)
        }
        if (data.hasExtension()) {
            intent.putExtra(WKBaseOpaHandler.EXTRA_KEY_DATA_EXTENSION, data.extension)
        }
        // notShowAlive suppresses the notification only while the app is in the foreground; in the
        // background it is still shown.
        val shouldBlock = data.show.notShowAlive && !wwkk.tracer().isApplicationInBackground
        if (shouldBlock) {
            wwkk.opa().recordShow(EdStatus.BLOCK, null, meta)
            return false
        }

        val title: String
        val text: String
        // Icon-only pushes still post a notification, just with an empty title and text.
        if (data.show.onlyShowIcon) {
            title = ""
            text = ""
        } else {
            title = notification.title
            text = notification.body
        }
        // A non-empty sound selects a channel tied to that sound, because from Android O the
        // channel, not the builder, decides the sound; otherwise the default channel is used.
        var builder =
            if ("" != notification.sound) {
                val channelId = GBGameNotificationChannelHelper.getSpecialChannelId(notification.sound)
                NotificationCompat.Builder(context, channelId)
                    .setContentTitle(title)
                    .setContentText(text)
            } else {
                val channelId = GBGameNotificationChannelHelper.getDefaultChannelId()
                NotificationCompat.Builder(context, channelId)
                    .setContentTitle(title)
                    .setContentText(text)
            }

        // Below Android O channels do not apply, so the sound asset is set on the builder
        // directly.
        if ("" != notification.sound && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder = builder.setSound(
                FileProviderUtils.getUriFromAsset(
                    context,
                    notification.sound,
                    "notification"
                ), AudioManager.STREAM_NOTIFICATION
            )//设置是否有声音，以及什么声音
        }
        //提升优先级
        if (config.hasPriority()) {
            // The proto enum's number is passed as the priority. It governs importance only below
            // Android O; from O on the channel does.
            builder.priority = config.priority.number
        }
        //图片通知
        if (data.content.hasLargeImage()) {
            // If the image cannot be loaded, the notification simply has no big-picture style.
            val bitmap = FPushUtil.getBitmapFromUrl(data.content.largeImage)
            if (bitmap != null) {
                builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap))
            }
        }
        // The -1 icon survives only if the package lookup fails; the -1 color also without
        // metadata. Bundle.getInt returns 0 for an absent key.
        var finalColor = -1
        // Small icon: the manifest's Firebase default icon if set, otherwise the app icon.
        var finalDefaultFirebasePushIcon = -1
        // App icon resource id, used below as the large-icon fallback.
        var finalApplicationIcon = -1
        try {
            val appInfo: ApplicationInfo =
                context.packageManager.getApplicationInfo(
                    wwkk.app().packageName,
                    PackageManager.GET_META_DATA
                )
            finalApplicationIcon = appInfo.icon
            finalDefaultFirebasePushIcon = appInfo.icon
            if (appInfo.metaData != null) {
                finalDefaultFirebasePushIcon =
                    appInfo.metaData.getInt("com.google.firebase.messaging.default_notification_icon")
                finalColor =
                    appInfo.metaData.getInt("com.google.firebase.messaging.default_notification_color")
                // Without an icon in the metadata the app icon stays.
                if (finalDefaultFirebasePushIcon == 0) {
                    finalDefaultFirebasePushIcon = appInfo.icon
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        builder.setSmallIcon(finalDefaultFirebasePushIcon)
        //通知大图标
        var bitmap: Bitmap? = null
        if (notification.hasIcon()) {
            bitmap = FPushUtil.getBitmapFromUrl(notification.icon)
        }
        // If there is no icon URL or the download yields nothing, the app icon decoded from
        // resources is used.
        builder.setLargeIcon(//设置图标(大)
            if (bitmap == null) BitmapFactory.decodeResource(
                context.resources,
                finalApplicationIcon
            ) else bitmap
        )
        try {
            // parseColor throws on an empty or malformed string. Then the manifest color is tried;
            // if that is 0 or unknown, the NotFoundException leaves no color set.
            //设置图标背景色(小)(颜色是服务端下发的)
            builder.color = Color.parseColor(notification.color)
        } catch (e: Exception) { //颜色值不合法，那么使用清单中配置的默认color
            try {
                // finalColor is used as a color resource id, so it is resolved through getColor
                // rather than used as a color value.
                builder.color = ContextCompat.getColor(context, finalColor)
            } catch (e2: Resources.NotFoundException) {
            }
        }
        // Fetched once, so the intent extra, both PendingIntent request codes and notify all share
        // the same id.
        val notificationId = notificationId

        // A positive id in this extra is what marks a tap as push-originated in
        // handleNotificationClickEvent.
        intent.putExtra(WKBaseOpaHandler.EXTRA_KEY_NOTIFICATION_ID, notificationId)
        val pendingIntent: PendingIntent?
        //互动
        // Creates a PendingIntent for the Activity
        pendingIntent = PendingIntent.getActivity(
            context,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        builder.setContentIntent(pendingIntent)
        // Fires when the user dismisses this single notification and carries the same PushMeta, so
        // the dismissal can be attributed.
        val cleanIntent = Intent(context, WKBaseOpaRecordReceiver::class.java)
        cleanIntent.action = WKBaseOpaRecordReceiver.ACTION_WWKK_OPA_NOTIFICATION_CLEAN
        cleanIntent.putExtra(WKBaseOpaHandler.EXTRA_KEY_PUSH_ANALYZE_INFO, JsonTools.gson.toJson(meta))
        val cleanIntentPendingIntent = PendingIntent.getBroadcast(
            context,
            notificationId,
            cleanIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        //单个通知清理
        builder.setDeleteIntent(cleanIntentPendingIntent)
        // Removes the notification once it is tapped.
        builder.setAutoCancel(true)
        //通知管理器
        val notificationManager =
            context.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (null != notificationManager) {
            try {
                // A failure while posting is reported as blocked, but the method still returns
                // true, as the contract above states.
                notificationManager.notify(notificationId, builder.build())
                //记录上报
                wwkk.opa().recordShow(EdStatus.SUCCESS, null, meta)
            } catch (e: Exception) {
                wwkk.opa().recordShow(EdStatus.BLOCK, null, meta)
                e.printStackTrace()
            }
        }
        return true
    }

    /**
     * function: 处理通知点击事件并上报
     */
    fun handleNotificationClickEvent(context: Context, intent: Intent?,callback: () -> Unit) {
        // A null intent, or one without a positive notification id, is ignored and the callback is
        // not run.
        if (intent == null) {
            return
        }
        //push检测
        val extension =
            intent.getStringExtra(WKBaseOpaHandler.EXTRA_KEY_DATA_EXTENSION)
        // Ids from notificationId start at 10000, so taps on notifications built above pass. 0 is
        // the default when the extra is absent, e.g. on an ordinary app launch.
        if (intent.getIntExtra(WKBaseOpaHandler.EXTRA_KEY_NOTIFICATION_ID, 0) > 0) {
            try {
                var pushType = ""
                val map = HashMap<String, Any>()
                if (extension != null) {
                    // A missing push_type or a malformed extension records an empty push_type.
                    try {
                        pushType = JSONObject(extension).optString("push_type")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                map["action"] = "click"
                map["push_type"] = pushType // 指定推送类型

                wwkk.dp().record("noti_message_cos", map)
                val info = intent.getStringExtra(WKBaseOpaHandler.EXTRA_KEY_PUSH_ANALYZE_INFO)
                // pushMeta may be null. The click is still reported with it, and only the batch-id
                // call to wwkk.autobots() is skipped.
                val pushMeta: PushMeta? =
                    JsonTools.fromJson(info, PushMeta::class.java)
                wwkk.opa().recordClick(ActStatus.CLICK, null, pushMeta)
                if (pushMeta != null) {
                    wwkk.autobots().onPushNotificationClick(pushMeta.batchId)
                }

                // Runs after the click is reported, and only for push-originated intents.
                callback()

            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        private var sIns: PushMgr? = null
        /**
         * Creates the instance on the first call and returns the same one afterwards, so callers
         * share the id pool and the cached manager.
         */
        fun getIns(): PushMgr {
            if (sIns == null) {
                sIns = PushMgr()
            }
            return sIns!!
        }
    }
}
