package com.gardavio.android.armada.core

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.loader.AdLoader
import java.util.WeakHashMap

/**
 * 记录各加载器（或加载器类型、广告位默认）的可点击元素，取出素材时交给素材
 */
class ElementBinder : MaterialRecorder {

    private class Elements(val elements: List<MaterialViewElement>, val canClickAll: Boolean)

    private val byLoader = WeakHashMap<AdLoader, Elements>()
    private val byType = HashMap<IMaterialLoaderType, Elements>()
    private var sourceDefault: Elements? = null

    @Synchronized
    fun bind(loader: AdLoader, elements: List<MaterialViewElement>, canClickAll: Boolean) {
        byLoader[loader] = Elements(ArrayList(elements), canClickAll)
    }

    @Synchronized
    fun setClickableViews(views: List<MaterialViewElement>, clickable: Boolean) {
        sourceDefault = Elements(ArrayList(views), clickable)
    }

    @Synchronized
    fun setClickableViews(type: IMaterialLoaderType, views: List<MaterialViewElement>, clickable: Boolean) {
        byType[type] = Elements(ArrayList(views), clickable)
    }

    @Synchronized
    override fun recordMaterial(loader: AdLoader, material: BaseMaterial) {
        val found = byType[loader.getLoaderType()] ?: byLoader[loader] ?: sourceDefault ?: return
        material.onElementsUpdated(found.elements, found.canClickAll)
    }
}
