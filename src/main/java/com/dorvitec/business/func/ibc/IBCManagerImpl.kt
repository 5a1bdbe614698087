/*
 * Default IBCManager, open so a host can override single members. appName reads the app's label on
 * every access. The policy URLs join ServerLocator's address with a fixed path.
 */
package com.dorvitec.business.func.ibc

import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.wwkk
import com.policy.components.info.IRegionURL

/** The default when the host tells nothing more: the app's label as its name, no e-mail, the policy pages on the server. */
open class IBCManagerImpl : IBCManager {
    override val isVip: Boolean = false
    override val appName: String?
        get() = wwkk.app().applicationInfo.loadLabel(wwkk.app().packageManager).toString()
    override val feedBackEmailAddress: String? = null
    /**
     * Built once, but getURL asks ServerLocator on every call, so a change of server address shows
     * up in later URLs.
     */
    override val privacyPolicyURL: IRegionURL? = ServerPage("/privacy_policy")
    override val userAgreementURL: IRegionURL? = ServerPage("/user_agreement")
    override val loginToken: String? = null

    override fun targetAppBuildTime(): String = ""

    override fun allowPersonalizedUsageCollect(allow: Boolean) {
        // Only logs the choice and stores nothing.
        wwkk.log("ibc", "personalized usage collect $allow")
    }
}

private class ServerPage(private val path: String) : IRegionURL {
    override fun getURL(): String = ServerLocator.getServerAddress() + path
}
