package com.gardavio.android.armada.api

enum class MaterialViewElement {
    TT, DCRT, IC, MV, CTA
}
