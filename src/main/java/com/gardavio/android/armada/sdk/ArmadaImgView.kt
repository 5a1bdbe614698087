/*
 * An ImageView that rounds the corners of each bitmap it receives and draws a pulsing row of dots
 * while still loading. setImageBitmap clears the loading flag and draws the source through a
 * rounded-rectangle mask into a new ARGB_4444 bitmap, squaring any corners switched off. It then
 * picks a scale type and hands the result to the base ImageView. onDraw draws the dots only while
 * loading is true, and keeps invalidating itself to animate them. Corner settings come from XML
 * attributes or setCorners, and only affect bitmaps set afterwards.
 */
package com.gardavio.android.armada.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IMaterialImageView
import com.gardavio.android.armada.api.ImageBitmapChangeListener
import java.util.HashMap
import kotlin.math.sin

/**
 * Suppresses the lint hint that asks for the AppCompat image view.
 */
@SuppressLint("AppCompatCustomView")
class ArmadaImgView : ImageView, IMaterialImageView {

    /**
     * The bitmap actually shown, which is the rounded copy when rounding succeeded and otherwise
     * the source. getImageBitmap returns it.
     */
    private var bitmap: Bitmap? = null

    //圆角
    private var cornerRadius: Float = 0f

    // Scale type when finish loading.
    private var finalScaleType = ImageView.ScaleType.FIT_XY

    // Whether still loading data.
    private var loading = true

    /**
     * Created lazily by findViewCached.
     */
    private var viewCache: HashMap<Int, View?>? = null

    // Listeners.
    private var bitmapChangeListener: ImageBitmapChangeListener? = null

    override fun getView(): ImageView = this

    /**
     * A true flag keeps that corner rounded and false squares it; all four default to rounded.
     */
    private var cornerOnLeftTop = true
    private var cornerOnRightTop = true
    private var cornerOnLeftBottom = true
    private var cornerOnRightBottom = true


    /**
     * This constructor leaves cornerRadius at 0, so nothing is rounded until setCorners is called.
     */
    constructor(context: Context) : super(context) {
        //默认初始化
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        readStyledAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs,
            defStyleAttr) {
        readStyledAttributes(context, attrs)
    }

    /**
     * Reads the radius and corner flags from the ArmadaImgView styleable, defaulting to radius 0
     * and rounded corners. recycle releases the TypedArray.
     */
    private fun readStyledAttributes(context: Context, attrs: AttributeSet) {
        val attributes = context.obtainStyledAttributes(attrs, R.styleable.ArmadaImgView)
        cornerRadius = attributes.getDimension(R.styleable.ArmadaImgView_fluytCornerRadius, 0f)
        cornerOnLeftTop = attributes.getBoolean(R.styleable.ArmadaImgView_fluytCornerOnLeftTop, true)
        cornerOnRightTop = attributes.getBoolean(R.styleable.ArmadaImgView_fluytCornerOnRightTop,
                true)
        cornerOnLeftBottom = attributes.getBoolean(R.styleable.ArmadaImgView_fluytCornerOnLeftBottom,
                true)
        cornerOnRightBottom = attributes.getBoolean(R.styleable.ArmadaImgView_fluytCornerOnRightBottom,
                true)
        attributes.recycle()
    }

