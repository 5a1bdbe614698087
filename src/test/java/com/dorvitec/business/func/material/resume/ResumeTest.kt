/*
 * Checks that returning to the app shows a pre page first and then the resume material. Stopping
 * and restarting the main screen stands for leaving and coming back, and that must start
 * WKBaseResumePreActivity. Once the pre page finishes and the main screen resumes again, the popup
 * cached under slot 103 must have been shown exactly once.
 */
package com.dorvitec.business.func.material.resume

import com.dorvitec.business.Popup
import com.dorvitec.business.awaitToken
import com.dorvitec.business.base.WKBaseMainBaseActivity
import com.dorvitec.business.waitFor
import com.dorvitec.business.withCachedPopup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// the resume material hears the activities of the app the start registered it on: a sandbox of its own
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["h15a.sandbox.resume"])
class ResumeTest {

    @Test
    fun returningToTheAppShowsThePrePageThenTheMaterial() {
        awaitToken()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val popup = Popup()
        withCachedPopup(103, popup) {
            val main = Robolectric.buildActivity(WKBaseMainBaseActivity::class.java).setup()
            // A first launch must not open the pre page; only a return from the background does.
            assertNull(app.nextStartedActivity)
            main.pause().stop()
            main.restart().resume()
            val intent = app.nextStartedActivity
            assertEquals(WKBaseResumePreActivity::class.java.name, intent.component!!.className)

            val pre = Robolectric.buildActivity(WKBaseResumePreActivity::class.java, intent).setup()
            // Main is stopped again as the pre page covers it, so the later restart counts as
            // coming back to the main screen.
            main.pause().stop()
            assertTrue(waitFor { pre.get().isFinishing })
            pre.pause()
            main.restart().resume()
            pre.stop().destroy()
            // By the time main has resumed a second time, the popup must have been shown once, not
            // twice.
            assertEquals(1, popup.shown)
        }
    }
}
