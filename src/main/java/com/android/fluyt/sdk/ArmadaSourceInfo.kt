/*
 * Describes an ad source by its type, ad space, a count, an optional strip size and whether the
 * space is internal.
 */
package com.android.fluyt.sdk

import com.gardavio.android.armada.api.StripSize

class ArmadaSourceInfo(val sourceType: Int, val space: Int, val count: Int, val size: StripSize?, val internal: Boolean)
