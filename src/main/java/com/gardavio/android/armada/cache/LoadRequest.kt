/*
 * Mutable holder for one image request; views is a set, so each EmbeddedMaterial appears once.
 */
package com.gardavio.android.armada.cache

import android.graphics.Bitmap
import com.gardavio.android.armada.core.EmbeddedMaterial

class LoadRequest {
    var url: String? = null
    var request: MaterialImageType? = null
    var key: String? = null
    var bitmap: Bitmap? = null
    var views = HashSet<EmbeddedMaterial>()

}
