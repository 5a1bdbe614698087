/*
 * Ties a cache key and display type to an ImageView that is held only weakly, so a pending load
 * does not keep the view alive. It also records the hosting Activity's hash for
 * ImageTargetRegistry's cleanup. Bitmaps are set on the main thread, and release detaches the
 * target from both the view and CacheManager.
 */
package com.gardavio.android.armada.cache

import android.app.Activity
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.core.EmbeddedMaterial
import java.lang.ref.WeakReference

open class ImageTarget constructor(
    var material: EmbeddedMaterial,
    view: ImageView,
    val key: String,
    val displayType: MaterialImageType

) : View.OnAttachStateChangeListener {
    var imageViewRef : WeakReference<ImageView>
    /**
     * This is 0 when no Activity was found, and each attach to a window looks for it again.
     */
    var activityHash = 0
        private set

    val imageView: ImageView?
        get() = imageViewRef.get()

    init {
        imageViewRef = WeakReference(view)
        val activity = findActivity(view)
        if (activity != null) {
            activityHash = activity.hashCode()
        }
        view.addOnAttachStateChangeListener(this)
    }


    /**
     * Posted to the main looper so any thread can deliver. If the view has been collected by then,
     * the bitmap is dropped.
     */
    open fun setBitmap(bitmap: Bitmap) {
        Handler(Looper.getMainLooper()).post {
                val view = imageViewRef.get()
                view?.setImageBitmap(bitmap)
            }
    }


    /**
     * Always true here, and the registry removes a target from its set only when release returns
     * true.
     */
    open fun release(): Boolean {
        val view = imageViewRef.get()
        view?.let {
            it.setImageBitmap(null)
            it.removeOnAttachStateChangeListener(this)
        }
        CacheManager.getInstance().remove(this)
        return true
    }

    /**
     * Unwraps ContextWrapper layers to reach an Activity. Failing that, it retries with each
     * parent view and returns null at the top of the hierarchy.
     */
    private fun findActivity(view: View): Activity? {
        var context = view.context
        while (context is ContextWrapper && context !is Activity) {
            context = context.baseContext
        }
        if (context is Activity) {
            return context
        }
        val parent = view.parent
        if (parent is View) {
            context = findActivity(parent)
        } else {
            context = null
        }
        return context
    }

    override fun onViewAttachedToWindow(v: View) {
        val activity = findActivity(v)
        if (activity != null) {
            activityHash = activity.hashCode()
        }
    }

    override fun onViewDetachedFromWindow(v: View) {

    }
}
