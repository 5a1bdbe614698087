/*
 * Hosts a media view that an IArmada factory builds on demand, as this FrameLayout's only child.
 * Fit type, media style, corner radius and corner flags are read from XML and pushed to the child
 * once, right after it is created. Each setter creates the child if needed and then forwards to
 * it. When the factory yields null the setters do nothing, and a later call retries the factory.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialMediaView
import com.gardavio.android.armada.api.MediaStyle

class ArmadaMdViewCompat : FrameLayout {

    /**
     * These defaults hold when an attribute is absent. Unlike the image wrapper, all corner flags
     * start false. The Context-only constructor keeps these values because it skips init.
     */
    private var mFitType = 1
    private var mRadius = 0f
    private var mLeftTop = false
    private var mRightTop = false
    private var mLeftBottom = false
    private var mRightBottom = false
    private var mMediaStyle = MediaStyle.MEDIA_STYLE_ORIGINAL

    private var mMaterialMediaView: IMaterialMediaView? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    private fun init(context: Context, attrs: AttributeSet) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ArmadaMdViewCompat)
        mRadius = ta.getDimension(R.styleable.ArmadaMdViewCompat_fluytCornerRadius, 0f)
        mLeftTop = ta.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnLeftTop, false)
        mRightTop = ta.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnRightTop, false)
        mLeftBottom = ta.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnLeftBottom, false)
        mRightBottom = ta.getBoolean(R.styleable.ArmadaMdViewCompat_fluytCornerOnRightBottom, false)
        mFitType = ta.getInt(R.styleable.ArmadaMdViewCompat_fitType, 1)
        mMediaStyle = ta.getInt(R.styleable.ArmadaMdViewCompat_mediaStyle, MediaStyle.MEDIA_STYLE_ORIGINAL)
        ta.recycle()
    }

    /**
     * Returns null without caching when the factory gives no view. Otherwise it applies fit type,
     * then corners, then style, and adds the child sized like this view, using FrameLayout
     * defaults if no params exist yet.
     */
    private fun getMaterialMediaView(armada: IArmada):IMaterialMediaView? {
        var mv = mMaterialMediaView
        if (mv == null) {
            mv = armada.createMaterialMediaView()
            if (mv != null) {
                mMaterialMediaView = mv
                mv.setFitType(mFitType)
                mv.setCorners(mRadius, mLeftTop, mRightTop, mLeftBottom, mRightBottom)
                mv.setMediaStyle(mMediaStyle)
                val view = mv.view
                val lp = layoutParams ?: generateDefaultLayoutParams()
                view.layoutParams = ViewGroup.LayoutParams(lp.width, lp.height)
                addView(view)
            }
        }

        return mv
    }

    fun setCorners(radius: Float, topLeft: Boolean, topRight: Boolean, bottomLeft: Boolean,
                   bottomRight: Boolean, armada: IArmada) {
        getMaterialMediaView(armada)?.setCorners(radius, topLeft, topRight, bottomLeft, bottomRight)
    }

    fun setEmbeddedMaterial(material: IEmbeddedMaterial, armada: IArmada) {
        getMaterialMediaView(armada)?.setEmbeddedMaterial(material)
    }

    fun setFitType(fitType: Int, armada: IArmada) {
        getMaterialMediaView(armada)?.setFitType(fitType)
    }

    /**
     * Only touches an existing child and never calls the factory; the child stays cached and
     * attached afterwards.
     */
    fun recycle() {
        mMaterialMediaView?.recycle()
    }
}
