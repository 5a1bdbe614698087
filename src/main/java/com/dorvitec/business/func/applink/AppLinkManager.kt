/*
 * Contract for install-referrer data, the target URI and deferred deep links. WKBaseLaunchActivity
 * skips the main screen when handleDeferredDeepLink returns true.
 */
package com.dorvitec.business.func.applink

import android.content.Context
import android.net.Uri

interface AppLinkManager {
    fun getInstallReferrerData(): HashMap<String, String?>
    fun getTargetUri(): Uri?
    fun init()
    fun handleDeferredDeepLink(context: Context): Boolean
    fun resetHandleState()
}
