/*
 * Turns Firebase push messages into notifications, and later acts on the taps that reopen the app.
 * handleMessage builds a launch intent that carries the message's data pairs as extras, wraps it
 * in a one-shot PendingIntent and posts the notification. When the app is started from that
 * notification, handleIntent reads the same extras back by the KEY_ constants and opens a URL, a
 * store page, a view intent or a deep link. Both methods depend on the keys set in the init block.
 * The last fetched large icon and image bitmaps stay in fields until destroy recycles them.
 */
package com.dorvitec.business.func.firebase.push

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.beauty.shooting.girl.StringFog
import com.google.firebase.messaging.RemoteMessage
import com.safedk.android.utils.Logger
import com.dorvitec.business.func.firebase.dynamiclink.DeepLinkHandler
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.utils.NotificationChannelHelper
import com.dorvitec.business.utils.OtherUtils
import com.dorvitec.business.wwkk
import java.net.HttpURLConnection
import java.net.URL
import java.util.Random

object FPushUtil{
    /**
     * Hold the last downloaded bitmaps. Each handled message with an image or icon URL replaces
     * them, and destroy recycles them.
     */
    private var bitmapLargeImage: Bitmap? = null
    private var bitmapLargeIcon: Bitmap? = null
    private const val NOTIFICATION_ID = 291
    /**
     * Small icon resource shared by all notifications. 0 means unresolved, so handleMessage looks
     * it up from manifest meta-data the first time and then reuses the cached value.
     */
    var icon = 0

    /**
     * Every id handed out by getNotificationId. The list only grows, so an id is not handed out
     * twice within this process.
     */
    private val mIntArray = arrayListOf<Int>()
    private var PKG_FACEBOOK = ""
    var SHARE_PFS_KEY = ""
        private set
    private var KEY_URL = ""
    private var KEY_VIEW = ""
    private var KEY_DEEP_LINK = ""
    private var KEY_NOT_SHOW_ALIVE = ""
    private var KEY_LARGE_IMAGE = ""
    private var KEY_LARGE_ICON = ""
    private var KEY_START_TO_PLAY = ""
    private var KEY_SMALL_ICON = ""
    /**
     * Runs before any member of the object is first used, so the keys are set before handleIntent
     * and handleMessage look up extras and data with them.
     */
    init {
        PKG_FACEBOOK = StringFog.decrypt("")
        SHARE_PFS_KEY = StringFog.decrypt("")
        KEY_URL = StringFog.decrypt("")
        KEY_VIEW = StringFog.decrypt("")
        KEY_DEEP_LINK = StringFog.decrypt("")
        KEY_NOT_SHOW_ALIVE = StringFog.decrypt("")
        KEY_LARGE_IMAGE = StringFog.decrypt("")
        KEY_LARGE_ICON = StringFog.decrypt("")
        KEY_START_TO_PLAY = StringFog.decrypt("")
        KEY_SMALL_ICON = StringFog.decrypt("")
    }
    val TAG: String = FPushUtil::class.java.simpleName

    /**
     * Returns an id not yet in mIntArray and records it. The first call returns 0 because the loop
     * condition is false at once. Later calls draw random values in 0..9999 until one is unused,
     * so the loop tends to run longer as the list fills.
     */
    private fun getNotificationId(): Int {
        var id = 0
        val random = Random()
        while (mIntArray.contains(id)) {
            id = random.nextInt(10000)
        }
        mIntArray.add(id)

        return id
    }

