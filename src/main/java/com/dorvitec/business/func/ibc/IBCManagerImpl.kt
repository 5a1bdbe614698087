package com.dorvitec.business.func.ibc

import com.dorvitec.business.wwkk
import com.policy.components.info.IRegionURL

/** The default when the host tells nothing more: the app's label as its name, no e-mail, no policy pages. */
open class IBCManagerImpl : IBCManager {
    override val isVip: Boolean = false
    override val appName: String?
        get() = wwkk.app().applicationInfo.loadLabel(wwkk.app().packageManager).toString()
    override val feedBackEmailAddress: String? = null
    override val privacyPolicyURL: IRegionURL? = null
    override val userAgreementURL: IRegionURL? = null
    override val loginToken: String? = null

    override fun targetAppBuildTime(): String = ""

    override fun allowPersonalizedUsageCollect(allow: Boolean) {
        wwkk.log("ibc", "personalized usage collect $allow")
    }
}
