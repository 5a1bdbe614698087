/*
 * Wraps an embedded ad material for display. It reads text, image URLs and rating from an
 * EmbeddedMaterialImpl when the impl passed in is one. It fills a reused or inflated layout
 * through an EmbeddedViewHolder and binds clicks and impression tracking to the shown view. On the
 * view's first attach to a window, it climbs the view tree to store the hosting Activity's hash,
 * which getPriority returns and shouldRecordImpression matches against snapshots. destroy unbinds
 * image targets on the main thread before the base class cleans up.
 */
package com.gardavio.android.armada.core

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.api.MediaStyle
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.cache.CacheManager
import com.gardavio.android.armada.cache.ImageTargetRegistry
import com.gardavio.android.armada.cache.MaterialImageType
import com.gardavio.android.armada.impl.EmbeddedMaterialImpl
import com.gardavio.android.armada.impl.ISSPMedia
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSlot
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.impression.ImpressionDatabase
import com.gardavio.android.armada.sdk.impression.ImpressionMonitor
import com.gardavio.android.armada.utility.DeviceInfoUtils
import com.gardavio.android.armada.utility.ElementStore
import com.gardavio.android.armada.utility.SSPInfo

open class EmbeddedMaterial(
    ad: AdSlot,
    impl: MaterialImpl,
    expireDuration: Long,
    index: Int
) :
    BaseMaterial(ad, impl, expireDuration, index), IEmbeddedMaterial {

    /**
     * Hash of the Activity hosting the bound view, 0 until one is found; getPriority returns it
     * and impression snapshots are compared against it.
     */
    private var contextHash: Int = 0

    companion object {
        /**
         * Call-to-action text longer than this is cut to its first 13 characters in
         * bindViewHolder.
         */
        private const val MAX_ACTION_TITLE_LENGTH = 13
    }

    /**
     * Stays null when impl is any other MaterialImpl subtype, so every getter below then falls
     * back to null, 0.0 or the default ratio.
     */
    private var material: EmbeddedMaterialImpl? = null

    init {
        if (impl is EmbeddedMaterialImpl) {
            material = impl
        }
    }

    override fun getIconUrl(): String? {
        return material?.iconUrl
    }

    override fun getBannerUrl(): String? {
        return material?.bannerUrl
    }

    override fun getActionTitle(): String? {
        return material?.actionTitle
    }

    override fun getTitle(): String? {
        return material?.title
    }

    override fun getDescription(): String? {
        return material?.description
    }

    override fun getRating(): Double {
        return material?.rating ?: 0.0
    }

    private var helper: EmbeddedHelper? = null

    private fun createHelper(): EmbeddedHelper? {
        return material?.let { EmbeddedHelper(it) }
    }

    fun getHeightWidthRatio(): Float {
        // Fallback ratio used only when no material is present.
        return material?.heightWidthRatio ?: 0.8333333f
    }

    override fun getSubTag(): String {
        // Computed by DeviceInfoUtils.digestPair from the title and banner URL, either of which
        // may be null.
        return DeviceInfoUtils.digestPair(getTitle(), getBannerUrl())
    }

    internal fun getImageCache(): CacheManager {
        return CacheManager.getInstance()
    }

    fun getClickableElements(): List<MaterialViewElement> {
        // When the store's accessor is enabled, its elements replace the per-material list set by
        // onElementsUpdated.
        return if (!ElementStore.accessor.enabled)
            mediaElements
        else
            ElementStore.accessor.elements
    }

    /**
     * Each image is cached only when its URL is non-empty; TextUtils.isEmpty treats null as empty,
     * so the !! below is reached only with a non-null URL.
     */
    fun preloadImages() {
        val bannerUrl = getBannerUrl()
        if (!TextUtils.isEmpty(bannerUrl)) {
            getImageCache().load(bannerUrl!!, MaterialImageType.Bn)
        }
        val iconUrl = getIconUrl()
        if (!TextUtils.isEmpty(iconUrl)) {
            getImageCache().load(iconUrl!!, MaterialImageType.Ic)
        }
    }

    private fun isValidBitmap(bitmap: Bitmap?): Boolean {
        return bitmap != null && !bitmap.isRecycled
    }

    override fun hasIcon(): Boolean {
        return !TextUtils.isEmpty(getIconUrl())
    }

    /**
     * A missing or empty icon URL hides the view entirely; otherwise the registry ties the view to
     * this material as its icon target.
     */
    override fun loadIcon(view: ImageView) {
        val iconUrl = getIconUrl()
        if (!TextUtils.isEmpty(iconUrl) && iconUrl != null) {
            ImageTargetRegistry.bindTarget(this, view, iconUrl, MaterialImageType.Ic)
        } else {
            view.setVisibility(View.GONE)
        }
    }

    /**
     * Unlike loadIcon, a missing banner URL leaves the view's visibility unchanged.
     */
    override fun loadBanner(view: ImageView) {
        val bannerUrl = getBannerUrl()
        if (bannerUrl != null && !TextUtils.isEmpty(bannerUrl)) {
            ImageTargetRegistry.bindTarget(this, view, bannerUrl, MaterialImageType.Bn)
        }
    }

    override fun isCanClickAllView(): Boolean {
        return canClickAllView
    }

    /**
     * Set together with mediaElements by onElementsUpdated; false until that is called.
     */
    private var canClickAllView: Boolean = false

    override fun getPriority(): Int {
        return contextHash
    }

    override fun registerClickView(context: Context, v: View) {
        bindView(context, v, null)
    }

    private fun isAdmobEmbedded(): Boolean {
        return materialType == MaterialType.TYPE_ADMOB_EMBEDDED
    }

    private var mediaElements: List<MaterialViewElement> = ArrayList()

    /**
     * Order matters: the attach listener goes on first so the host Activity is found once the view
     * enters a window. Click binding follows and is skipped for the TYPE_ADMOB_EMBEDDED type, and
     * impression observation starts last.
     */
    open fun bindView(context: Context, view: View, adViewBinder: MaterialViewBinder?) {
        listenAttach(view)
        if (!isAdmobEmbedded()) {
            createHelper()?.bind(context, view, adViewBinder, getClickableElements())
        }
        startImpressionObserver()
    }

    private fun listenAttach(view: View) {
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                contextHash = 0
                var _v: View = v
                // Walk up the view tree until an Activity context is found
                while (getPriority() == 0) {
                    val ctx = _v.getContext()
                    if (ctx != null) {
                        // activityHash gives 0 for contexts that are not Activities, which keeps
                        // the loop climbing; a ContextWrapper counts only when its direct base
                        // context is an Activity.
                        activityHash(ctx).takeIf { it != -1 }?.let { contextHash = it }
                    }
                    val parent = _v.getParent()
                    // The walk stops at the root, where the parent is null or not a View, leaving
                    // contextHash at 0 if no Activity was seen.
                    if (parent != null && _v.getParent() is View) {
                        _v = parent as View
                    } else {
                        break
                    }
                }
                // The listener removes itself, so the search runs on the first attach only and
                // later attaches keep the stored hash.
                v.removeOnAttachStateChangeListener(this)
                // Impression detail is reported only when an Activity hash was found and an
                // observer exists.
                if (getPriority() != 0 && getImpressionObserver() != null) {
                    reportImpressionDetail()
                }
            }

            private fun activityHash(context: Context): Int {
                return when (context) {
                    is Activity -> context.hashCode()
                    is ContextWrapper -> (context.baseContext as? Activity)?.hashCode() ?: 0
                    else -> 0
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })
    }

    /**
     * Two separate checks. A snapshot whose ownerHash matches marks the observer's impression data
     * loaded and saves it. The return value depends only on hash matching. With contextHash still
     * 0, both checks fail, because zero hashes are rejected.
     */
    override fun shouldRecordImpression(impressionInfo: ImpressionMonitor.Snapshot): Boolean {
        val observer = getImpressionObserver()
        if (impressionInfo.ownerHash != 0 && impressionInfo.ownerHash == getPriority() && observer != null) {
            observer.impressionData.loaded = true
            ImpressionDatabase.getInstance().save(observer.impressionData)
        }
        return impressionInfo.hash != 0 && impressionInfo.hash == getPriority()
    }

    /**
     * Reports the load, then requires three optional views from the binder in nested order. Each
     * view is shown and given the extra logo only for its own material type, and is hidden
     * otherwise. If any of the three is null, a record with the request id, slot name and
     * MaterialErrorCode.IT goes to the data collector and an IllegalStateException is thrown.
     */
    open fun wrapAdView(view: View, adViewBinder: MaterialViewBinder): View? {
        reportLoad()
        getMetisRecord()?.setAdView(view)
        adViewBinder.getAdChoiceView(view)?.let {
            if (materialType == MaterialType.TYPE_FACEBOOK_EMBEDDED) {
                it.visibility = View.VISIBLE
                material?.setUpExtraLogo(it)
            } else {
                it.visibility = View.GONE
            }

            adViewBinder.getOptIconView(view)?.let {
                if (materialType == MaterialType.TYPE_MOPUB_EMBEDDED) {
                    it.visibility = View.VISIBLE
                    material?.setUpExtraLogo(it)
                } else {
                    it.visibility = View.GONE
                }
                adViewBinder.getFlurryBrandLogo(view)?.let {
                    if (materialType == MaterialType.TYPE_FLURRY_EMBEDDED) {
                        it.visibility = View.VISIBLE
                        material?.setUpExtraLogo(it)
                    } else {
                        it.visibility = View.GONE
                    }
                    // A non-null wrapped view counts as a fill; a null result returns null without
                    // reporting a fill.
                    val wrapView = material?.wrapMaterialView(
                        view,
                        adViewBinder.getTitleView(view), adViewBinder.getIconView(view),
                        adViewBinder.getMediaView(view),
                        adViewBinder.getDescriptionView(view), adViewBinder.getCTAView(view)
                    )
                    return if (wrapView != null) {
                        reportFill()
                        wrapView
                    } else {
                        null
                    }
                } ?: run {
                    val map = hashMapOf<String, Any?>()
                    map[StringFog.decrypt("")] = getAdRequest().getId()
                    map[StringFog.decrypt("")] = MaterialErrorCode.IT.errorCode
                    map[StringFog.decrypt("")] = StringFog.decrypt("")
                    map[StringFog.decrypt("")] = getSlotName() ?: ""
                    ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), map)
                    throw IllegalStateException(StringFog.decrypt(""))
                }
            } ?: run {
                val map = hashMapOf<String, Any?>()
                map[StringFog.decrypt("")] = getAdRequest().getId()
                map[StringFog.decrypt("")] = MaterialErrorCode.IT.errorCode
                map[StringFog.decrypt("")] = StringFog.decrypt("")
                map[StringFog.decrypt("")] = getSlotName() ?: ""
                ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), map)
                throw IllegalStateException(StringFog.decrypt(""))
            }
        } ?: run {
            val map = hashMapOf<String, Any?>()
            map[StringFog.decrypt("")] = getAdRequest().getId()
            map[StringFog.decrypt("")] = MaterialErrorCode.IT.errorCode
            map[StringFog.decrypt("")] = StringFog.decrypt("")
            map[StringFog.decrypt("")] = getSlotName() ?: ""
            ArmadaManager.sDataCollect?.recordData(StringFog.decrypt(""), map)
            throw IllegalStateException(StringFog.decrypt(""))
        }
    }

    // 包装完成后的视图交给质量记录
    open fun onAdViewWrapped(view: View) {
        getMetisRecord()?.setAdView(view)
    }

    open fun createMedia(context: Context, type: Int): ISSPMedia {
        // A media view supplied by the material wins; only when it returns null does type choose
        // between album and banner media.
        return material?.getMedia(context) ?: run {
            if (type == MediaStyle.MEDIA_STYLE_ALBUM) {
                AlbumMedia(context, this)
            } else {
                createBannerMedia(context)
            }
        }
    }

    protected fun createBannerMedia(context: Context): ISSPMedia {
        return BannerMedia(context, this)
    }

    fun mediaRatioOf(viewHolder: EmbeddedViewHolder): Float {
        return viewHolder.getMediaWidthHeightRatio()
    }

    open fun getLayoutResId(viewHolder: EmbeddedViewHolder): Int {
        return viewHolder.getLayoutId()
    }

    fun inflateView(
        context: Context,
        viewHolder: EmbeddedViewHolder,
        convertView: View?,
        parent: ViewGroup
    ): View {
        // Reuses convertView when given, as list adapters do; otherwise the layout is inflated
        // without attaching to parent, leaving the caller to add it.
        val nativeAdView = convertView ?: run {
            LayoutInflater.from(context).inflate(getLayoutResId(viewHolder), parent, false)
        }
        bindViewHolder(context, viewHolder, nativeAdView)
        return nativeAdView
    }

    protected open fun bindViewHolder(
        context: Context,
        viewHolder: EmbeddedViewHolder,
        nativeAdView: View
    ) {
        bindView(context, nativeAdView, viewHolder)
        // The title is parsed as HTML, and if parsing throws, the raw title is set instead. An
        // empty title clears any old text left in a reused view.
        viewHolder.getTitleView(nativeAdView)?.let { titleView ->
            if (!TextUtils.isEmpty(getTitle())) {
                try {
                    titleView.setText(Html.fromHtml(getTitle()))
                } catch (e: Exception) {
                    titleView.setText(getTitle())
                }

            } else {
                titleView.text = null
            }
        }
        viewHolder.getIconView(nativeAdView)?.let { iconView ->
            loadIcon(iconView)
        }
        // This tag view's visibility follows hasIcon only, whatever the banner or description
        // hold.
        nativeAdView.findViewById<View>(R.id.keyboard_banner_ad_tag)?.also {
            if (hasIcon()) {
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }

        viewHolder.getDescriptionView(nativeAdView)?.let {
            val description = getDescription()
            // An empty description hides the view; otherwise it is parsed as HTML with no
            // fallback, unlike the title.
            if (TextUtils.isEmpty(description)) {
                it.visibility = View.GONE
            } else {
                it.visibility = View.VISIBLE
                it.text = Html.fromHtml(description)
            }
        }

        val ctaView = viewHolder.getCTAView(nativeAdView)
        val ctaTextView = viewHolder.getCTATextView(nativeAdView)

        val fullActionTitle = getActionTitle()
        if (!TextUtils.isEmpty(fullActionTitle)) {
            // Example: a 20-character action title becomes its first 13 characters, while one of
            // 13 or fewer is kept whole.
            val length = fullActionTitle!!.length
            val actionTitle =
                if (length > MAX_ACTION_TITLE_LENGTH) fullActionTitle.substring(0, MAX_ACTION_TITLE_LENGTH) else fullActionTitle
            // The dedicated CTA text view gets the text when the holder provides one, else the CTA
            // view itself; an empty action title leaves both unchanged.
            if (ctaTextView == null) {
                ctaView?.text = actionTitle
            } else {
                ctaTextView.text = actionTitle
            }
        }
    }

    override fun createSSPInfo(index: Int): SSPInfo {
        return super.createSSPInfo(index).apply {
            // Title and description are copied into the SSPInfo for every material type except the
            // one tested here.
            if (this@EmbeddedMaterial.materialType != MaterialType.TYPE_FACEBOOK_EMBEDDED) {
                title = this@EmbeddedMaterial.getTitle()
                description = this@EmbeddedMaterial.getDescription()
            }
        }
    }

    override fun destroy() {
        // Target removal is posted to the main looper, so it runs on the UI thread and, when
        // destroy is called there, only after destroy returns.
        Handler(Looper.getMainLooper()).post {
            ImageTargetRegistry.removeTargetsOfMaterial(this)
        }
        helper = null

        try {
            createHelper()?.release()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.destroy()
    }

    /**
     * Replaces both the element list and the whole-view click flag; getClickableElements uses this
     * list unless ElementStore's accessor overrides it.
     */
    override fun onElementsUpdated(mediaElements: List<MaterialViewElement>, canClickAllView: Boolean) {
        this.mediaElements = mediaElements
        this.canClickAllView = canClickAllView
    }

    open fun setExtraLogo(view: ImageView) {
        return material?.setUpExtraLogo(view) ?: Unit
    }

    /**
     * Fallback media built by createBannerMedia: a center-cropped ImageView that loads the owner's
     * banner on loadMedia. recycle does nothing, and supportCut always returns true.
     */
    private inner class BannerMedia(context: Context, private val owner: EmbeddedMaterial) :
        ISSPMedia {
        private val mImageView: ImageView

        init {
            mImageView = ImageView(context).apply {
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
        }

        override fun getMediaView(): View {
            return mImageView
        }

        override fun loadMedia() {
            owner.loadBanner(mImageView)
        }

        override fun recycle() {

        }

        override fun supportCut(): Boolean {
            return true
        }
    }
}
