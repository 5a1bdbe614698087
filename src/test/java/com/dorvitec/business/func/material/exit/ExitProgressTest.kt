/*
 * Covers the exit material. Pressing back on the main screen must start the exit progress screen.
 * That screen hosts the fragment from the registered provider, shows the popup cached under slot
 * 102 once, and then finishes. The second test calls checkAndShowMaterialAutoRequest with nothing
 * cached, and the showCallback must hear exactly one failure and no show.
 */
package com.dorvitec.business.func.material.exit

import androidx.fragment.app.Fragment
import com.dorvitec.business.Popup
import com.dorvitec.business.awaitToken
import com.dorvitec.business.base.WKBaseMainBaseActivity
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.waitFor
import com.dorvitec.business.withCachedPopup
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExitProgressTest {

    @Test
    fun backOnTheMainScreenShowsTheExitMaterialThenFinishes() {
        awaitToken()
        val exitPage = Fragment()
        // The provider is held by the shared exit material, so the fragment returned here is the
        // one the exit screen must add.
        wwkk.material().exit().setExitFragmentProvider(object : ExitMaterial.ExitFragmentProvider {
            override fun getExitFragment() = exitPage
        })
        val popup = Popup()
        withCachedPopup(102, popup) {
            Robolectric.buildActivity(WKBaseMainBaseActivity::class.java).setup().get().onBackPressed()
            // The back press only starts an activity; its intent is taken from the application's
            // queue and built into a real exit screen.
            val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            val exit = Robolectric.buildActivity(WKBaseExitProgressActivity::class.java, intent).setup()
            assertTrue(exitPage.isAdded)
            assertEquals(1, popup.shown)
            assertTrue(waitFor { exit.get().isFinishing })
            exit.pause().stop().destroy()
        }
    }

    @Test
    fun aShowThatLoadsFirstTellsTheShowCallerTheLoadFailed() {
        awaitToken()
        val heard = ArrayList<String>()
        val exit = wwkk.material().exit()
        // showCallback lives on the shared exit material, so the finally block clears it to keep
        // it from hearing later tests.
        exit.showCallback = object : AbstractWKBaseMaterial.SimpleCallback {
            override fun onSuccess() { heard += "shown" }
            override fun onFail() { heard += "failed" }
        }
        try {
            // no material is cached and the load fails its network check (blank service name)
            exit.checkAndShowMaterialAutoRequest()
            // waitFor only waits until anything is heard; the next line then requires that it was
            // the failure alone.
            assertTrue(waitFor { heard.isNotEmpty() })
            assertEquals(listOf("failed"), heard)
        } finally {
            exit.showCallback = null
        }
    }
}
