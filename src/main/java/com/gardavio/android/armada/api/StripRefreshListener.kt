package com.gardavio.android.armada.api

interface StripRefreshListener {
    fun onStripLoaded()
    fun onStripFailed(errorMsg: String)
}
