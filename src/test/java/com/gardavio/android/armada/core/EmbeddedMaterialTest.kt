package com.gardavio.android.armada.core

import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.sdk.AdConfig2
import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class EmbeddedMaterialTest {
    private class FakeNative(val banner: String, val icon: String? = null) : EmbeddedMaterialImpl() {
        override fun getIconUrl(): String? = icon
        override fun getBannerUrl(): String? = banner
        override fun getActionTitle() = "Install"
        override fun getTitle() = "Title"
        override fun getDescription() = "Desc"
        override fun registerView(context: Context, view: View): Boolean = true
        override fun unRegisterView() {}
        override fun getMaterialType(): Int = MaterialType.TYPE_CMS_NATIVE
        override fun destroy() {}
    }

    @Test
    fun bannerFromALocalPathReachesTheImageView() {
        val app = RuntimeEnvironment.getApplication()
        ArmadaManager.sPluginContext = app
        val f = File(app.cacheDir, "b.png")
        FileOutputStream(f).use { Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val m = EmbeddedMaterial(AdConfig2(3), FakeNative(f.absolutePath), 0L, 0)
        val iv = ImageView(app)
        m.loadBanner(iv)
        for (i in 0 until 50) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            if (iv.drawable != null) break
        }
        assertNotNull(iv.drawable)
    }

    @Test
    fun iconFromALocalPathReachesTheImageViewAndAMissingIconHidesIt() {
        val app = RuntimeEnvironment.getApplication()
        ArmadaManager.sPluginContext = app
        val f = File(app.cacheDir, "i.png")
        FileOutputStream(f).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val iv = ImageView(app)
        EmbeddedMaterial(AdConfig2(3), FakeNative("", f.absolutePath), 0L, 0).loadIcon(iv)
        for (i in 0 until 50) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
            if (iv.drawable != null) break
        }
        assertNotNull(iv.drawable)
        val none = ImageView(app)
        EmbeddedMaterial(AdConfig2(3), FakeNative(""), 0L, 0).loadIcon(none)
        assertEquals(View.GONE, none.visibility)
    }
}
