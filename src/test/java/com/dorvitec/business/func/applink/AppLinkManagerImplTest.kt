/*
 * Follows the app-link manager's target through one process. A deferred link from the Facebook SDK
 * is taken at init, and an install referrer stored later replaces it as the target. The splash
 * opens that target when it finishes. The deferred link is then opened once, and again only after
 * resetHandleState. Order matters, because each step reads state the previous one left in the
 * manager singleton.
 */
package com.dorvitec.business.func.applink

import android.content.Intent
import android.net.Uri
import com.dorvitec.business.base.WKBaseLaunchActivity
import com.dorvitec.business.wwkk
import com.facebook.applinks.AppLinkData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// the app-link manager keeps the deferred link for the process: this class has its own sandbox
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["applink.sandbox"])
class AppLinkManagerImplTest {

    @Test
    fun launchOpensTheReferrersTargetThenTheDeferredLinkEachOnce() {
        val app = RuntimeEnvironment.getApplication()
        val links = wwkk.applink()
        val facebook = Uri.parse("app://promo/1")
        // The deferred uri is set only around init and cleared in finally, so no later call can
        // pick it up.
        AppLinkData.setDeferredTargetUri(facebook)
        try {
            links.init()
        } finally {
            AppLinkData.setDeferredTargetUri(null)
        }
        assertEquals(facebook, links.getTargetUri())

        // both separators are blank: each character is a pair of its own, and the last one stays under the blank key
        // as the store's answer is kept
        app.getSharedPreferences("wkbase_install_referrer", 0).edit().putString("wkbase_install_referrer", "abc").commit()
        assertEquals(mapOf("" to "c"), links.getInstallReferrerData())
        // The referrer's value now wins over the deferred link as the target.
        assertEquals(Uri.parse("c"), links.getTargetUri())

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val splash = Robolectric.buildActivity(WKBaseLaunchActivity::class.java, launch).setup().get()
        splash.onFinish()
        // onFinish both starts the target and finishes the splash, so the started intent carries
        // the referrer uri.
        assertEquals(Uri.parse("c"), shadowOf(splash).nextStartedActivity.data)
        assertTrue(splash.isFinishing)

        assertTrue(links.handleDeferredDeepLink(app))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(facebook, opened.data)
        // The link is opened from the application context rather than an activity, which Android
        // only allows with NEW_TASK.
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The second call finds the link already handled and returns false.
        assertFalse(links.handleDeferredDeepLink(app))
        links.resetHandleState()
        assertTrue(links.handleDeferredDeepLink(app))
    }
}
