/*
 * Sends a forced switch request to the immediate fetch and any other request to the delayed fetch.
 */
package com.gardavio.android.armada.sdk.switches

class DefaultSwitchListener : SwitchListener {
    override fun requestSwitches(force: Boolean) {
        if (force) SwitchConfigManager.fetchSwitchConfigNow() else SwitchConfigManager.fetchSwitchConfigDelayed()
    }
}
