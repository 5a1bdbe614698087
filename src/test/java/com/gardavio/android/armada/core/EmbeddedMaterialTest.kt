/*
 * Tests two rendering paths of EmbeddedMaterial. loadIcon must put a drawable, decoded from a PNG
 * in the cache dir, on the ImageView when the impl gives a local icon path, and hide the view when
 * it gives none. inflateView is run twice on the same root and holder. The description must be
 * hidden for a material that has none and shown again with the text of the next material, so a
 * reused view keeps no earlier state.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvitec.business.waitFor
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.FakeNative
import com.gardavio.android.armada.sdk.AdSlot
import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class EmbeddedMaterialTest {
    @Test
    fun iconFromALocalPathReachesTheImageViewAndAMissingIconHidesIt() {
        val app = RuntimeEnvironment.getApplication()
        ArmadaManager.sPluginContext = app
        val f = File(app.cacheDir, "i.png")
        // A real 8 by 8 PNG is written, so the loader gets a decodable file at an absolute path.
        FileOutputStream(f).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val iv = ImageView(app)
        EmbeddedMaterial(AdSlot(3), FakeNative(f.absolutePath), 0L, 0).loadIcon(iv)
        // The drawable may arrive after the call, so the test waits for it. The missing-icon check
        // below runs at once, so hiding must happen during loadIcon.
        assertTrue(waitFor { iv.drawable != null })
        val none = ImageView(app)
        EmbeddedMaterial(AdSlot(3), FakeNative(), 0L, 0).loadIcon(none)
        assertEquals(View.GONE, none.visibility)
    }

    @Test
    fun aRecycledViewShowsTheNextMaterialsDescription() {
        val app = RuntimeEnvironment.getApplication()
        ArmadaManager.sPluginContext = app
        val root = LinearLayout(app)
        val description = TextView(app)
        root.addView(description)
        // The holder hands out only the description view and returns null for every other part, so
        // inflateView must cope with absent views.
        val holder = object : EmbeddedViewHolder {
            override fun getLayoutId() = 0
            override fun getMediaWidthHeightRatio() = 1.91f
            override fun getCTATextView(root: View): TextView? = null
            override fun getTitleView(root: View): TextView? = null
            override fun getDescriptionView(root: View): TextView = description
            override fun getCTAView(root: View): TextView? = null
            override fun getIconView(root: View): ImageView? = null
            override fun getMediaView(root: View): View? = null
            override fun getAdChoiceView(root: View): View? = null
            override fun getTitleBar(root: View): View? = null
            override fun getAdTagView(root: View): View? = null
            override fun getOptIconView(root: View): ImageView? = null
            override fun getFlurryBrandLogo(root: View): ImageView? = null
        }
        // A minimal impl with a null description; registerView reports success, and unregister and
        // destroy do nothing.
        val plain = object : EmbeddedMaterialImpl() {
            override fun getIconUrl(): String? = null
            override fun getBannerUrl(): String? = null
            override fun getActionTitle() = "Install"
            override fun getTitle() = "Title"
            override fun getDescription(): String? = null
            override fun registerView(context: Context, view: View) = true
            override fun unRegisterView() {}
            override fun getMaterialType() = MaterialType.TYPE_CMS_NATIVE
            override fun destroy() {}
        }
        // The same root fills both view arguments, so the second call works on the view the first
        // call filled.
        EmbeddedMaterial(AdSlot(3), plain, 0L, 0).inflateView(app, holder, root, root)
        assertEquals(View.GONE, description.visibility)
        EmbeddedMaterial(AdSlot(3), FakeNative(), 0L, 0).inflateView(app, holder, root, root)
        // The second material, a FakeNative, must make the description visible again and put
        // "Desc" in it.
        assertEquals(View.VISIBLE, description.visibility)
        assertEquals("Desc", description.text.toString())
    }
}
