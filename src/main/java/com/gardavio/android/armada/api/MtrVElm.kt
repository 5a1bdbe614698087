package com.gardavio.android.armada.api

enum class MtrVElm {
    TT, DCRT, IC, MV, CTA
}
