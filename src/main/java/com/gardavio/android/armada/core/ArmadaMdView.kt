/*
 * Hosts a media view created from an embedded material, stacking a loading placeholder image at
 * the bottom, the media view above it and a container for the ad-choice icon on top. onMeasure
 * derives the box from width and aspectRatio, then sizes the media by heightRatio and fitType, and
 * onLayout centers it. When the media supports cutting and the radius is positive, draw renders
 * everything offscreen and masks it to rounded corners. mediaStyle must be set before
 * setEmbeddedMaterial, because it is read when the media is created. recycle releases the media
 * and both offscreen bitmaps.
 */
package com.gardavio.android.armada.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialMediaView
import com.gardavio.android.armada.api.MediaStyle
import com.gardavio.android.armada.cache.ImageTargetRegistry
import com.gardavio.android.armada.impl.ISSPMedia
import android.content.Context

internal class ArmadaMdView : ViewGroup, IMaterialMediaView {

    /**
     * Radius in pixels. Each flag below turns rounding on for one corner, and a corner whose flag
     * is false is drawn square.
     */
    private var cornerRadius = 0f
    private var cornerLeftTop = false
    private var cornerRightTop = false
    private var cornerLeftBottom = false
    private var cornerRightBottom = false

    private var media: ISSPMedia? = null
    private var mediaView: View? = null
    private var loadingView: ArmadaLoadingView? = null
    private var adChoiceContainer: RelativeLayout? = null

    /**
     * Offscreen buffers for rounded drawing. They are created at the first positive size and kept
     * until recycle.
     */
    private var contentBitmap: Bitmap? = null
    private var maskBitmap: Bitmap? = null

    // View 缓存
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Width divided by height of the whole view, used when only one measured dimension is exact.
     */
    private var aspectRatio = 1.9f
    /**
     * Height divided by width of the media itself, used to size and place mediaView.
     */
    private var heightRatio = 0.5f

    override fun getView(): View {
        return this
    }

    override fun getAdChoiceView(): View? {
        return adChoiceView
    }


    constructor(context: Context) : super(context) {
        setWillNotDraw(false)
        clipChildren = true
    }

    /**
     * Only the constructors that receive an AttributeSet read styled attributes; the plain one
     * keeps the field defaults.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setWillNotDraw(false)
        readAttributes(context, attrs)
        clipChildren = true
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setWillNotDraw(false)
        clipChildren = true
        readAttributes(context, attrs)
    }

    private fun readAttributes(context: Context, attrs: AttributeSet) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.ArmadaMdView)
        cornerRadius = array.getDimension(R.styleable.ArmadaMdView_fluytCornerRadius, 0f)
        cornerLeftTop = array.getBoolean(R.styleable.ArmadaMdView_fluytCornerOnLeftTop, false)
        cornerRightTop = array.getBoolean(R.styleable.ArmadaMdView_fluytCornerOnRightTop, false)
        cornerLeftBottom = array.getBoolean(R.styleable.ArmadaMdView_fluytCornerOnLeftBottom, false)
        cornerRightBottom = array.getBoolean(R.styleable.ArmadaMdView_fluytCornerOnRightBottom, false)
        // fitType 1 is the default. The album style forces 0, which makes the media fit inside the
        // box instead of covering it.
        fitType = array.getInt(R.styleable.ArmadaMdView_sdkFitType, 1)
        mediaStyle = array.getInt(R.styleable.ArmadaMdView_sdkMediaStyle, MediaStyle.MEDIA_STYLE_ORIGINAL)
        if (mediaStyle == MediaStyle.MEDIA_STYLE_ALBUM) {
            fitType = 0
        }
        array.recycle()
    }

    override fun setCorners(radius: Float, leftTop: Boolean, rightTop: Boolean, leftBottom: Boolean, rightBottom: Boolean) {
        cornerRadius = radius
        this.cornerLeftTop = leftTop
        this.cornerRightTop = rightTop
        this.cornerLeftBottom = leftBottom
        this.cornerRightBottom = rightBottom
    }

    /**
     * Exceptions while drawing are printed and swallowed, so a failed frame draws nothing instead
     * of crashing.
     */
    override fun draw(canvas: Canvas) {
        try {
            // Copied into a local so the smart cast holds, since the property is a mutable var.
            val media = media
            if (mediaView != null && media != null && media.supportCut() && cornerRadius > 0) {
                drawRoundedContent(canvas)
            } else {
                super.draw(canvas)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Skips drawing at zero size, because Bitmap.createBitmap would reject a zero dimension.
     */
    private fun drawRoundedContent(canvas: Canvas) {
        val width = width
        val height = height
        if (width <= 0 || height <= 0) {
            return
        }
        if (contentBitmap == null) {
            contentBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }
        if (maskBitmap == null) {
            maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }

        val bitmap = contentBitmap
        val maskBmp = maskBitmap
        if (bitmap == null || maskBmp == null) {
            return
        }
        val maskCanvas = Canvas(maskBmp)
        // Draws this view and its children into contentBitmap instead of the screen canvas.
        super.draw(Canvas(bitmap))
        val paint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }

        // Builds the mask: a filled rounded rectangle, then a radius-sized square over each corner
        // whose flag is false, restoring its sharp edge.
        maskCanvas.drawRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), cornerRadius, cornerRadius, paint)
        if (!cornerLeftTop) {
            maskCanvas.drawRect(Rect(0, 0, cornerRadius.toInt(), cornerRadius.toInt()), paint)
        }
        if (!cornerRightTop) {
            maskCanvas.drawRect(Rect((width - cornerRadius).toInt(), 0, width, cornerRadius.toInt()), paint)
        }
        if (!cornerLeftBottom) {
            maskCanvas.drawRect(Rect(0, (height - cornerRadius).toInt(), cornerRadius.toInt(), height), paint)
        }
        if (!cornerRightBottom) {
            maskCanvas.drawRect(Rect((width - cornerRadius).toInt(), (height - cornerRadius).toInt(), width, height), paint)
        }
        // SRC_IN keeps content pixels only where the mask is already opaque, so the content takes
        // the mask's shape.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        maskCanvas.drawBitmap(bitmap, 0f, 0f, paint)
        canvas.drawBitmap(maskBmp, 0f, 0f, null)
        // Schedules another frame every 100 ms, so changing content keeps being copied through the
        // mask.
        postInvalidateDelayed(100)
    }

