/*
 * Watches one view per tracker through a pre-draw listener. On the first frame where the view is
 * shown with some area on screen, it stamps the material's impression data with the exposure time,
 * only if none is set yet, and saves it. Tracking then stops by itself.
 */
package com.gardavio.android.armada.utility

import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.sdk.impression.ImpressionDatabase

/**
 * 曝光追踪：视图首次出现在屏幕上时记下曝光时间
 */
class ExposureTracker private constructor(private val material: BaseMaterial) : ViewTreeObserver.OnPreDrawListener {

    private var view: View? = null

    fun startTracking(view: View) {
        // Any earlier view is detached first, so one tracker never listens on two view trees.
        stopTracking()
        this.view = view
        view.viewTreeObserver.addOnPreDrawListener(this)
    }

    fun stopTracking() {
        view?.viewTreeObserver?.removeOnPreDrawListener(this)
        view = null
    }

    override fun onPreDraw(): Boolean {
        val v = view ?: return true
        if (v.isShown && v.getGlobalVisibleRect(Rect())) {
            material.getImpressionObserver()?.impressionData?.let {
                if (it.exposeTime == 0L) {
                    it.exposeTime = Clock.now()
                    ImpressionDatabase.getInstance().save(it)
                }
            }
            stopTracking()
        }
        // Returning true lets the frame draw whether or not an exposure was recorded.
        return true
    }

    companion object {
        fun create(material: BaseMaterial): ExposureTracker = ExposureTracker(material)
    }
}