    override fun setImageBitmap(srcBitmap: Bitmap?) {
        var bitmap: Bitmap?
        loading = false
        bitmap = srcBitmap
        // Skip recycled bitmap.
        if (bitmap != null && bitmap.isRecycled) {
            // A recycled bitmap returns early, keeping the previous image, scale type and listener
            // state, but loading has already been cleared.
            return
        }
        // Try to make custom bitmap.
        if (bitmap != null && bitmap.height > 0 && bitmap.width > 0) {
            // Rounding is done only for a positive radius; otherwise the source is used as is.
            if (cornerRadius > 0) {
                val width = bitmap.width
                val height = bitmap.height
                val paint = Paint()
                paint.isAntiAlias = true
                try {
                    // ARGB_4444 keeps an alpha channel, so the transparent corners of the mask
                    // survive.
                    val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444)
                    if (output != null) {
                        val canvas = Canvas(output)
                        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())

                        // Full corner.
                        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
                        // Outer corners.
                        // LeftTop
                        if (!cornerOnLeftTop) { // Left top calibration
                            // An opaque square drawn over a corner fills its rounded cutout, so
                            // that corner stays square. For example, with radius 16 on a 200x100
                            // bitmap and cornerOnRightTop false, Rect(184,0,200,16) is filled.
                            canvas.drawRect(Rect(0, 0, cornerRadius.toInt(), cornerRadius.toInt()),
                                paint)
                        }
                        // RightTop
                        if (!cornerOnRightTop) {
                            canvas.drawRect(Rect((width - cornerRadius).toInt(), 0, width,
                                cornerRadius.toInt()), paint)
                        }
                        // LeftBottom
                        if (!cornerOnLeftBottom) {
                            canvas.drawRect(Rect(0, (height - cornerRadius).toInt(), cornerRadius.toInt(),
                                height), paint)
                        }
                        // RightBottom
                        if (!cornerOnRightBottom) {
                            canvas.drawRect(Rect((width - cornerRadius).toInt(),
                                (height - cornerRadius).toInt(), width, height), paint)
                        }

                        // SRC_IN keeps source pixels only where the mask is opaque, so the bitmap
                        // takes the mask's shape.
                        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
                        canvas.drawBitmap(bitmap, 0f, 0f, paint)
                        // After an OutOfMemoryError or RuntimeException this swap never happens,
                        // and the unrounded source is shown.
                        bitmap = output
                    }
                } catch (oom: OutOfMemoryError) {
                } catch (ex: RuntimeException) {
                    ex.printStackTrace()
                }
            }

        }
        // Set final scale type.
        var shownScaleType = finalScaleType
        // Portrait bitmaps override finalScaleType with CENTER_INSIDE. For example, 300x400 gets
        // CENTER_INSIDE, while 400x300 keeps finalScaleType.
        if (bitmap != null
                && bitmap.height > 0 && bitmap.width > 0
                && bitmap.height > bitmap.width) {
            shownScaleType = ImageView.ScaleType.CENTER_INSIDE
        }

        // Calls the base ImageView directly to apply the chosen scale type.
        super.setScaleType(shownScaleType)

        // Custom bitmap if necessary.
        super.setImageBitmap(bitmap)

        // The stored bitmap is updated before the listener is told, so the listener can read it
        // back through getImageBitmap.
        this.bitmap = bitmap
        if (bitmapChangeListener != null) {
            val listener = bitmapChangeListener ?: return
            listener.onImageBitmapSet()
        }
    }

    override fun getImageBitmap(): Bitmap? {
        return bitmap
    }

    override fun setImageBitmapChangeListener(listener: ImageBitmapChangeListener) {
        bitmapChangeListener = listener
    }

    /**
     * Ends the placeholder without setting an image. postInvalidate makes this callable off the UI
     * thread.
     */
    override fun stopLoading() {
        loading = false
        postInvalidate()
    }

    // 动画开始时间
    private var animationStartTime: Long = 0

    // 加载动画的画笔和区域
    private val paint = Paint()
    private val rect = RectF()

    /**
     * Any exception from the base draw is swallowed, so the placeholder is still drawn.
     */
    override fun onDraw(canvas: Canvas) {
        try {
            super.onDraw(canvas)
        } catch (ignored: Exception) {
        }

        // Once loading is false or the view is hidden, this return also stops the
        // self-invalidation loop.
        if (!loading || visibility != View.VISIBLE) {
            return
        }

        // 加载动画.
        val size = measuredWidth.toFloat()
        val height = measuredHeight.toFloat()
        // -0x1 is 0xFFFFFFFF, opaque white, drawn with the same corner radius as the image.
        paint.color = -0x1
        rect.set(0f, 0f, size, height)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)

        // The width is split into equal steps, with dot i centred at 3·(i+1) steps. With four
        // colors and width 300: padding = 300/15 = 20, so the centres fall at 60, 120, 180 and
        // 240.
        val padding = size / (loaderColors.size * 3 + 3)

        // The start time is taken on the first loading frame and never reset.
        if (animationStartTime == 0L) {
            animationStartTime = System.currentTimeMillis()
        }
        // Progress counts cycles of animationDuration, so the sine completes one period per cycle.
        val animProgress = (System.currentTimeMillis() - animationStartTime).toFloat() / animationDuration

        // Each radius is |padding·sin(2π·progress + π·i/4)|, which offsets each dot by 45° so they
        // pulse in sequence, never wider than padding.
        for (i in loaderColors.indices) {
            paint.color = loaderColors[i]
            canvas.drawCircle(padding * 3 * (i + 1), height / 2,
                Math.abs(padding * sin(Math.PI * 2 * animProgress + Math.PI * i / 4)).toFloat(), paint)
        }

        // 继续刷新动画.
        invalidate()
    }

    /**
     * 设置圆角
     */
    override fun setCorners(corner: Float) {
        // Only later setImageBitmap calls are affected; the current bitmap is not redrawn.
        cornerRadius = corner
    }

    override fun setCorners(corner: Float, cornerOnLeftTop: Boolean, cornerOnRightTop: Boolean,
                            cornerOnLeftBottom: Boolean, cornerOnRightBottom: Boolean) {
        cornerRadius = corner
        this.cornerOnLeftTop = cornerOnLeftTop
        this.cornerOnRightTop = cornerOnRightTop
        this.cornerOnLeftBottom = cornerOnLeftBottom
        this.cornerOnRightBottom = cornerOnRightBottom
    }

    /**
     * 设置加载完成后的scaleType
     * @param finalScaleType 最终显示设置为何种方式的scaleType
     */
    fun setFinalScaleType(finalScaleType: ImageView.ScaleType) {
        // Applies to bitmaps set afterwards, and portrait bitmaps still get CENTER_INSIDE.
        this.finalScaleType = finalScaleType
    }

    /**
     * Calculates the scale of the drawable to fit the view, at most 1.0.
     *
     * finalWidth  View width
     * finalHeight View height
     * matchWidth  drawable width
     * matchHeight drawable height
     * @return scale ratio
     */
    private fun computeFitScale(finalWidth: Int, finalHeight: Int, matchWidth: Int, matchHeight: Int): Float {
        // Non-positive drawable sizes give 1. For view 100x50 and drawable 200x200, the ratios are
        // 0.5 and 0.25, both below 1, so the larger one, 0.5, wins. If either ratio is 1 or more,
        // the result is 1. With only one view dimension known, that ratio is used, capped at 1.
        if (matchWidth <= 0 || matchHeight <= 0) {
            return 1f
        }
        var scale = 1f
        if (finalWidth > 0 && finalHeight > 0) {
            scale = finalWidth / matchWidth.toFloat()
            val hScale = finalHeight / matchHeight.toFloat()
            if (scale < 1f && hScale < 1f) {
                scale = if (scale > hScale) scale else hScale
            } else {
                scale = 1f
            }
        } else if (finalWidth > 0) {
            scale = finalWidth / matchWidth.toFloat()
        } else if (finalHeight > 0) {
            scale = finalHeight / matchHeight.toFloat()
        }
        if (scale > 1.0f) {
            scale = 1.0f
        }
        return scale
    }

    /**
     * 获取缓存的视图
     *
     * @param resid 资源编号
     * @return 视图，可能为空
     */
    fun findViewCached(resid: Int): View? {
        // The cache map is created on first use.
        val localCache = viewCache ?: HashMap<Int, View?>().also { viewCache = it }

        var returnValue: View? = localCache[resid]
        // A miss, including a cached null, queries findViewById again, and the result is cached
        // even when it is null.
        if (returnValue == null) {
            returnValue = findViewById(resid)
            localCache[resid] = returnValue
        }
        return returnValue
    }

    /**
     * 清除视图缓存
     */
    fun clearViewCache() {
        // Empties the entries but keeps the map for reuse.
        if (viewCache != null) {
            viewCache!!.clear()
        }
    }

    companion object {

        // loader animation.
        private val loaderColors = try { intArrayOf(Color.parseColor(StringFog.decrypt("")), Color.parseColor(StringFog.decrypt("")), Color.parseColor(StringFog.decrypt("")), Color.parseColor(StringFog.decrypt(""))) } catch (ignored: Exception) { IntArray(0) }
        /**
         * Shared by all instances; one animation cycle lasts this many milliseconds.
         */
        private var animationDuration: Long = 2000

    }

}
