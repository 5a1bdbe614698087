/*
 * Implements IPrivacyPolicyAssist so PrivacyPolicyHelper can reach the app. Consent toggles go to
 * Fluyt and wwkk.ibc(), statistics go to wwkk.dp().recordByType, and the app name, feedback
 * address and policy URLs come from wwkk.ibc().
 */
package com.dorvitec.business.func.gdpr

import com.android.fluyt.sdk.Fluyt
import com.policy.components.info.IPrivacyPolicyAssist
import com.policy.components.info.IRegionURL
import com.dorvitec.business.wwkk

class PrivacyPolicyAssistImpl : IPrivacyPolicyAssist {

    override fun allowPersonalizedMaterial(allow: Boolean) {
        Fluyt.allowPersonalizedMaterial(allow)
    }

    override fun allowPersonalizedDPCollect(allow: Boolean) {
        wwkk.ibc().allowPersonalizedUsageCollect(allow)
    }

    override fun recordDP(eventGroup: String, eventName: String, eventValue: String) {
        wwkk.dp().recordByType(eventGroup, eventName, eventValue)
    }

    override fun recordDP(
        eventGroup: String,
        eventName: String,
        map: Map<String, Any>
    ) {
        // toMutableMap builds a new mutable map, so recordByType receives a map separate from the
        // caller's read-only one.
        wwkk.dp().recordByType(eventGroup, eventName, map.toMutableMap())
    }

    override fun selectCountryRegion(sCountry: String, sRegion: String) {
        // Region selection is not handled here.
    }

    override fun getAppName(): String {
        // A null name or address becomes an empty string.
        return wwkk.ibc().appName ?: ""
    }

    override fun getFeedBackEmailAddress(): String {
        return wwkk.ibc().feedBackEmailAddress ?: ""
    }

    override fun getPrivacyPolicyURL(): IRegionURL {
        // The URL getters use !!, so a null URL from ibc() throws NullPointerException here.
        return wwkk.ibc().privacyPolicyURL!!
    }

    override fun getUserAgreementURL(): IRegionURL {
        return wwkk.ibc().userAgreementURL!!
    }

}
