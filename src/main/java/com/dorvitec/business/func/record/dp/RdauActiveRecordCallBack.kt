/*
 * Once a token exists, reports page activity under the given key.
 */
package com.dorvitec.business.func.record.dp

import com.cloud.sdk.active.ActiveStatistic
import com.dorvitec.business.func.record.activate.Activator

// 拿到token后上报页面日活
class RdauActiveRecordCallBack(private val key: String) : Activator.OnTokenAvailable {
    /**
     * The passed token is unused; the report reads the stored token itself.
     */
    override fun onTokenAvailable(token: String) {
        ActiveStatistic.report(ActiveInfoDelegateImpl(key), RdauActiveResultListener())
    }
}
