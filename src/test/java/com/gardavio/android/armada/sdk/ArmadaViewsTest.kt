package com.gardavio.android.armada.sdk

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.core.EmbeddedMaterial
import com.gardavio.android.armada.core.StripMaterial
import com.gardavio.android.armada.core.StripMaterialWrapper
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.StripMaterialImpl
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
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ArmadaViewsTest {
    private val app = RuntimeEnvironment.getApplication()

    private class Native : EmbeddedMaterialImpl() {
        val registered = ArrayList<View>()
        override fun getIconUrl(): String? = null
        override fun getBannerUrl(): String? = null
        override fun getActionTitle() = "Install"
        override fun getTitle() = "Title"
        override fun getDescription() = "Desc"
        override fun registerView(context: Context, view: View): Boolean = registered.add(view)
        override fun unRegisterView() {}
        override fun getMaterialType(): Int = MaterialType.TYPE_CMS_NATIVE
        override fun destroy() {}
    }

    private class Custom(context: Context, tag: Boolean, private val withChoice: Boolean = true) : ICustomMaterialView {
        val root = FrameLayout(context)
        private val adTag = if (tag) TextView(context) else null
        private val choice = FrameLayout(context)
        private val opt = ImageView(context)
        override fun getRootView(): View = root
        override fun getBannerView(): View? = null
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
        assertNull(armada.createMaterialView(null))
        assertNull(armada.createMaterialMediaView())
        assertNull(armada.createMaterialImageView())
        ArmadaManager.sPluginContext = app
        assertTrue(armada.createMaterialView(null)!!.getView() is ViewGroup)
        assertTrue(armada.createMaterialMediaView()!!.getView() is ViewGroup)
        assertTrue(armada.createMaterialImageView()!!.getView() is ImageView)
    }

    @Test
    fun customViewIsBoundToTheMaterial() {
        val impl = Native()
        val custom = Custom(app, true)
        val view = Armada().registerCustomMaterialView(custom, EmbeddedMaterial(AdConfig2(3), impl, 0L, 0))
        assertSame(custom.root, view)
        assertEquals(listOf<View>(custom.root), impl.registered.distinct())
    }

    @Test(expected = IllegalStateException::class)
    fun customViewWithoutAdTagIsRefused() {
        Armada().registerCustomMaterialView(Custom(app, false), EmbeddedMaterial(AdConfig2(3), Native(), 0L, 0))
    }

    @Test
    fun customViewWithoutAdChoiceViewIsRecordedAndRefused() {
        val records = ArrayList<String>()
        ArmadaManager.sDataCollect = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IArmadaDataCollector::class.java)) { _, m, _ -> records += m.name; null } as IArmadaDataCollector
        try {
            Armada().registerCustomMaterialView(Custom(app, true, false), EmbeddedMaterial(AdConfig2(3), Native(), 0L, 0))
            fail()
        } catch (e: IllegalStateException) {
            assertTrue(records.contains("recordData"))
        } finally {
            ArmadaManager.sDataCollect = null
        }
    }

    @Test
    fun stripGoesIntoTheRootView() {
        val strip = object : StripMaterialImpl() {
            val view = View(app)
            override fun getAdView(): View = view
            override fun addStrip(viewGroup: ViewGroup): Boolean { viewGroup.addView(view); return true }
            override fun pause() {}
            override fun resume() {}
            override fun getMaterialType(): Int = MaterialType.TYPE_CMS_BANNER
            override fun destroy() {}
        }
        val custom = Custom(app, false)
        custom.root.addView(View(app))
        val wrapper = StripMaterialWrapper(StripMaterial(AdConfig2(4), strip, 0L, 0))
        assertSame(custom.root, Armada().registerCustomMaterialView(custom, wrapper))
        assertEquals(1, custom.root.childCount)
        assertSame(strip.view, custom.root.getChildAt(0))
    }
}
