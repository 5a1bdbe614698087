/*
 * Drives the launch screen to its end. Each test builds the launch activity, may act on it, and
 * then requires that it finishes and that the next started activity is the main screen. With no
 * action, the countdown alone must finish it; a click on the skip button must finish it at once.
 */
package com.dorvitec.business.func.material.enterskip

import android.view.View
import com.dorvitec.business.R
import com.dorvitec.business.base.WKBaseLaunchActivity
import com.dorvitec.business.base.WKBaseMainBaseActivity
import com.dorvitec.business.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    private fun endsInTheMainScreen(act: (WKBaseLaunchActivity) -> Unit) {
        val launch = Robolectric.buildActivity(WKBaseLaunchActivity::class.java).setup()
        val activity = launch.get()
        assertFalse(activity.isFinishing)
        act(activity)
        // The waitFor lets the countdown run out; in the skip case the screen is already
        // finishing, so this check passes straight away.
        assertTrue(waitFor { activity.isFinishing })
        // nextStartedActivity takes the intent off the shadow's queue, so it can be read only once
        // per launch.
        assertEquals(WKBaseMainBaseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The rest of the lifecycle is run so the launch activity ends destroyed before the next
        // test.
        launch.pause().stop().destroy()
    }

    @Test
    fun countdownEndsInOnFinish() = endsInTheMainScreen { }

    @Test
    fun skipEndsInOnFinishAtOnce() = endsInTheMainScreen {
        it.findViewById<View>(R.id.btn_launch_skip).performClick()
        assertTrue(it.isFinishing)
    }
}
