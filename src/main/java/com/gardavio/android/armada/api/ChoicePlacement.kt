package com.gardavio.android.armada.api

enum class ChoicePlacement {
    TL, TR, BL, BR
}
