/*
 * Callback through which callers ask for the switch config, optionally forcing the request.
 */
package com.gardavio.android.armada.sdk.switches

interface SwitchListener {
    fun requestSwitches(force: Boolean)
}
