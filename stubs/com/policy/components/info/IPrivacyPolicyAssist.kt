// Stands in for the maker's privacy-policy library (com.policy.components): what the host tells it and does for it.
package com.policy.components.info

interface IPrivacyPolicyAssist {
    fun allowPersonalizedMaterial(allow: Boolean)
    fun allowPersonalizedDPCollect(allow: Boolean)
    fun recordDP(eventGroup: String, eventName: String, eventValue: String)
    fun recordDP(eventGroup: String, eventName: String, map: Map<String, Any>)
    fun selectCountryRegion(sCountry: String, sRegion: String)
    fun getAppName(): String
    fun getFeedBackEmailAddress(): String
    fun getPrivacyPolicyURL(): IRegionURL
    fun getUserAgreementURL(): IRegionURL
}
