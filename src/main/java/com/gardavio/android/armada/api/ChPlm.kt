package com.gardavio.android.armada.api

enum class ChPlm {
    TL, TR, BL, BR
}