    //===========================Push===========================
    fun handleIntent(context: Context, intent: Intent?): Boolean {
        if (intent == null)
            return false

        wwkk.log(StringFog.decrypt(""))

        // Set to true when any of the four actions below reports success. They are tried
        // independently, so one set of extras can trigger several of them.
        var isHandled = false
        val extras: Bundle? = intent?.extras
        if (extras != null) {
            // notification configure start

            // notification url
            var url: String? = ""
            // Each value is read and then removed from the extras bundle. A failed read leaves the
            // empty default and a missing key gives null; the isEmpty checks below skip both.
            try {
                url = extras.getString(KEY_URL)
                extras.remove(KEY_URL)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            var startToPlay: String? = ""
            try {
                startToPlay = extras.getString(KEY_START_TO_PLAY)
                extras.remove(KEY_START_TO_PLAY)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            // notification key-value
            var view: String? = ""
            try {
                view = extras.getString(KEY_VIEW)
                extras.remove(KEY_VIEW)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            //notification deep link
            var deepLink: String? = ""
            try {
                deepLink = extras.getString(KEY_DEEP_LINK)
                extras.remove(KEY_DEEP_LINK)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }

            // doOpenUrl always returns true, so a non-empty URL alone marks the intent as handled.
            if (!TextUtils.isEmpty(url)) {
                if (doOpenUrl(url!!)) {
                    isHandled = true
                }
            }

            if (!TextUtils.isEmpty(startToPlay)) {
                if (doOpenPlay(context, startToPlay!!)) {
                    isHandled = true
                }
            }

            if (!TextUtils.isEmpty(view)) {
                if (doOpenView(context, view!!)) {
                    isHandled = true
                }
            }

            // doDeepLink always returns true, so any non-empty deep link also marks the intent as
            // handled.
            if (!TextUtils.isEmpty(deepLink)) {
                if (doDeepLink(context, deepLink!!)) {
                    isHandled = true
                }
            }

            // notification configure end
            try {
                // Any Throwable here is swallowed, so it cannot change the returned result.
                wwkk.dp().send()
            } catch (ex: Throwable) {
            }
        }

        return isHandled
    }

    private fun doDeepLink(context: Context, deepLink: String): Boolean {
        DeepLinkHandler().handleDeepLink(context, Uri.parse(deepLink))
        return true
    }

    private fun doOpenView(context: Context, view: String): Boolean {
        // open view
        val s = view.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        var intent = Intent(StringFog.decrypt(""))
        intent.data = Uri.parse(s[0])
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If starting with the first URI throws, the same intent is retried with s[1]; with only
        // one piece it is retried unchanged. Returns false only when both attempts throw.
        try {
            startActivity(context,intent)
            return true
        } catch (ex: Exception) {
            if (s.size > 1) {
                intent?.data = Uri.parse(s[1])
            }

            try {
                startActivity(context,intent)
                return true
            } catch (ignored: Exception) {
                ignored.printStackTrace()
                ex.printStackTrace()
            }
        }

        return false
    }

    /**
     * Returns true once the record and store-open calls return, and false if either throws.
     */
    private fun doOpenPlay(context: Context, play: String): Boolean {
        try {
            wwkk.dp().record(DPConst.FP_OPEN_PLAY)
            OtherUtils.startToStoreByUrl(context,play)
            return true
        } catch (e: Exception) {

        }

        return false
    }

    @SuppressLint("NewApi")
    fun handleMessage(context: Context, remoteMessage: RemoteMessage?) {
        if (remoteMessage == null)
            return

        wwkk.log(TAG, StringFog.decrypt(""))
        val data = remoteMessage.data

        // A non-empty value under KEY_NOT_SHOW_ALIVE suppresses the notification entirely, and
        // only the interception is recorded.
        if (data != null && !TextUtils.isEmpty(data[KEY_NOT_SHOW_ALIVE])) {
            wwkk.dp().record(DPConst.FP_INTERCEPT_NOTIFICATION)
            return
        }

        // Without a launch intent for this package there is nothing for the notification to open,
        // so nothing is posted.
        var intent: Intent?= context.packageManager.getLaunchIntentForPackage(context.packageName)
        if (intent == null) {
            return
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // CLEAR_TASK together with NEW_TASK restarts the app's task, so a tap lands on a fresh
        // launch activity that receives these extras.
        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // Copies every data pair into the intent, so handleIntent can read the action keys after
        // the tap.
        if (data != null && data.isNotEmpty()) {
            for ((key, value) in data) {
                intent?.putExtra(key, value)
            }
        }

        if (wwkk.fpush().firebasePushAssist != null) {
            intent = wwkk.fpush().firebasePushAssist!!.modifyNotificationIntent(intent)
        }

        // The same id serves as the PendingIntent request code and as the notification id, so
        // separate notifications keep separate intents. FLAG_ONE_SHOT lets each one fire once.
        val id = getNotificationId()
        var pendingIntent = PendingIntent.getActivity(context, id, intent,
            PendingIntent.FLAG_ONE_SHOT)

        var imageUrl: String? = null
        var iconUrl: String? = null
        if (data != null) {
            imageUrl = data[KEY_LARGE_IMAGE]
            iconUrl = data[KEY_LARGE_ICON]
        }

        // send notification
        var title: String? = null
        var body: String? = null

        val notification = remoteMessage?.notification
        if (notification != null) {
            title = notification?.title
            body = notification?.body
        }

        // check message
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) {
            return
        }

        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

        // -1 marks no colour. Bundle.getInt returns 0 for a missing key, so when meta-data exists
        // without a colour entry the value becomes 0. The getColor lookup then throws
        // Resources.NotFoundException, which is caught.
        var color = -1
        try {
            val ai = wwkk.app().packageManager.getApplicationInfo(wwkk.app().packageName, PackageManager.GET_META_DATA)
            if (ai != null && ai.metaData != null) {
                // use meta-data config in Android manifest
                if (icon == 0) {
                    // Tries the meta-data icon first and falls back to the application icon.
                    icon = ai.metaData.getInt(StringFog.decrypt(""))
                    if (icon == 0) {
                        icon = ai.icon
                    }
                }
                color = ai.metaData.getInt(StringFog.decrypt(""))
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        val notificationBuilder = NotificationCompat.Builder(wwkk.app(), NotificationChannelHelper.defaultChannelId)
        // large icon from the push data
        if (iconUrl != null) {
            // Downloads on the calling thread. A null bitmap, from a failed download or decode,
            // just leaves the notification's default look.
            bitmapLargeIcon = getBitmapFromUrl(iconUrl)
            if (bitmapLargeIcon != null) {
                notificationBuilder.setLargeIcon(bitmapLargeIcon)
            }
        }
        //推送大图
        if (imageUrl != null) {
            bitmapLargeImage = getBitmapFromUrl(imageUrl)
            if (bitmapLargeImage != null) {
                notificationBuilder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmapLargeImage))
            }
        }

        if (color != -1) {
            try {
                notificationBuilder.setColor(ContextCompat.getColor(context, color))
            } catch (e: Resources.NotFoundException) {
                e.printStackTrace()
            }

        }

        notificationBuilder.setContentTitle(title ?: "")
            .setContentText(body ?: "")
            .setContentIntent(pendingIntent)
            .setSound(soundUri)
            .setSmallIcon(icon)
            .setAutoCancel(true)

        val n = notificationBuilder.build()
        // Recorded before notify, so the count is kept even when notify throws.
        wwkk.dp().recordNoFireBase(DPConst.FIREBASE_NOTIFICATION_SHOW_FOREGROUND, 1)
        if (data != null && wwkk.fpush().firebasePushAssist != null) {
            wwkk.fpush().firebasePushAssist!!.recordNotificationShowOnForeground(data)
        }
        val notificationManager = context.getSystemService(StringFog.decrypt("")) as NotificationManager?
        if (notificationManager != null) {
            try {
                notificationManager.notify(id, n)
            } catch (ignored: Exception) {
                ignored.printStackTrace()
            }
        }

        wwkk.dp().send()

    }

    private fun doOpenUrl(url: String): Boolean {
        wwkk.log(TAG, StringFog.decrypt("")+url)
        try {
            wwkk.webview().open(url)
            wwkk.dp().record(DPConst.FP_SHOW_URL)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return true
    }

    /**
     * Returns null on any failure, such as a malformed URL, a connection error, or data
     * BitmapFactory cannot decode.
     */
    fun getBitmapFromUrl(imageURL: String): Bitmap? {
        try {
            val url = URL(imageURL)
            val connection = url.openConnection() as HttpURLConnection
            connection.doInput = true
            connection.connect()
            val input = connection.inputStream
            return BitmapFactory.decodeStream(input)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * Recycles each cached bitmap unless it is already recycled. Any exception ends the method
     * without being rethrown.
     */
    fun destroy() {
        try {
            if (!bitmapLargeImage!!.isRecycled)
                bitmapLargeImage!!.recycle()

            if (!bitmapLargeIcon!!.isRecycled)
                bitmapLargeIcon!!.recycle()
        } catch (ex: Exception) {
        }

    }

    // Starts an activity through the SafeDK call logger; a null intent is ignored
    @JvmStatic
    fun startActivity(context: Context, intent: Intent?) {
        // The log line is written even when the intent is null.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
        if (intent == null) {
            return
        }
        context.startActivity(intent)
    }
}
