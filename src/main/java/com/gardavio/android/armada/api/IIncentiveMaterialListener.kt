package com.gardavio.android.armada.api

interface IIncentiveMaterialListener {
    fun onRewarded(amount: Float, currency: String)
    fun onDismiss()
}
