package com.gardavio.android.armada.impl.vungle

import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.gardavio.android.armada.impl.PpLDTP
import com.gardavio.android.armada.impl.load
import com.vungle.warren.Vungle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VunglePlatformTest {
    @Test
    fun interstitialLoadsAfterInitAndReportsShowClickClose() {
        val r = load(PpLDTP.vg, placement = "v1")
        assertTrue((r.materials.single() as PopupMaterialImpl).showAsPopup())
        Vungle.end("v1", true, true)
        assertEquals(listOf("shown", "click", "close"), r.events)
    }
}
