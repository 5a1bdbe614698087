/*
 * Fallback AutobotsManager. A null batch id still logs, and the string template writes it as null.
 */
package com.dorvitec.business.func.autobots

import com.dorvitec.business.wwkk

/** The default when the host has no automation module: the click is only logged. */
class AutobotsManagerImpl : AutobotsManager {
    override fun onPushNotificationClick(batchId: String?) {
        wwkk.log("autobots", "push click $batchId")
    }
}
