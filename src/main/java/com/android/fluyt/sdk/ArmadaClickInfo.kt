/*
 * Holds, for one ad space, which material view elements are clickable and whether the whole view
 * is.
 */
package com.android.fluyt.sdk

import com.gardavio.android.armada.api.MaterialViewElement

class ArmadaClickInfo(val adSpace: Int, val loaderType: String?, val elements: MutableList<MaterialViewElement>?, val canClickWholeView: Boolean)
