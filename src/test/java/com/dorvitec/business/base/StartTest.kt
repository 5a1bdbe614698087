/*
 * Checks the cold start as the manifest declares it: the Application class, the splash opened by
 * the launch intent, activation completing with a token, and the ad manager initialised and
 * installed in Fluyt. Before the final asserts it prints a one-line summary of init status, token,
 * ad state and splash countdown, so a failing run still shows the start state.
 */
package com.dorvitec.business.base

import android.view.View
import com.android.fluyt.sdk.Fluyt
import com.dorvitec.business.R
import com.dorvitec.business.awaitToken
import com.dorvitec.business.func.material.enterskip.SplashCounterMaterial
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The start: Robolectric creates the manifest's Application, which inits the framework; the launch intent opens the splash.
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun appStartsAndShowsTheSplash() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is WKBaseApplication)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() takes the activity through create, start and resume, so the splash layout is
        // inflated and its skip button can be found.
        val activity = Robolectric.buildActivity(WKBaseLaunchActivity::class.java, launch).setup().get()
        val skip = activity.findViewById<View>(R.id.btn_launch_skip)
        assertNotNull(skip)
        // Activation runs asynchronously; the init-status asserts below only hold once the token
        // is stored.
        awaitToken()
        println("started ${app.javaClass.simpleName}: init ${wwkk.initStatus()}, token \"${wwkk.getToken()}\", " +
            "Armada initialised ${ArmadaManager.sInitialized}; showing ${activity.javaClass.simpleName} " +
            "with the enter-skip splash (skip button, ${SplashCounterMaterial.INSTANCE.mCurrentTime} s countdown)")
        assertEquals(wwkk.WKBaseInitStatus.COMPLETE, wwkk.initStatus())
        // assertSame checks identity, so the start must install the singleton itself, not a copy
        // or a wrapper.
        assertSame(ArmadaManager.getInstance(), Fluyt.armadaManager)
        assertTrue(ArmadaManager.sInitialized)
    }
}
