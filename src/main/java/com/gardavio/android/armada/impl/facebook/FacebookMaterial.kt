/*
 * Adapts one loaded Facebook NativeAd to the embedded-material interface. Text fields are read
 * straight from the ad, image URLs are read through reflection, and the height/width ratio comes
 * from the cover image. One MediaHolder, created lazily by getMedia or by registerView, owns the
 * MediaView both use, so the view handed to the host is the same one registered for interaction.
 * unRegisterView and destroy release SDK state and log the exceptions they catch. setUpExtraLogo
 * makes a supplied view open the ad-choices link.
 */
package com.gardavio.android.armada.impl.facebook

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import android.view.View
import com.beauty.shooting.girl.StringFog
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdBase
import com.facebook.ads.internal.api.NativeAdImageApi
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.ISSPMedia

class FacebookMaterial(private val nativeAd: NativeAd) : EmbeddedMaterialImpl() {

    private var mediaHolder: MediaHolder? = null

    override fun getIconUrl(): String? = nativeAd.adIcon?.let {
        imageUrlOf(it)
    }

    override fun getBannerUrl(): String? = nativeAd.adCoverImage?.let {
        imageUrlOf(it)
    }

    /**
     * The 1f forces float division: a 1200x628 cover gives 628/1200 ≈ 0.523. A missing image or a
     * zero or negative dimension falls back to the superclass value.
     */
    override fun getHeightWidthRatio(): Float {
        return nativeAd.adCoverImage?.let { image ->
            if (image.width > 0 && image.height > 0) {
                1f * image.height / image.width
            } else {
                null
            }
        } ?: super.getHeightWidthRatio()
    }

    override fun getActionTitle(): String? {
        return nativeAd.adCallToAction
    }

    override fun getTitle(): String? {
        return nativeAd.adHeadline
    }

    override fun getDescription(): String {
        return nativeAd.adBodyText
    }

    override fun getMaterialType(): Int {
        return MaterialType.TYPE_FACEBOOK_EMBEDDED
    }

    // Reads the URL from the image's internal API object via reflection.
    private fun imageUrlOf(image: NativeAdBase.Image): String? {
        try {
            // Only a missing field or an access error is caught, and either one yields null.
            val field = NativeAdBase.Image::class.java.getDeclaredField(StringFog.decrypt(""))
            field.isAccessible = true
            val imageApi = field.get(image)
            imageApi?.let {
                return (it as NativeAdImageApi).url
            }
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * The holder is created once, with the first caller's context; later contexts are ignored.
     */
    override fun getMedia(context: Context): ISSPMedia {
        if (mediaHolder == null) {
            mediaHolder =
                MediaHolder(
                    context
                )
        }
        return mediaHolder!!
    }

    /**
     * This shares the holder with getMedia, so registration uses the MediaView the host may
     * already show.
     */
    private fun obtainMediaView(context: Context): MediaView {
        if (mediaHolder == null) {
            mediaHolder =
                MediaHolder(
                    context
                )
            return mediaHolder!!.getNativeMediaView()
        } else {
            return mediaHolder!!.getNativeMediaView()
        }
    }

    /**
     * Returns false only when the SDK throws a NullPointerException.
     */
    override fun registerView(context: Context, adContainer: View): Boolean {
        try {
            nativeAd.registerViewForInteraction(adContainer, obtainMediaView(context))
        } catch (e: NullPointerException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    override fun registerView(
        context: Context,
        adContainer: View,
        clickableViews: MutableList<out View>
    ): Boolean {
        // An empty list returns false without registering anything.
        if (clickableViews.isNotEmpty()) {
            try {
                nativeAd.registerViewForInteraction(
                    adContainer,
                    obtainMediaView(context),
                    clickableViews
                )
            } catch (e: NullPointerException) {
                e.printStackTrace()
                return false
            }
            return true
        }
        return false

    }

    override fun unRegisterView() {
        try {
            nativeAd.unregisterView()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun destroy() {
        try {
            nativeAd.destroy()
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    override fun setUpExtraLogo(extraLogo: View) {
        val adChoicesLinkUrl = nativeAd.adChoicesLinkUrl
        val context = ArmadaInitializer.hostContext
        // Without a non-empty link or a host context, no click listener is set.
        if (!TextUtils.isEmpty(adChoicesLinkUrl) && context != null) {
            extraLogo.apply {
                setOnClickListener(
                    ClickListener(adChoicesLinkUrl, context)
                )
            }
        }

    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the host context, which may not be an activity, start the
     * activity. If no activity can handle the intent, the error is logged.
     */
    private class ClickListener(private val url: String, val context: Context) :
        View.OnClickListener {
        override fun onClick(v: View?) {
            val intent = Intent()
            intent.action = StringFog.decrypt("")
            intent.data = Uri.parse(url)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The MediaView is built in init and destroyed by recycle. loadMedia does nothing, and
     * supportCut always reports false.
     */
    private class MediaHolder(context: Context) : ISSPMedia {

        private val mediaView: MediaView

        override fun getMediaView(): View = mediaView

        fun getNativeMediaView() = mediaView

        init {
            mediaView = MediaView(context)
        }

        override fun recycle() {
            mediaView.destroy()
        }

        override fun supportCut(): Boolean = false

        override fun loadMedia() {

        }

    }
}
