/*
 * Hosts a material view that an IArmada factory builds lazily, as this FrameLayout's only child,
 * and keeps the colors, drawables, shimmer flag and CTA elevation that style it. init fills these
 * values from app resources and then lets XML attributes override them. getMaterialView hands the
 * factory an IMaterialViewStyle whose getters read the fields on each call. setMaterialViewStyle
 * can replace the stored values before or after creation, and the public setters take the IArmada
 * so whichever runs first creates the child.
 */
package com.gardavio.android.armada.compat

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialView
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.api.IShimmerParam

open class ArmadaViewCompat : FrameLayout {

    /**
     * Null until a factory call returns a view; then reused by every forwarding method.
     */
    private var mMaterialView: IMaterialView? = null

    private var mTitleColor = 0
    private var mDescriptionColor = 0
    private var mCtaColor = 0
    private var mBackground: Drawable? = null
    private var mTitleBarBackground: Drawable? = null
    private var mCtaBackground: Drawable? = null
    private var mIconBackground: Drawable? = null
    private var mTag: Drawable? = null
    private var mTagTextColor = 0
    private var mCtaShimmer = false
    private var mCtaElevation = 0

    /**
     * Calls init with null attributes, so the resource defaults still load and only the XML
     * overrides are skipped.
     */
    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        init(context, attrs)
    }

    /**
     * Works in two passes: resource defaults first, then each attribute falls back to the value
     * just loaded, so an attribute missing from XML keeps its default. Title bar and icon
     * backgrounds have no resource default and stay null unless set.
     */
    private fun init(context: Context, attrs: AttributeSet?) {
        val res = context.resources
        mTitleColor = res.getColor(R.color.white_ad_text_color)
        mDescriptionColor = res.getColor(R.color.white_ad_text_color)
        mCtaColor = res.getColor(R.color.white_ad_cta_color)
        mBackground = res.getDrawable(R.drawable.white_material_bg)
        mCtaBackground = res.getDrawable(R.drawable.white_material_cta_bg)
        mTag = res.getDrawable(R.drawable.material_tag_bg)
        mTagTextColor = res.getColor(R.color.material_tag_text_color)
        mCtaShimmer = false
        mCtaElevation = 0

        if (attrs != null) {
            val ta = context.obtainStyledAttributes(attrs, R.styleable.ArmadaViewCompat)
            mTitleColor = ta.getColor(R.styleable.ArmadaViewCompat_adTitleTextColor, mTitleColor)
            mCtaColor = ta.getColor(R.styleable.ArmadaViewCompat_adCtaTextColor, mCtaColor)
            mDescriptionColor = ta.getColor(R.styleable.ArmadaViewCompat_adDescriptionTextColor, mDescriptionColor)

            var id = ta.getResourceId(R.styleable.ArmadaViewCompat_adBackground, 0)
            mBackground = drawableFromStyle(res, id, mBackground)
            id = ta.getResourceId(R.styleable.ArmadaViewCompat_adCtaBackground, 0)
            mCtaBackground = drawableFromStyle(res, id, mCtaBackground)
            id = ta.getResourceId(R.styleable.ArmadaViewCompat_adIconBackground, 0)
            mIconBackground = drawableFromStyle(res, id, mIconBackground)

            id = ta.getResourceId(R.styleable.ArmadaViewCompat_adTag, 0)
            mTag = drawableFromStyle(res, id, mTag)

            mTagTextColor = ta.getColor(R.styleable.ArmadaViewCompat_adTagTextColor, mTagTextColor)

            id = ta.getResourceId(R.styleable.ArmadaViewCompat_adTitleBarBackground, 0)
            mTitleBarBackground = drawableFromStyle(res, id, mTitleBarBackground)

            mCtaShimmer = ta.getBoolean(R.styleable.ArmadaViewCompat_ctaShimmer, false)
            // ctaElevation is read as a resource id, so it must reference a dimension resource. A
            // literal value gives id 0, which yields elevation 0.
            mCtaElevation = dimenFromStyle(res, ta.getResourceId(R.styleable.ArmadaViewCompat_ctaElevation, 0), 0)
            ta.recycle()
        }
    }

    /**
     * Tries the id as a drawable first. If that throws NotFoundException, it tries a color wrapped
     * in ColorDrawable. A non-positive id, or both lookups failing, returns defValue.
     */
    private fun drawableFromStyle(res: Resources, id: Int, defValue: Drawable?): Drawable? {
        if (id <= 0) return defValue
        try {
            //resource can be drawable res
            val drawable = res.getDrawable(id)
            if (drawable != null) return drawable
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        try {
            //resource can be color res
            val color = res.getColor(id)
            return ColorDrawable(color)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        return defValue
    }

    /**
     * Converts a dimension resource to whole pixels; for example, 4dp on a density-2 screen gives
     * 8. Id 0 or a missing resource returns defValue.
     */
    private fun dimenFromStyle(res: Resources, id: Int, defValue: Int): Int {
        if (id <= 0) return defValue
        try {
            return res.getDimensionPixelSize(id)
        } catch (e: Resources.NotFoundException) {
            e.printStackTrace()
        }
        return defValue
    }

    private fun getMaterialView(armada: IArmada):IMaterialView {
        if (mMaterialView == null) {
            // The getters read the fields at call time instead of copying them, so later changes
            // from setMaterialViewStyle are what they return.
            mMaterialView = armada.createMaterialView(object : IMaterialViewStyle{
                override fun getTitleTextColor() = mTitleColor

                override fun getTitleBackground(): Drawable? {
                    return mTitleBarBackground
                }

                override fun getCTATextColor() = mCtaColor

                override fun getDescriptionTextColor() = mDescriptionColor

                override fun getBackground() = mBackground

                override fun getCTABackground() = mCtaBackground

                override fun getIconBackground() = mIconBackground

                override fun getTagBackground(): Drawable? {
                    return mTag
                }

                override fun getTagTextColor(): Int {
                    return mTagTextColor
                }

                override fun shimmerEnabled() = mCtaShimmer

                override fun getCTAElevation() = mCtaElevation

            })

            // Sized with this view's width and height, or FrameLayout's MATCH_PARENT defaults when
            // no params are set yet.
            val mView = mMaterialView?.view
            val lp = layoutParams ?: generateDefaultLayoutParams()
            if (mView != null) {
                mView.layoutParams = ViewGroup.LayoutParams(lp.width, lp.height)
                addView(mView)
            }
        }
        // A null factory result leaves the field null and throws TypeCastException; the next call
        // tries the factory again.
        return mMaterialView ?: throw TypeCastException(StringFog.decrypt(""))
    }

    fun setRootViewCached(rootViewCached: Boolean, armada: IArmada) {
        getMaterialView(armada).setRootViewCached(rootViewCached)
    }

    /**
     * Copies every value out of style so that a child created later is built with them; an
     * existing child receives the style object itself instead.
     */
    fun setMaterialViewStyle(style: IMaterialViewStyle) {
        mTitleColor = style.getTitleTextColor()
        mDescriptionColor = style.getDescriptionTextColor()
        mCtaColor = style.getCTATextColor()
        mBackground = style.getBackground()
        mCtaBackground = style.getCTABackground()
        mTitleBarBackground = style.getTitleBackground()
        mIconBackground = style.getIconBackground()
        mTag = style.getTagBackground()
        mTagTextColor = style.getTagTextColor()
        mCtaShimmer = style.shimmerEnabled()
        mCtaElevation = style.getCTAElevation()

        mMaterialView?.setMaterialViewStyle(style)
    }

    /**
     * Open for subclasses; returns what the child reports from setMaterial.
     */
    open fun setMaterial(material: IEmbeddedMaterial, recycleKey: String, armada: IArmada):Boolean {
        return getMaterialView(armada).setMaterial(material, recycleKey)
    }

    fun setShimmerParam(param: IShimmerParam, armada: IArmada) {
        getMaterialView(armada).setShimmerParam(param)
    }
}
