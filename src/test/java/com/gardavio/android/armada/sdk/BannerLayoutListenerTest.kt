package com.gardavio.android.armada.sdk

import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerLayoutListenerTest {
    @Test
    fun bannerHeightFollowsWidthOverRatio() {
        val app = RuntimeEnvironment.getApplication()
        val root = FrameLayout(app)
        val banner = View(app)
        root.addView(banner, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 10))
        banner.addOnLayoutChangeListener(BannerLayoutListener(banner, 2f, root))
        root.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        root.layout(0, 0, 400, 800)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(200, banner.layoutParams.height)
    }
}
