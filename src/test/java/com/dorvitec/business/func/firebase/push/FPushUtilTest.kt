/*
 * Exercises the push path. Messages go to a service built by Robolectric. A stub
 * FirebasePushAssist installed before each test records the launch intent it is asked to modify
 * and the data reported as shown in the foreground. tearDown removes the stub so the singleton
 * keeps no test object. The third test launches the splash with a url extra, expects the web
 * screen to open, and checks that an intent without that extra is not handled.
 */
package com.dorvitec.business.func.firebase.push

import android.app.NotificationManager
import android.content.Intent
import com.dorvitec.business.base.WKBaseLaunchActivity
import com.dorvitec.business.wwkk
import com.dorvitec.webcomponent.defaultwebview.DefaultWebviewActivity
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FPushUtilTest {

    private val app = RuntimeEnvironment.getApplication()
    private var launch: Intent? = null
    private var shownData: Map<String, String>? = null

    @Before
    fun setUp() {
        wwkk.fpush().firebasePushAssist = object : FPushManager.FirebasePushAssist {
            // Returns the intent it was given, so the service continues with it unchanged.
            override fun modifyNotificationIntent(intent: Intent) = intent.also { launch = it }
            override fun recordNotificationShowOnForeground(data: Map<String, String>) { shownData = data }
        }
    }

    @After
    fun tearDown() {
        wwkk.fpush().firebasePushAssist = null
    }

    private fun receive(data: Map<String, String>, title: String?) =
        Robolectric.buildService(WKBaseFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(data, title, "body"))

    @Test
    fun pushBuildsTheLaunchNotificationButTheBlankServiceNamePostsNone() {
        receive(mapOf("k" to "v"), "Title")
        // Only the component is compared; the message data also rides on the intent as extras,
        // checked next.
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, launch!!.component)
        assertEquals("v", launch!!.getStringExtra("k"))
        assertEquals(mapOf("k" to "v"), shownData)
        // The intent was built and the show recorded, yet the notification manager holds no
        // notification.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun pushWithTheNotShowAliveValueIsIntercepted() {
        // every data key is blank: any value under "" intercepts the push
        receive(mapOf("" to "1"), "Title")
        // Neither assist hook ran, so interception happens before any intent is built.
        assertNull(launch)
        assertNull(shownData)
    }

    @Test
    fun notificationLaunchOpensItsUrlInTheWebScreen() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.putExtra("", "https://pages.test/promo")
        // create() alone is enough: the url is handled while the activity is created.
        Robolectric.buildActivity(WKBaseLaunchActivity::class.java, launch).create()
        val web = shadowOf(app).nextStartedActivity
        assertEquals(DefaultWebviewActivity::class.java.name, web.component!!.className)
        assertEquals("https://pages.test/promo", web.getStringExtra(DefaultWebviewActivity.EXTRA_STRING_URL))
        // An intent with only an unrelated extra is left to the caller.
        assertFalse(FPushUtil.handleIntent(app, Intent().putExtra("other", "x")))
    }
}
