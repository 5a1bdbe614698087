package com.gardavio.android.armada.impl

enum class PLF {
    cms, fb, alv, vg, unt
}
