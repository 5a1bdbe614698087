/*
 * Shows a blurred copy of a loaded bitmap in an ImageView and releases it when the target is
 * dropped. setBitmap posts to the main thread, which starts a BlurTask unless the target is
 * cancelled or the view is gone. The task's result comes back through showBitmap. release sets
 * cancelled, so a blur that finishes later recycles its bitmap and unregisters the target from
 * CacheManager.
 */
package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.gardavio.android.armada.core.EmbeddedMaterial
import com.gardavio.android.armada.utility.DeviceInfoUtils

internal class ImageViewTarget(
    material: EmbeddedMaterial,
    view: ImageView,
    url: String,
    imageType: MaterialImageType
) : ImageTarget(material, view, url, imageType) {

    private var cancelled: Boolean = false
    private var bitmap: Bitmap? = null
    private var blurTask: BlurTask? = null

    override fun setBitmap(bitmap: Bitmap) {
        Handler(Looper.getMainLooper()).post { startBlur(bitmap) }
    }

    private fun startBlur(bitmap: Bitmap) {
        val view = imageViewRef.get()
        if (!cancelled && view != null) {
            blurTask = BlurTask(this)
            blurTask!!.executeOnExecutor(DeviceInfoUtils.singleExecutor, bitmap)
        }
    }

    /**
     * A bitmap arriving after cancellation or after the view is gone is recycled at once, since
     * nothing will display it.
     */
    fun showBitmap(bitmap: Bitmap?) {
        if (bitmap == null) {
            if (cancelled) {
                CacheManager.getInstance().remove(this)
            }
        } else {
            val view = imageViewRef.get()
            if (cancelled || view == null) {
                bitmap.recycle()
                CacheManager.getInstance().remove(this)
            } else {
                this.bitmap = bitmap
                view.setImageBitmap(bitmap)
            }
        }
    }

    override fun release(): Boolean {
        val imageView = imageViewRef.get()
        if (imageView != null) {
            imageView.setImageBitmap(null)
            imageView.removeOnAttachStateChangeListener(this)
        }
        cancelled = true
        if (bitmap != null) {
            if (!bitmap!!.isRecycled) {
                bitmap!!.recycle()
            }
            CacheManager.getInstance().remove(this)
        } else if (blurTask == null) {
            CacheManager.getInstance().remove(this)
        }
        bitmap = null
        return true
    }
}
