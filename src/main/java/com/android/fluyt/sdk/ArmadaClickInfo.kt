package com.android.fluyt.sdk

import com.gardavio.android.armada.api.MtrVElm

class ArmadaClickInfo(val adSpace: Int, val loaderType: String?, val elements: MutableList<MtrVElm>?, val canClickWholeView: Boolean)
