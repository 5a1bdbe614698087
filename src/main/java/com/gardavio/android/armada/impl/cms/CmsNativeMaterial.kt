/*
 * Adapts a CMS native ad to the embedded material interface. Its text and image accessors read
 * straight from the ad, and a click on the registered view is reported to both the SDK and the
 * material. An impression is forwarded to the ad's exposure call, and a loaded ad counts as valid
 * for 15 minutes.
 */
package com.gardavio.android.armada.impl.cms

import android.content.Context
import android.view.View
import com.android.cms.ads.model.NativeAd
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.EmbeddedMaterialReleaser
import java.util.concurrent.TimeUnit

class CmsNativeMaterial constructor(private val nativeAd: NativeAd) : EmbeddedMaterialImpl() {

    override fun getIconUrl(): String? = nativeAd.icon?.url

    override fun getBannerUrl(): String? = nativeAd.main?.url

    override fun getHeightWidthRatio(): Float {
        // Returns the main image's height divided by its width; for example, 628 by 1200 gives
        // about 0.523. A missing image or a non-positive width falls back to the base class value,
        // which also avoids dividing by zero.
        return if (nativeAd.main != null && nativeAd.main.w > 0) {
            nativeAd.main.h.toFloat() / nativeAd.main.w
        } else {
            super.getHeightWidthRatio()
        }
    }

    override fun getActionTitle(): String? = nativeAd.cta

    override fun getTitle(): String? = nativeAd.title

    override fun getDescription(): String? = nativeAd.desc

    override fun getMaterialType(): Int = MaterialType.TYPE_CMS_NATIVE

    override fun getDefaultExpireTime(): Long = TimeUnit.MINUTES.toMillis(15)

    /**
     * Only a click listener is set, and it replaces any listener the view already had;
     * unRegisterView leaves it in place.
     */
    override fun registerView(context: Context, view: View): Boolean {
        view.setOnClickListener(ViewClickListener(this))
        return true
    }

    override fun unRegisterView() {
    }

    override fun onRecordImpression() {
        nativeAd.onExposure()
    }

    override fun destroy() {
        // destroy hands the material to EmbeddedMaterialReleaser and does not touch the ad
        // directly.
        EmbeddedMaterialReleaser.release(this)
    }

    private class ViewClickListener(private val ad: CmsNativeMaterial) : View.OnClickListener {
        override fun onClick(v: View?) {
            // The SDK's click is recorded before the material's own onClick.
            ad.nativeAd.onClick()
            ad.onClick()
        }
    }
}
