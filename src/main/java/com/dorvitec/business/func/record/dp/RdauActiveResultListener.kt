/*
 * Handles the result of an rdau active report. It always clears
 * DPManagerImpl.isRdauActiveRequesting. On code 0 it stores the current time under
 * KEY_LAST_RDAU_ACTIVE_TIME, so openRdauActiveRecord then waits five minutes. On code 1 it
 * rechecks the token unless Activator is already activating.
 */
package com.dorvitec.business.func.record.dp

import com.cloud.sdk.active.IActiveResultListener
import com.dorvitec.business.func.record.activate.Activator
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk

class RdauActiveResultListener : IActiveResultListener {
    override fun onActiveResult(code: Int, msg: String?) {
        DPManagerImpl.isRdauActiveRequesting = false
        when (code) {
            0 -> {
                SharePreUtils.getInstance()
                    .putLong(DPManagerImpl.KEY_LAST_RDAU_ACTIVE_TIME, System.currentTimeMillis())
            }
            1 -> {
                val activator: Activator =
                    Activator.getInstance(wwkk.app().applicationContext)
                if (!activator.isActivating) {
                    TokenProvider.checkToken(wwkk.app())
                }
            }
        }
    }
}
