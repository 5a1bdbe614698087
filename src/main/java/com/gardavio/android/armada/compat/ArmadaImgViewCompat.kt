/*
 * Wraps a rounded-corner image view that an IArmada factory supplies, holding it as this
 * FrameLayout's only child. Corner radius and corner flags come from XML and are applied once,
 * when the child is created. Every public method takes the IArmada, so whichever runs first
 * creates the child, and later calls reuse it.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IMaterialImageView
import com.gardavio.android.armada.api.ImageBitmapChangeListener

class ArmadaImgViewCompat : FrameLayout {

    /**
     * Read in init; the Context-only constructor skips init, so it keeps radius 0 with all four
     * corners on.
     */
    private var mRadius = 0f
    private var mLeftTop = true
    private var mRightTop = true
    private var mLeftBottom = true
    private var mRightBottom = true
    private var mMaterialImageView: IMaterialImageView? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ArmadaImgViewCompat)
        mRadius = ta.getDimension(R.styleable.ArmadaImgViewCompat_fluytCornerRadius, 0f)
        mLeftTop = ta.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnLeftTop, true)
        mRightTop = ta.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnRightTop, true)
        mLeftBottom = ta.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnLeftBottom, true)
        mRightBottom = ta.getBoolean(R.styleable.ArmadaImgViewCompat_fluytCornerOnRightBottom, true)
        ta.recycle()
    }

    /**
     * Returns the cached child or builds one. A new child gets the stored corners, is sized like
     * this view and is added. A null factory result is not cached and throws TypeCastException, so
     * the next call retries the factory.
     */
    private fun getMaterialImageView(armada: IArmada):IMaterialImageView {
        var mv = mMaterialImageView
        if (mv == null) {
            mv = armada.createMaterialImageView()
            if (mv != null) {
                mMaterialImageView = mv
                mv.setCorners(mRadius, mLeftTop, mRightTop, mLeftBottom, mRightBottom)
                val view = mv.view
                // Without params yet, FrameLayout's defaults (MATCH_PARENT both ways) apply. The
                // child gets a plain copy of width and height only, so 200px by WRAP_CONTENT stays
                // 200px by WRAP_CONTENT.
                val lp = layoutParams ?: generateDefaultLayoutParams()
                view.layoutParams = ViewGroup.LayoutParams(lp.width, lp.height)
                addView(view)
            }
        }

        return mv ?: throw TypeCastException(StringFog.decrypt(""))
    }

    fun setImageBitmapChangeListener(listener: ImageBitmapChangeListener, armada: IArmada) {
        getMaterialImageView(armada).setImageBitmapChangeListener(listener)
    }

    fun stopLoading(armada: IArmada) {
        getMaterialImageView(armada).stopLoading()
    }

    fun getImageBitmap(armada: IArmada):Bitmap? {
        return getMaterialImageView(armada).getImageBitmap()
    }

    /**
     * Single-argument form on the child; the stored corner fields stay unchanged and only feed the
     * first creation.
     */
    fun setCorners(cornerRadius: Float, armada: IArmada) {
        getMaterialImageView(armada).setCorners(cornerRadius)
    }

    fun setCorners(cornerRadius: Float, topLeft: Boolean, topRight: Boolean, bottomLeft: Boolean,
                   bottomRight: Boolean, armada: IArmada) {
        getMaterialImageView(armada).setCorners(cornerRadius, topLeft, topRight, bottomLeft, bottomRight)
    }

    fun getImageView(armada: IArmada): ImageView {
        return getMaterialImageView(armada).getView()
    }
}
