/*
 * The one hook through which push-notification clicks reach automation code.
 */
package com.dorvitec.business.func.autobots

interface AutobotsManager {
    /** A push notification of [batchId] was clicked. */
    fun onPushNotificationClick(batchId: String?)
}
