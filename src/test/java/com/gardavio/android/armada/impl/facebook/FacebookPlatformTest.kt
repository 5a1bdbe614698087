/*
 * Checks the `fb` loader type. One request yields a single native material titled from its
 * placement that reports clicks on its bound view, and a request for three yields three materials.
 */
package com.gardavio.android.armada.impl.facebook

import android.view.View
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.MaterialLoaderType
import com.gardavio.android.armada.impl.load
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FacebookPlatformTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun singleAdStaysUsableAfterDeliveryAndReportsClicks() {
        val r = load(MaterialLoaderType.fb, placement = "f1")
        val material = r.materials.single() as EmbeddedMaterialImpl
        // Placement `f1` gives the title `"Ad f1"`.
        assertEquals("Ad f1", material.title)
        val view = View(context)
        assertTrue(material.registerView(context, view))
        view.performClick()
        assertEquals(listOf("click"), r.events)
    }

    @Test
    fun severalAdsComeThroughTheAdsManager() {
        // The count covers materials delivered one at a time or as a list, since `Recorder`
        // unpacks both forms.
        assertEquals(3, load(MaterialLoaderType.fb, count = 3).materials.size)
    }
}
