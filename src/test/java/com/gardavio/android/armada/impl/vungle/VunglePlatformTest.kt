package com.gardavio.android.armada.impl.vungle

import com.gardavio.android.armada.impl.IcLDTP
import com.gardavio.android.armada.impl.IncentiveMaterialImpl
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.gardavio.android.armada.impl.PpLDTP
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
        val r = load(PpLDTP.vg, placement = "v1")
        assertTrue((r.materials.single() as PopupMaterialImpl).showAsPopup())
        Vungle.end("v1", true, true)
        assertEquals(listOf("shown", "click", "close"), r.events)
    }

    @Test
    fun incentiveDestroyedUnplayedLetsTheNextRequestFill() {
        val r = load(IcLDTP.vg, placement = "v2")
        r.materials.single().destroy()
        r.request()
        val material = r.materials[1] as IncentiveMaterialImpl
        assertTrue(material.show(RuntimeEnvironment.getApplication()))
        Vungle.end("v2", false, false)
        assertEquals(listOf("shown", "dismiss", "close"), r.events)
    }
}
