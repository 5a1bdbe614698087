/*
 * Robolectric tests of Armada's view factory and of registerCustomMaterialView. Views are made
 * only once ArmadaManager.sPluginContext is set. An image view picks its scale type from each
 * bitmap's shape. A caller's custom view is checked for required parts, then bound to an embedded
 * or strip material. Custom implements ICustomMaterialView around a real FrameLayout root, with
 * switches that leave out the ad tag or the ad-choice view or add a banner, so each test removes
 * one part. tearDown clears sPluginContext. The test that swaps the data collector restores it
 * itself.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.core.EmbeddedMaterial
import com.gardavio.android.armada.core.StripMaterial
import com.gardavio.android.armada.core.StripMaterialWrapper
import com.gardavio.android.armada.impl.FakeNative
import com.gardavio.android.armada.impl.FakeStrip
import com.gardavio.android.armada.impl.fake
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArmadaViewsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * tag false makes getAdTagView null, and withChoice false makes getAdChoiceView null. The one
     * ImageView opt is given both for opt-out and for the brand logo. root is public so tests can
     * add children and compare it with the returned view.
     */
    private class Custom(context: Context, tag: Boolean, private val withChoice: Boolean = true, private val banner: View? = null) : ICustomMaterialView {
        val root = FrameLayout(context)
        private val adTag = if (tag) TextView(context) else null
        private val choice = FrameLayout(context)
        private val opt = ImageView(context)
        override fun getRootView(): View = root
        override fun getBannerView(): View? = banner
        override fun getIconView(): View? = null
        override fun getTitleView(): View? = null
        override fun getDescriptionView(): View? = null
        override fun getCTAView(): View? = null
        override fun getAdChoiceView(): View? = if (withChoice) choice else null
        override fun getAdTagView(): View? = adTag
        override fun getOptOutView(): ImageView? = opt
        override fun getFlurryBrandLogo(): ImageView? = opt
    }

    @After
    fun tearDown() {
        ArmadaManager.sPluginContext = null
    }

    @Test
    fun viewsAreMadeOnThePluginContextOnly() {
        val armada = Armada()
        // Before any plugin context is set, each factory answers null instead of a view.
        assertNull(armada.createMaterialView(null))
        assertNull(armada.createMaterialMediaView())
        assertNull(armada.createMaterialImageView())
        ArmadaManager.sPluginContext = app
        assertTrue(armada.createMaterialView(null)!!.getView() is ViewGroup)
        assertTrue(armada.createMaterialMediaView()!!.getView() is ViewGroup)
        assertTrue(armada.createMaterialImageView()!!.getView() is ImageView)
    }

    @Test
    fun landscapeImageAfterAPortraitOneKeepsTheScaleType() {
        ArmadaManager.sPluginContext = app
        val view = Armada().createMaterialImageView()!!.getView()
        // A 10x20 portrait bitmap yields CENTER_INSIDE. The 20x10 landscape one that follows
        // yields FIT_XY, so the type is chosen again for each bitmap.
        view.setImageBitmap(Bitmap.createBitmap(10, 20, Bitmap.Config.ARGB_8888))
        assertEquals(ImageView.ScaleType.CENTER_INSIDE, view.scaleType)
        view.setImageBitmap(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888))
        assertEquals(ImageView.ScaleType.FIT_XY, view.scaleType)
    }

    @Test
    fun customViewIsBoundToTheMaterial() {
        val impl = FakeNative()
        val custom = Custom(app, true)
        val view = Armada().registerCustomMaterialView(custom, EmbeddedMaterial(AdSlot(3), impl, 0L, 0))
        assertSame(custom.root, view)
        // FakeNative lists every view registered with it. distinct() collapses repeats, so only
        // the root may appear, however often it was registered.
        assertEquals(listOf<View>(custom.root), impl.registered.distinct())
    }

    @Test
    fun bannerHeightFollowsItsWidth() {
        val banner = View(app)
        val custom = Custom(app, true, banner = banner)
        // The banner starts 10 px high at full width. After layout at 400x800 its height should be
        // 400 / 1.91 = 209.4, which is truncated to 209.
        custom.root.addView(banner, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 10))
        Armada().registerCustomMaterialView(custom, EmbeddedMaterial(AdSlot(3), FakeNative(), 0L, 0))
        custom.root.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        custom.root.layout(0, 0, 400, 800)
        // Queued main-looper work is run before the height is read.
        shadowOf(Looper.getMainLooper()).idle()
        // width over the default ratio, 1.91
        assertEquals(209, banner.layoutParams.height)
    }

    @Test(expected = IllegalStateException::class)
    fun customViewWithoutAdTagIsRefused() {
        // Custom(app, false) has no ad-tag view, and that alone makes the embedded material refuse
        // it.
        Armada().registerCustomMaterialView(Custom(app, false), EmbeddedMaterial(AdSlot(3), FakeNative(), 0L, 0))
    }

    @Test
    fun customViewWithoutAdChoiceViewIsRecordedAndRefused() {
        val records = ArrayList<String>()
        // Replaced by a collector that logs method names. finally puts null back even when an
        // assert fails, so no later test sees it.
        ArmadaManager.sDataCollect = fake<IArmadaDataCollector> { m, _ -> records += m.name; null }
        try {
            Armada().registerCustomMaterialView(Custom(app, true, false), EmbeddedMaterial(AdSlot(3), FakeNative(), 0L, 0))
            // Reached only if registration did not throw.
            fail()
        } catch (e: IllegalStateException) {
            // The refusal must have been reported through recordData before the exception.
            assertTrue(records.contains("recordData"))
        } finally {
            ArmadaManager.sDataCollect = null
        }
    }

    @Test
    fun stripGoesIntoTheRootView() {
        val strip = FakeStrip(View(app))
        // No ad tag here. Unlike the embedded material in customViewWithoutAdTagIsRefused, the
        // strip wrapper is accepted without one.
        val custom = Custom(app, false)
        custom.root.addView(View(app))
        val wrapper = StripMaterialWrapper(StripMaterial(AdSlot(4), strip, 0L, 0))
        assertSame(custom.root, Armada().registerCustomMaterialView(custom, wrapper))
        // The root held one placeholder child. After registration it holds exactly one child, the
        // strip's own view.
        assertEquals(1, custom.root.childCount)
        assertSame(strip.view, custom.root.getChildAt(0))
    }
}
