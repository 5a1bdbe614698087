/*
 * Checks that the `alv` popup and incentive loaders each deliver one material. Showing it, then
 * clicking and hiding the SDK class's `lastShown` object, must reach the `Recorder` in a fixed
 * order.
 */
package com.gardavio.android.armada.impl.applovin

import com.applovin.adview.AppLovinIncentivizedInterstitial
import com.applovin.adview.AppLovinInterstitialAdDialog
import com.gardavio.android.armada.impl.IncentiveLoaderType
import com.gardavio.android.armada.impl.IncentiveMaterialImpl
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.gardavio.android.armada.impl.PopupLoaderType
import com.gardavio.android.armada.impl.load
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppLovinPlatformTest {
    @Test
    fun popupLoadsShowsAndReportsClickAndClose() {
        val r = load(PopupLoaderType.alv)
        assertTrue((r.materials.single() as PopupMaterialImpl).showAsPopup())
        // `lastShown` is read off the SDK class itself and drives the dialog opened by
        // `showAsPopup` just above.
        AppLovinInterstitialAdDialog.lastShown.click()
        AppLovinInterstitialAdDialog.lastShown.hide()
        assertEquals(listOf("shown", "click", "close"), r.events)
    }

    @Test
    fun incentiveRewardsOnceReady() {
        val r = load(IncentiveLoaderType.alv)
        val material = r.materials.single() as IncentiveMaterialImpl
        assertTrue(material.show(RuntimeEnvironment.getApplication()))
        AppLovinIncentivizedInterstitial.lastShown.click()
        AppLovinIncentivizedInterstitial.lastShown.hide()
        // The reward arrives between `"shown"` and `"click"`, before the close.
        assertEquals(listOf("shown", "reward", "click", "close"), r.events)
        // A second show after the close returns `false`: the material serves only once.
        assertEquals(false, material.show(RuntimeEnvironment.getApplication()))
    }
}