    /**
     * aspectRatio is the inverse of the material's height-to-width ratio. For example, 0.5 gives
     * 2.0. A NonMediaMaterial leaves the view unchanged.
     */
    override fun setEmbeddedMaterial(material: IEmbeddedMaterial) {
        when (material) {
            is NonMediaMaterial -> {
            }
            is EmbeddedMaterial -> setNativeAd(material, 1 / material.getHeightWidthRatio())
            is MaterialWrapper -> material.getEmbeddedMaterial().let { setNativeAd(it, 1 / it.getHeightWidthRatio()) }
        }

    }

    /**
     * Rebuilds all children. Adding order sets z-order: loading image, then mediaView, then the
     * ad-choice container on top.
     */
    fun setNativeAd(material: EmbeddedMaterial, aspectRatio: Float) {
        this.removeAllViews()
        this.aspectRatio = aspectRatio
        heightRatio = material.getHeightWidthRatio()
        val media = material.createMedia(context, mediaStyle)
        mediaView = media.mediaView
        // Media is loaded only when it provides a view to show.
        if (mediaView != null) {
            media.loadMedia()
        }
        this.media = media

        val view = ArmadaLoadingView(context)
        view.setNeedAnimation(needAnimation)
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(view)
        loadingView = view

        mediaView?.let {
            // Detaches the media view from any previous parent, because addView throws if the
            // child already has one.
            if (it.parent != null) {
                (it.parent as ViewGroup).removeView(it)
            }
            this.addView(it)
        }
        setupAdChoiceView()
        material.bannerUrl?.let { bannerUrl ->
            if (!TextUtils.isEmpty(bannerUrl)) {
                // The banner image is bound to the loading view, which shows it behind the media.
                ImageTargetRegistry.bindDefaultTarget(material, loadingView!!, bannerUrl)
            }
        }
        requestLayout()
    }

    /**
     * Each call adds a new container. The single lazily created adChoiceView is moved into it
     * after being removed from its old parent.
     */
    private fun setupAdChoiceView() {
        RelativeLayout(context).let {
            adChoiceContainer = it
            addView(it)
        }
        val resources = resources
        adChoiceView.setImageDrawable(resources.getDrawable(R.drawable.ad_choice))
        val size = resources.getDimensionPixelSize(R.dimen.facebook_ad_choice_size)
        val layoutParams = RelativeLayout.LayoutParams(size, size)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        val margin = resources.getDimensionPixelSize(R.dimen.ad_choice_margin)
        layoutParams.rightMargin = margin
        layoutParams.topMargin = margin
        adChoiceView.layoutParams = layoutParams
        (adChoiceView.parent as? ViewGroup)?.removeView(adChoiceView)
        adChoiceContainer?.addView(adChoiceView)
        // The icon starts hidden; callers reach it through getAdChoiceView to show it.
        adChoiceView.visibility = View.GONE
    }


