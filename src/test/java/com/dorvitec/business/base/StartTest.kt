package com.dorvitec.business.base

import android.content.Intent
import com.android.fluyt.sdk.Fluyt
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// The start: the manifest's Application inits the framework; the launch intent opens the enter-skip splash.
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartsAndShowsTheSplash() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is WKBaseApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(WKBaseLaunchActivity::class.java, launch).setup().get()
        val deadline = System.currentTimeMillis() + 5000
        while (TokenProvider.getToken(app).isNullOrEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        println("started: ${activity.javaClass.simpleName}, init ${wwkk.initStatus()}, token ${wwkk.getToken()}")
        assertEquals(wwkk.WKBaseInitStatus.COMPLETE, wwkk.initStatus())
        assertFalse(wwkk.getToken().isEmpty())
        assertSame(ArmadaManager.getInstance(), Fluyt.armadaManager)
        assertTrue(ArmadaManager.sInitialized)
    }
}
