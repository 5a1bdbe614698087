/*
 * Holds a shared element list and its enabled flag in one companion instance, accessor, which
 * callers read and overwrite.
 */
package com.gardavio.android.armada.utility

import com.gardavio.android.armada.api.MaterialViewElement

/**
 * 替代素材上报的元素列表（enabled 时生效）
 */
class ElementStore {
    var enabled: Boolean = false
    var elements: List<MaterialViewElement> = ArrayList()

    companion object {
        val accessor = ElementStore()
    }
}
