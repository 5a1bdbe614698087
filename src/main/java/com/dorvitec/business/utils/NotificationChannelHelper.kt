/*
 * Provides the id of the default notification channel, creating the channel if it does not exist
 * yet.
 */
package com.dorvitec.business.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.dorvitec.business.wwkk

object NotificationChannelHelper {
    private const val DEFAULT_CHANNEL_ID = "wkbase_default"

    /** The default notification channel's id; the channel is created first on Android O and later. */
    val defaultChannelId: String
        get() {
            // On O and later, reading the id has a side effect: the first read creates the
            // channel, named after the app's label with default importance, and later reads find
            // it and skip creation. Older versions have no channels and just get the id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val manager = wwkk.app().getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                if (manager?.getNotificationChannel(DEFAULT_CHANNEL_ID) == null) {
                    val name = wwkk.app().applicationInfo.loadLabel(wwkk.app().packageManager)
                    manager?.createNotificationChannel(
                        NotificationChannel(DEFAULT_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)
                    )
                }
            }
            return DEFAULT_CHANNEL_ID
        }
}
