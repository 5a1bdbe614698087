package com.gardavio.android.armada.impl

object PersonalizationSetting {
    private val allowed = HashMap<PLF, Boolean>()

    operator fun set(plf: PLF, allow: Boolean) {
        allowed[plf] = allow
    }
}
