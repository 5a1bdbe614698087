package com.gardavio.android.armada.api

interface LoadMultiMaterialCallBack : LoadMaterialCallBack {
    fun onMoreMaterial()
}
