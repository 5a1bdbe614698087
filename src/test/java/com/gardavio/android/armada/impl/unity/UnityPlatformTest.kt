/*
 * Tests the `unt` popup and banner loaders against a foreground activity, published before any
 * test runs. It also checks that a banner error, which carries no placement, fails a waiting
 * loader only once. Popups go through `UntTriggerActivity` and finish via `UnityAds.finish` for
 * the loaded placement.
 */
package com.gardavio.android.armada.impl.unity

import android.app.Activity
import android.widget.FrameLayout
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.gardavio.android.armada.impl.PopupLoaderType
import com.gardavio.android.armada.impl.Recorder
import com.gardavio.android.armada.impl.StripLoaderType
import com.gardavio.android.armada.impl.StripMaterialImpl
import com.gardavio.android.armada.impl.idle
import com.gardavio.android.armada.impl.load
import com.unity3d.ads.UnityAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class UnityPlatformTest {
    /**
     * Built as a field so the `init` block below can publish it as the foreground activity.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    init {
        // Only a weak reference is stored; the `activity` field keeps the activity alive for the
        // test.
        ArmadaInitializer.mForegroundActivity = WeakReference(activity)
    }

    @Test
    fun popupShowsThroughTheTriggerScreenAndClosesOnFinish() {
        val r = load(PopupLoaderType.unt, placement = "u1")
        assertTrue((r.materials.single() as PopupMaterialImpl).showAsPopup())
        // `showAsPopup` starts an activity rather than showing directly. The started intent is
        // taken from the application and used to create `UntTriggerActivity` by hand, since
        // Robolectric does not launch it.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        Robolectric.buildActivity(UntTriggerActivity::class.java, intent).create()
        // Finishing placement `u1` with `COMPLETED` adds `"close"` after `"shown"`, with no reward
        // or click.
        UnityAds.finish("u1", UnityAds.FinishState.COMPLETED)
        assertEquals(listOf("shown", "close"), r.events)
    }

    @Test
    fun bannerReportsShowAndClick() {
        val r = load(StripLoaderType.unt, placement = "u2")
        val strip = r.materials.single() as StripMaterialImpl
        val container = FrameLayout(activity)
        // The container is attached to the activity's window before the strip is added to it.
        activity.setContentView(container)
        assertTrue(strip.addStrip(container))
        strip.adView.performClick()
        assertEquals(listOf("shown", "click"), r.events)
    }

    @Test
    fun aBannerErrorFailsTheWaitingLoaderOnlyOnce() {
        // Builds the loader by hand instead of `load()`, so no idle runs between the request and
        // the first error.
        val context = RuntimeEnvironment.getApplication()
        ArmadaInitializer.hostContext = context
        StripLoaderType.unt.getPlatform().initialize(context)
        val r = Recorder()
        r.impl = StripLoaderType.unt.createLoadImpl(7, "u3", null)
        r.impl.setLoadImplListener(r)
        r.impl.requestMaterial(context, 1, false, emptyMap())
        // the error comes before the banner's answer, and carries no placement
        UnityAdsRouter.instance.onUnityBannerError("no fill")
        // Drains the looper after the first error. The second error then finds no waiting loader
        // and adds nothing.
        idle()
        UnityAdsRouter.instance.onUnityBannerError("no fill")
        assertEquals(listOf("failed"), r.events)
        // The failed request delivered no material.
        assertTrue(r.materials.isEmpty())
    }
}
