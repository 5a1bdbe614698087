/*
 * Host-supplied identity and policy data (VIP flag, app name, feedback e-mail, region-aware URLs,
 * login token, build time), plus a switch for personalised usage collection.
 */
package com.dorvitec.business.func.ibc

import com.policy.components.info.IRegionURL

/** What the host app tells the business layer about itself. */
interface IBCManager {
    val isVip: Boolean
    val appName: String?
    val feedBackEmailAddress: String?
    val privacyPolicyURL: IRegionURL?
    val userAgreementURL: IRegionURL?
    val loginToken: String?
    fun targetAppBuildTime(): String
    fun allowPersonalizedUsageCollect(allow: Boolean)
}