    /**
     * A dimension that is not EXACTLY counts as 0 and is derived from the other one. For example,
     * an exact width of 1080 with aspectRatio 1.9 gives a height of 568. If neither dimension is
     * exact, the view measures 0x0.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var width = View.MeasureSpec.getSize(widthMeasureSpec)
        var height = View.MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = View.MeasureSpec.getMode(heightMeasureSpec)
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        if (heightMode != View.MeasureSpec.EXACTLY) {
            height = 0
        }
        if (widthMode != View.MeasureSpec.EXACTLY) {
            width = 0
        }

        if (width > 0 && height == 0) {
            height = (width / aspectRatio).toInt()
        } else if (height > 0 && width == 0) {
            width = (height * aspectRatio).toInt()
        }

        setViewSize(loadingView, width, height)
        setViewSize(adChoiceContainer, width, height)

        var mediaViewWidth = width
        var mediaViewHeight = height
        if (width > 0 && height > 0) {
            // 按适配类型决定以宽还是以高为准
            val fitWidth = if (height.toFloat() / width > heightRatio) fitType == 0 else fitType != 0
            if (fitWidth) {
                mediaViewWidth = width
                mediaViewHeight = (width * heightRatio).toInt()
            } else {
                mediaViewHeight = height
                mediaViewWidth = (height / heightRatio).toInt()
            }
        }
        setViewSize(mediaView, mediaViewWidth, mediaViewHeight)
        setMeasuredDimension(width, height)
        // Children are measured after their layout params were overwritten by setViewSize above.
        measureChildren(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Padding is fixed at 0, so the view's own padding is ignored. The loading image and the
     * ad-choice container fill the whole box.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        val paddingLeft = 0
        val paddingRight = 0
        val paddingTop = 0
        val paddingBottom = 0
        loadingView?.layout(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
        adChoiceContainer?.layout(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
        var layoutWidth = width - paddingRight - paddingLeft
        var layoutHeight = height - (paddingTop + paddingBottom)
        if (layoutWidth > 0 && layoutHeight <= 0) {
            layoutHeight = (layoutWidth * heightRatio).toInt()
        } else if (layoutHeight > 0 && layoutWidth <= 0) {
            layoutWidth = (layoutHeight / heightRatio).toInt()
        }
        if (layoutWidth > 0 && layoutHeight > 0) {
            // 按适配类型决定以高还是以宽为准
            val fitHeight = if (layoutHeight.toFloat() / layoutWidth > heightRatio) fitType != 0 else fitType == 0
            if (fitHeight) {
                layoutWidth = (layoutHeight / heightRatio).toInt()
            } else {
                layoutHeight = (layoutWidth * heightRatio).toInt()
            }
        }
        //调整居中
        val mediaLeft = paddingLeft + (width - paddingRight - paddingLeft - layoutWidth) / 2
        // An oversized media view gets a negative offset, for example (1080 - 1136) / 2 = -28. It
        // stays centered and its overflow is clipped.
        val mediaTop = paddingTop + (height - paddingBottom - paddingTop - layoutHeight) / 2
        mediaView?.layout(mediaLeft, mediaTop, mediaLeft + layoutWidth, mediaTop + layoutHeight)
    }

    /**
     * Writes the size into the existing layout params, or creates plain ViewGroup params when the
     * view has none.
     */
    private fun setViewSize(view: View?, width: Int, height: Int) {
        if (view == null) {
            return
        }
        var layoutParams = view.layoutParams
        if (layoutParams != null) {
            layoutParams.width = width
            layoutParams.height = height
        } else {
            layoutParams = ViewGroup.LayoutParams(width, height)
        }
        view.layoutParams = layoutParams
    }

    override fun setFitType(fitType: Int) {
        this.fitType = fitType
    }

    override fun setMediaStyle(mediaStyle: Int) {
        this.mediaStyle = mediaStyle
    }

    var needAnimation = true
    private var fitType = 1
    private var mediaStyle = MediaStyle.MEDIA_STYLE_ORIGINAL

    /**
     * The bitmaps are set to null so that the next rounded draw creates them again.
     */
    override fun recycle() {
        media?.recycle()
        contentBitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
        }
        contentBitmap = null

        maskBitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
        }
        maskBitmap = null
    }

    private val adChoiceView: ImageView by lazy { ImageView(context) }

    // 按 id 缓存查找到的 View
    fun findCachedView(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        // Lookups that return null are stored but searched again on the next call, because a null
        // map value falls through the elvis. Cached entries persist until clearViewCache, even
        // after setNativeAd removes all children.
        return viewCache!![id] ?: findViewById<View>(id).also { viewCache?.put(id, it) }
    }

    // 清理 View 缓存
    fun clearViewCache() {
        viewCache?.clear()
    }
}
