package com.gardavio.android.armada.core

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.gardavio.android.armada.impl.ISSPMedia

/**
 * 相册样式媒体：完整显示横幅图
 */
internal class AlbumMedia(context: Context, private val owner: EmbeddedMaterial) : ISSPMedia {

    private val imageView = ImageView(context).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
    }

    override fun getMediaView(): View {
        return imageView
    }

    override fun loadMedia() {
        owner.loadBanner(imageView)
    }

    override fun recycle() {
    }

    override fun supportCut(): Boolean {
        return true
    }
}
