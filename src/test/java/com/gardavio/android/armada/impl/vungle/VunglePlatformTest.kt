/*
 * Checks the `vg` popup and incentive loaders. Each delivers one material after platform init, and
 * the test then ends or fails playback for that placement through static `Vungle` calls.
 */
package com.gardavio.android.armada.impl.vungle

import com.gardavio.android.armada.impl.IncentiveLoaderType
import com.gardavio.android.armada.impl.IncentiveMaterialImpl
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.gardavio.android.armada.impl.PopupLoaderType
import com.gardavio.android.armada.impl.load
import com.vungle.warren.Vungle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VunglePlatformTest {
    @Test
    fun interstitialLoadsAfterInitAndReportsShowClickClose() {
        val r = load(PopupLoaderType.vg, placement = "v1")
        assertTrue((r.materials.single() as PopupMaterialImpl).showAsPopup())
        // Ending `v1` with both flags `true` adds `"click"` and `"close"` after `"shown"`.
        Vungle.end("v1", true, true)
        assertEquals(listOf("shown", "click", "close"), r.events)
    }

    @Test
    fun interstitialFailingInPlaybackCloses() {
        val r = load(PopupLoaderType.vg, placement = "v3")
        assertTrue((r.materials.single() as PopupMaterialImpl).showAsPopup())
        // A playback failure still closes the ad, with no click recorded.
        Vungle.fail("v3")
        assertEquals(listOf("shown", "close"), r.events)
    }

    @Test
    fun incentiveFailingInPlaybackCloses() {
        val r = load(IncentiveLoaderType.vg, placement = "v2")
        assertTrue((r.materials.single() as IncentiveMaterialImpl).show(RuntimeEnvironment.getApplication()))
        Vungle.fail("v2")
        assertEquals(listOf("shown", "close"), r.events)
    }
}
