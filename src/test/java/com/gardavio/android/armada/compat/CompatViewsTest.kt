/*
 * Checks the compat views that hold an embedded material. ArmadaViewCompat renders the title and
 * call to action and registers the view with the material's impl. ArmadaMdViewCompat renders the
 * media part, and ArmadaImgViewCompat supplies an ImageView as its first child. Views are built
 * both from an attribute set and in code, a style may be set before any material arrives, and a
 * second material must replace the first rather than stack. Each test sets
 * ArmadaManager.sPluginContext, and tearDown clears it, so the throwing test starts with it unset.
 */
package com.gardavio.android.armada.compat

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.core.EmbeddedMaterial
import com.gardavio.android.armada.impl.FakeNative
import com.gardavio.android.armada.sdk.AdSlot
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CompatViewsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * An attribute set with no attributes, for the constructors that take one.
     */
    private val attrs = Robolectric.buildAttributeSet().build()
    private val armada = Armada()

    /**
     * Gives each view fixed layout params of 200 by 100; the image test expects its ImageView to
     * take the 200 width.
     */
    private fun <T : FrameLayout> sized(view: T) = view.apply { layoutParams = FrameLayout.LayoutParams(200, 100) }

    @After
    fun tearDown() {
        // sPluginContext is held on ArmadaManager rather than on the test, so without this reset
        // it would carry into other tests.
        ArmadaManager.sPluginContext = null
    }

    @Test
    fun compatViewsShowAMaterial() {
        ArmadaManager.sPluginContext = app
        val impl = FakeNative()
        val material = EmbeddedMaterial(AdSlot(31), impl, 0L, 0)

        val view = sized(ArmadaViewCompat(app, attrs))
        // setMaterial must return true and leave exactly one child, the rendered layout.
        assertTrue(view.setMaterial(material, "k", armada))
        assertEquals(1, view.childCount)
        val texts = ArrayList<View>()
        view.findViewsWithText(texts, "Title", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(1, texts.size)
        // the call to action takes the colour linked under the compat id
        texts.clear()
        view.findViewsWithText(texts, "Install", View.FIND_VIEWS_WITH_TEXT)
        // 0xFF1A73E8 is a Long literal in Kotlin, so it is turned into an Int to compare with
        // currentTextColor.
        assertEquals(0xFF1A73E8.toInt(), (texts.single() as TextView).currentTextColor)
        // The fake's registered list must be non-empty, showing that setMaterial registered views
        // with the impl.
        assertTrue(impl.registered.isNotEmpty())

        val media = sized(ArmadaMdViewCompat(app, attrs))
        media.setEmbeddedMaterial(material, armada)
        assertEquals(1, media.childCount)
        // The media view's single child is a container that must itself hold views.
        assertTrue((media.getChildAt(0) as ViewGroup).childCount > 0)

        val image = sized(ArmadaImgViewCompat(app, attrs))
        val imageView = image.getImageView(armada)
        // getImageView must hand back the view placed as the first child, not a detached one.
        assertSame(imageView, image.getChildAt(0))
        assertEquals(200, imageView.layoutParams.width)
    }

    @Test
    fun compatViewsMadeInCodeShowAMaterial() {
        ArmadaManager.sPluginContext = app
        val material = EmbeddedMaterial(AdSlot(32), FakeNative(), 0L, 0)

        // Views built with only a context must still apply the same call-to-action colour.
        val view = ArmadaViewCompat(app)
        assertTrue(view.setMaterial(material, "k", armada))
        val texts = ArrayList<View>()
        view.findViewsWithText(texts, "Install", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(0xFF1A73E8.toInt(), (texts.single() as TextView).currentTextColor)

        val media = ArmadaMdViewCompat(app)
        media.setEmbeddedMaterial(material, armada)
        assertEquals(1, media.childCount)

        val image = ArmadaImgViewCompat(app)
        assertSame(image.getImageView(armada), image.getChildAt(0))
    }

    @Test
    fun styleSetBeforeTheViewExistsReachesIt() {
        ArmadaManager.sPluginContext = app
        val titleBar = ColorDrawable(1)
        val iconBackground = ColorDrawable(2)
        val style = object : IMaterialViewStyle {
            override fun getTitleTextColor() = 3
            override fun getTitleBackground() = titleBar
            override fun getCTATextColor() = 4
            override fun getDescriptionTextColor() = 5
            override fun getBackground(): Drawable? = null
            override fun getCTABackground(): Drawable? = null
            override fun getIconBackground() = iconBackground
            override fun getTagBackground(): Drawable? = null
            override fun getTagTextColor() = 6
            override fun shimmerEnabled() = false
            override fun getCTAElevation() = 0
        }
        val view = sized(ArmadaViewCompat(app, attrs))
        // The style is set before any material, and it must still reach the views the material
        // creates.
        view.setMaterialViewStyle(style)
        view.setMaterial(EmbeddedMaterial(AdSlot(33), FakeNative(), 0L, 0), "k", armada)
        val texts = ArrayList<View>()
        view.findViewsWithText(texts, "Title", View.FIND_VIEWS_WITH_TEXT)
        // The title's parent is taken as the title bar, and its first child is expected to carry
        // the icon background.
        val bar = texts.single().parent as ViewGroup
        assertSame(titleBar, bar.background)
        assertSame(iconBackground, bar.getChildAt(0).background)
    }

    @Test
    fun aSecondMaterialReplacesTheFirst() {
        ArmadaManager.sPluginContext = app
        val view = sized(ArmadaViewCompat(app, attrs))
        assertTrue(view.setMaterial(EmbeddedMaterial(AdSlot(34), FakeNative(), 0L, 0), "k", armada))
        // The same slot and key are set twice, and the view must end with one child, not two.
        assertTrue(view.setMaterial(EmbeddedMaterial(AdSlot(34), FakeNative(), 0L, 0), "k", armada))
        assertEquals(1, view.childCount)
    }

    /**
     * With sPluginContext left unset, getImageView must end in a TypeCastException.
     */
    @Test(expected = TypeCastException::class)
    fun imageCompatWithoutPluginContextThrows() {
        sized(ArmadaImgViewCompat(app, attrs)).getImageView(armada)
    }
}
