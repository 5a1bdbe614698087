/*
 * Drives each `cms` loader type through `load` and checks the single material it delivers. The
 * native title follows the placement, and a banner strip moves between containers. The
 * interstitial and notification report through their loaders' `lastShown` objects.
 */
package com.gardavio.android.armada.impl.cms

import android.view.View
import android.widget.FrameLayout
import com.android.cms.ads.loader.InterstitialLoader
import com.android.cms.ads.loader.NotificationLoader
import com.gardavio.android.armada.impl.EmbeddedLoaderType
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.NotificationMaterialImpl
import com.gardavio.android.armada.impl.NotificationMaterialLoaderType
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.gardavio.android.armada.impl.PopupLoaderType
import com.gardavio.android.armada.impl.StripLoaderType
import com.gardavio.android.armada.impl.StripMaterialImpl
import com.gardavio.android.armada.impl.load
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CmsPlatformTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun nativeMaterialCarriesTheAdAndReportsClicksOnItsView() {
        val r = load(EmbeddedLoaderType.cms, placement = "n1")
        val material = r.materials.single() as EmbeddedMaterialImpl
        // The title derives from the placement: placement `n1` gives `"Ad n1"`.
        assertEquals("Ad n1", material.title)
        val view = View(context)
        // Registering binds the material to `view`, so the `performClick` below produces the
        // single `"click"` event.
        assertTrue(material.registerView(context, view))
        view.performClick()
        assertEquals(listOf("click"), r.events)
    }

    @Test
    fun bannerStripMovesBetweenContainersAndReportsClicks() {
        val r = load(StripLoaderType.cms_bn)
        val strip = r.materials.single() as StripMaterialImpl
        val first = FrameLayout(context)
        val second = FrameLayout(context)
        assertTrue(strip.addStrip(first))
        // Adding to a second container takes the banner view out of the first, so `first` ends up
        // with no child.
        assertTrue(strip.addStrip(second))
        assertEquals(0, first.childCount)
        // The click is fired on the view now inside `second`, showing the moved view still
        // reports.
        second.getChildAt(0).performClick()
        assertEquals(listOf("click"), r.events)
    }

    @Test
    fun interstitialShowsAndReportsClickAndClose() {
        val r = load(PopupLoaderType.cms)
        assertTrue((r.materials.single() as PopupMaterialImpl).showAsPopup())
        InterstitialLoader.lastShown.click()
        InterstitialLoader.lastShown.close()
        // This interstitial path reports only click and close, with no `"shown"` entry.
        assertEquals(listOf("click", "close"), r.events)
    }

    @Test
    fun notificationReportsExposureAndClick() {
        val r = load(NotificationMaterialLoaderType.cms_notification)
        (r.materials.single() as NotificationMaterialImpl).showAsNotification()
        // The return of `showAsNotification` is not checked; the exposure shows up as the
        // `"shown"` entry before the click.
        NotificationLoader.lastShown.click()
        assertEquals(listOf("shown", "click"), r.events)
    }
}
