/*
 * Firebase messaging service that hands every received message, along with itself as the Context,
 * to FPushUtil.handleMessage.
 */
package com.dorvitec.business.func.firebase.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Shows each Firebase push that arrives while the app runs. */
class WKBaseFirebaseMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        FPushUtil.handleMessage(this, remoteMessage)
    }
}
