/*
 * Robolectric tests of the push path. OpaHelper.dispatch takes a PushMeta and a
 * RecommendAndroidPushSchemaV1. The tests check the notification posted, the locale and icon
 * choices, and the event records sent by wwkk.dp().send(). setUp registers UtilityProvider under
 * its authority and points CMD.BASE_PROPERTY at a MockWebServer; tearDown clears both. The
 * dispatcher answers every request with an empty 200, so any number of uploads succeed. uploaded
 * joins the request bodies until an expected word appears.
 */
package com.utility.push

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.cloud.opa.OpaHelper
import com.dorvitec.business.base.WKBaseLaunchActivity
import com.dorvitec.business.base.WKBaseMainBaseActivity
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.http.CMD
import com.nip.proto.PushProto
import com.nip.s.PushMeta
import com.utility.provider.UtilityProvider
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PushMgrTest {

    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse()
        }
    }
    /**
     * A getter, so each read lists every notification posted so far. Tests take last() or compare
     * sizes before and after a dispatch.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Before
    fun setUp() {
        // Robolectric creates a manifest provider only when a resolver asks for it; the channel helper reads the context this one keeps
        Robolectric.setupContentProvider(UtilityProvider::class.java, "com.dorvitec.business.utility.assets")
        System.setProperty(CMD.BASE_PROPERTY, server.url("/").toString())
    }

    @After
    fun tearDown() {
        System.clearProperty(CMD.BASE_PROPERTY)
        server.shutdown()
    }

    /**
     * Title as given, body "body", and push_type news in the extension. Each pair adds a legacy
     * entry with its language and its own title.
     */
    private fun push(title: String, vararg variants: Pair<String, String>) = PushProto.RecommendAndroidPushSchemaV1().apply {
        notification = PushProto.Notification().also { it.title = title; it.body = "body" }
        data.extension = "{\"push_type\":\"news\"}"
        variants.forEach { (lang, t) ->
            localeDiffList.add(PushProto.RecommendAndroidPushSchemaV1.LegacySchema().also { it.language = lang; it.notification.title = t })
        }
    }

    private fun uploaded(until: String): String {
        wwkk.dp().send()
        val all = StringBuilder()
        // Appends bodies until until appears. If takeRequest gives null after 10 seconds, the
        // elvis break ends the loop and the partial text is returned, so the caller's asserts name
        // what is missing.
        while (!all.contains(until)) all.append(server.takeRequest(10, TimeUnit.SECONDS)?.body?.readUtf8() ?: break)
        return all.toString()
    }

    @Test
    fun opaPushIsShownAndItsClickAndCleanAreRecorded() {
        // pushId is set so that push-7 can be found in the uploaded records.
        OpaHelper.dispatch(PushMeta().apply { pushId = "push-7"; batchId = "batch-7" }, push("Sale"))
        val shown = notifications.last()
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE))

        // the click opens the launcher, which hands its intent on
        Robolectric.buildActivity(WKBaseLaunchActivity::class.java, shadowOf(shown.contentIntent).savedIntent).create()

        // Broadcasting the delete intent and idling the main looper plays the user clearing the
        // notification, which should give the clean record.
        app.sendBroadcast(shadowOf(shown.deleteIntent).savedIntent)
        shadowOf(Looper.getMainLooper()).idle()
        // clean is awaited because it is the last event this test produces.
        val records = uploaded("clean")
        // Each word is passed as the assert message, so a failure names the missing one.
        listOf("noti_message_cos", "\"rev\"", "\"show\"", "\"click\"", "\"success\"", "\"clean\"", "push-7")
            .forEach { assertTrue(it, records.contains(it)) }
    }

    @Test
    fun aPushWithoutPushTypeHasItsShowRecorded() {
        // The extension has no push_type field.
        OpaHelper.dispatch(PushMeta().apply { pushId = "push-8" }, push("Plain").apply { data.extension = "{}" })
        val records = uploaded("push-8")
        listOf("show", "rev").forEach {
            // [^}]* keeps the match inside one JSON object, so an empty push_type must sit in the
            // same record as action show, and again as action rev.
            assertTrue(it, Regex("\"push_type\":\"\",[^}]*\"action\":\"$it\"").containsMatchIn(records))
        }
    }

    @Test
    fun withoutManifestMetadataTheAppIconIsTheSmallIcon() {
        // Without metaData the manifest names no notification icon, so the application icon set
        // here is expected as the small icon.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo
            .apply { metaData = null; icon = android.R.drawable.sym_def_app_icon }
        OpaHelper.dispatch(PushMeta(), push("Icon"))
        assertEquals(android.R.drawable.sym_def_app_icon, notifications.last().smallIcon.resId)
    }

    @Test
    // a sandbox of its own: the start registers its activity tracer on the first app of a sandbox only
    @Config(instrumentedPackages = ["push.sandbox.front"])
    fun aPushNotToShowInFrontIsNeitherShownNorReportedTwice() {
        // setup() takes the main activity through resume, so the app is in front when the push
        // arrives.
        Robolectric.buildActivity(WKBaseMainBaseActivity::class.java).setup()
        val before = notifications.size
        OpaHelper.dispatch(PushMeta().apply { pushId = "push-9" }, push("Quiet").apply { data.show.notShowAlive = true })
        assertEquals(before, notifications.size)
        // Exactly one block is recorded in the bodies up to push-9, so the skip is reported once.
        assertEquals(1, Regex("block").findAll(uploaded("push-9")).count())
    }

    @Test
    fun aLocaleVariantReplacesTheTextAndAPushWithoutNotificationIsNotShown() {
        // The variant for the default locale's language replaces the base title, and the xx
        // variant is ignored.
        OpaHelper.dispatch(PushMeta(), push("Base", "xx" to "Other", Locale.getDefault().language to "Local"))
        assertEquals("Local", notifications.last().extras.getString(Notification.EXTRA_TITLE))

        val before = notifications.size
        // A push whose notification is null.
        OpaHelper.dispatch(PushMeta(), push("None").apply { notification = null })
        assertEquals(before, notifications.size)
    }

    @Test
    fun theOpaUserIdReadsAsNoneWhenTheSharedBlankKeyHoldsANumber() {
        // the opa preferences and the app's settings share the blank file name and key
        app.getSharedPreferences("", 0).edit().putLong("", 1L).commit()
        // The Long stored under that key does not come back as the user id.
        assertEquals("", wwkk.opa().getUserId())
    }
}
