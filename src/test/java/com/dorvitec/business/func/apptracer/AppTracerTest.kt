/*
 * Drives the tracer's activity callbacks with Robolectric controllers and the main looper's fake
 * clock. Each resumed activity gets a new page session id while the app session id stays. Going to
 * the background clears the page id, and a return after more than 120 s of looper time starts a
 * new 32-hex-digit app session. The last part wraps the DP manager in a delegate that copies every
 * recorded parameter map. It checks that a return after deep sleep still records the previous
 * session's page.
 */
package com.dorvitec.business.func.apptracer

import android.os.Looper
import com.dorvitec.business.base.WKBaseActivity
import com.dorvitec.business.base.WKBaseMainBaseActivity
import com.dorvitec.business.func.record.dp.DPManager
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

// the tracer hears the activities of the app the start registered it on: a sandbox of its own
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["h15a.sandbox.tracer"])
class AppTracerTest {

    private val tracer = wwkk.tracer()
    /**
     * idleFor advances the looper's clock and runs every delayed message due in that span, which
     * is how the background timeout fires.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun eachActivityIsAPageOfOneAppSession() {
        val main = Robolectric.buildActivity(WKBaseMainBaseActivity::class.java).setup()
        val session = tracer.appSessionId
        val page = tracer.pageSessionId
        assertTrue(session.matches(Regex("[0-9a-fA-F]{32}")))
        assertEquals("WKBaseMainBaseActivity", tracer.topActivity)
        idle(1)
        // Pause comes before the second activity is created and stop after it, as in a real
        // switch, so the tracer never sees the app with no started activity.
        main.pause()
        val other = Robolectric.buildActivity(WKBaseActivity::class.java).setup()
        main.stop()
        assertEquals("WKBaseActivity", tracer.topActivity)
        assertNotEquals(page, tracer.pageSessionId)
        assertEquals(session, tracer.appSessionId)

        // back within 120 s: the same session; after longer in the background: a new one
        other.pause().stop()
        assertTrue(tracer.isApplicationInBackground)
        assertEquals("", tracer.pageSessionId)
        // 60 s is inside the 120 s window, so resuming keeps the session.
        idle(60)
        other.restart().resume()
        assertEquals(session, tracer.appSessionId)
        other.pause().stop()
        // 121 s passes the window: the session is cleared while the app is still in the
        // background.
        idle(121)
        assertEquals("", tracer.appSessionId)
        other.restart().resume()
        assertTrue(tracer.appSessionId.length == 32 && tracer.appSessionId != session)

        // back after a deep sleep of over 120 s (the uptime timer never ran): the last session's durations are still reported
        idle(1)
        other.pause().stop()
        // Deep sleep advances elapsed time but not uptime, so no looper message fires; only the
        // resume can notice the gap.
        ShadowSystemClock.simulateDeepSleep(Duration.ofSeconds(121))
        val real = wwkk.dp()
        val records = ArrayList<Map<String, Any>>()
        wwkk.Ext.DPManager = object : DPManager by real {
            override fun recordNoFireBase(event: String, params: MutableMap<String, Any>) {
                // Copied into a HashMap because the caller may reuse or change the map after the
                // call.
                records += HashMap(params)
                real.recordNoFireBase(event, params)
            }
        }
        try {
            other.restart().resume()
        } finally {
            // Restored in finally so later tests record through the real manager.
            wwkk.Ext.DPManager = real
        }
        // under the blank keys each record keeps its last value: a session duration's is the page it came from, an open's its time
        assertTrue(records.any { it.values.contains("WKBaseActivity") })
    }
}
