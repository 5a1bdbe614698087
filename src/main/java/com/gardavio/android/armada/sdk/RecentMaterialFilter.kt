/*
 * Remembers the latest maxSize embedded materials by a key made of title, a decoded separator and
 * banner URL, and reports repeats so a caller can skip the same material.
 */
package com.gardavio.android.armada.sdk

import android.text.TextUtils
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.api.IEmbeddedMaterial
import java.util.LinkedList

class RecentMaterialFilter(private val maxSize: Int) {

    private val recentKeys: LinkedList<String> = LinkedList()

    /**
     * @return false, if the material was recorded recently, else return true.
     */
    fun recordMaterial(material: BaseMaterial): Boolean {
        // Materials that are not IEmbeddedMaterial, or that have an empty title, are never
        // recorded and always return true.
        if (material is IEmbeddedMaterial) {
            val title = material.title
            val bannerUrl = material.bannerUrl
            if (!TextUtils.isEmpty(title)) {
                if (recentKeys.contains("$title${StringFog.decrypt("")}$bannerUrl")) {
                    return false
                }
                recentKeys.add("$title${StringFog.decrypt("")}$bannerUrl")
                // The oldest key is evicted first; with maxSize 3, the fourth new key removes the
                // first.
                if (recentKeys.size > maxSize) {
                    recentKeys.poll()
                }
            }
        }
        return true
    }

    fun clear() {
        recentKeys.clear()
    }
}
