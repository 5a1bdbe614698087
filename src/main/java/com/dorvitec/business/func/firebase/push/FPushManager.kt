/*
 * Holds the host's optional assist, which can rewrite notification intents and record pushes shown
 * while the app is in the foreground.
 */
package com.dorvitec.business.func.firebase.push

import android.content.Intent

interface FPushManager {
    var firebasePushAssist: FirebasePushAssist?

    /** The host's hooks into Firebase push notifications. */
    interface FirebasePushAssist {
        fun modifyNotificationIntent(intent: Intent): Intent
        fun recordNotificationShowOnForeground(data: Map<String, String>)
    }
}
