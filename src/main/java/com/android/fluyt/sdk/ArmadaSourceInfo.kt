package com.android.fluyt.sdk

import com.gardavio.android.armada.api.StrS

class ArmadaSourceInfo(val sourceType: Int, val space: Int, val count: Int, val size: StrS?, val internal: Boolean)
