package com.gardavio.android.armada.core

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import com.dorvitec.business.waitFor
import com.gardavio.android.armada.impl.FakeNative
import com.gardavio.android.armada.sdk.AdConfig2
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
        FileOutputStream(f).use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val iv = ImageView(app)
        EmbeddedMaterial(AdConfig2(3), FakeNative(f.absolutePath), 0L, 0).loadIcon(iv)
        assertTrue(waitFor { iv.drawable != null })
        val none = ImageView(app)
        EmbeddedMaterial(AdConfig2(3), FakeNative(), 0L, 0).loadIcon(none)
        assertEquals(View.GONE, none.visibility)
    }
}
