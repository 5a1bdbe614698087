/*
 * Supplies the daily-active report with the app's token, install id, channel, version, package and
 * server address.
 */
package com.dorvitec.business.func.record.dp

import com.cloud.sdk.active.IActiveInfo
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

// 日活上报信息，page为空时为应用日活
class ActiveInfoDelegateImpl(override val page: String? = null) : IActiveInfo {
    /**
     * Every property is read again on each access, so the report sees the values current when it
     * runs, not when this object was made.
     */
    override val token: String?
        get() = wwkk.getToken()
    override val identifier: String
        get() = Utils.getIdentifier(wwkk.app().applicationContext)
    override val channel: String
        get() = wwkk.channelCode
    override val versionCode: Int
        get() = Utils.getVersionCode(wwkk.app().applicationContext)
    override val pkg: String
        get() = wwkk.app().packageName
    override val serverAddress: String
        get() = ServerLocator.getServerAddress()
}
