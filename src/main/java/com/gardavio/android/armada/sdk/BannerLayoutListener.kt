/*
 * Keeps a banner at a fixed aspect ratio by recomputing its height on every layout change of the
 * view it listens to.
 */
package com.gardavio.android.armada.sdk

import android.view.View

/**
 * Keeps a banner view's height at its width divided by the ratio (the root's width until the banner has one).
 */
class BannerLayoutListener(private val bannerView: View, private val ratio: Float, private val root: View) :
    View.OnLayoutChangeListener {

    override fun onLayoutChange(
        v: View, left: Int, top: Int, right: Int, bottom: Int,
        oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
    ) {
        // The banner's width is 0 until it has been laid out, so the root's width is used instead.
        val width = if (bannerView.width > 0) bannerView.width else root.width
        val params = bannerView.layoutParams ?: return
        // For example, width 1080 with ratio 6.4 gives 168.75, which truncates to a height of 168.
        val height = (width / ratio).toInt()
        if (width > 0 && params.height != height) {
            params.height = height
            // The change is posted rather than made during the current layout pass. The height
            // comparison above stops the relayout it triggers from setting the params again.
            bannerView.post { bannerView.layoutParams = params }
        }
    }
}
