/*
 * Checks that CarrierPopupDisplay shows popups in ArmadaCarrierActivity. Showing starts that
 * activity, and its intent is built into a real screen. A strip popup's view must sit inside the
 * ad container, the close button must finish the screen, and destroying the screen must destroy
 * the strip impl. An embedded material shown as a popup through sPopupDisplay must be rendered
 * with its title, registered with the impl, and must finish the screen when the tagged view is
 * clicked.
 */
package com.gardavio.android.armada.impl

import android.view.View
import android.view.ViewGroup
import com.gardavio.android.armada.R
import com.gardavio.android.armada.core.EmbeddedMaterial
import com.gardavio.android.armada.core.EmbeddedMaterialAdapter
import com.gardavio.android.armada.core.PopupStripMaterial
import com.gardavio.android.armada.core.StripMaterial
import com.gardavio.android.armada.sdk.AdSlot
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarrierPopupDisplayTest {
    @Test
    fun stripPopupIsDepositedAndShownByTheCarrier() {
        val app = RuntimeEnvironment.getApplication()
        ArmadaManager.sHostContext = app
        // The carrier reads these values from ArmadaManager and ArmadaInitializer, so they are set
        // before anything is shown.
        ArmadaInitializer.sArmada = Armada()
        val impl = FakeStrip(View(app))
        val popup = PopupStripMaterial(StripMaterial(AdSlot(5), impl, 0L, 0))

        CarrierPopupDisplay().showAsPopup(popup, null)

        val intent = shadowOf(app).nextStartedActivity
        val controller = Robolectric.buildActivity(ArmadaCarrierActivity::class.java, intent).setup()
        val activity = controller.get()
        // The strip is wrapped: the first child of the ad container is a group, and the impl's own
        // view is that group's first child.
        val strip = activity.findViewById<ViewGroup>(R.id.ad).getChildAt(0) as ViewGroup
        assertSame(impl.view, strip.getChildAt(0))

        activity.findViewById<View>(R.id.close).performClick()
        assertTrue(activity.isFinishing)
        controller.destroy()
        // impl.destroyed is checked only after the controller has destroyed the activity, not
        // after the close click.
        assertTrue(impl.destroyed)
    }

    @Test
    fun embeddedPopupIsRenderedByArmadaView() {
        val app = RuntimeEnvironment.getApplication()
        ArmadaManager.sHostContext = app
        ArmadaManager.sPluginContext = app
        ArmadaInitializer.sArmada = Armada()
        // showAsPopup goes through the manager's sPopupDisplay, so setting the carrier display
        // here makes it start the same carrier activity.
        ArmadaManager.sPopupDisplay = CarrierPopupDisplay()
        val impl = FakeNative()
        EmbeddedMaterialAdapter(EmbeddedMaterial(AdSlot(6), impl, 0L, 0)).showAsPopup()

        val intent = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(ArmadaCarrierActivity::class.java, intent).setup().get()
        val root = activity.findViewById<ViewGroup>(R.id.ad).getChildAt(0)
        val texts = ArrayList<View>()
        root.findViewsWithText(texts, "Title", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, texts.size)
        assertTrue(impl.registered.isNotEmpty())
        // The view found by this tag acts as the close control and must finish the screen.
        root.findViewWithTag<View>("").performClick()
        assertTrue(activity.isFinishing)
    }
}
