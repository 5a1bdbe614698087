package com.gardavio.android.armada.api

interface ISwitchListener {
    fun onSwitchChanged(switchOn: Boolean)
}
