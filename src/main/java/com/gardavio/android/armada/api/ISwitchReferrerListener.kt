package com.gardavio.android.armada.api

interface ISwitchReferrerListener {
    fun onReferrerUpdated(referrer: String?, lineItemsBlocked: String?)
}
