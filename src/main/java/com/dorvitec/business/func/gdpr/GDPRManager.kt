/*
 * Consent contract covering privacy-policy acceptance, data-point collection, which gates
 * WKBaseFluytAssist's optional usage, and factories for custom consent dialog and settings
 * assists.
 */
package com.dorvitec.business.func.gdpr

interface GDPRManager {
    fun isUserAcceptedPrivacyPolicy(): Boolean
    fun isDPCollectEnabled(): Boolean
    fun init()
    fun canShowPolicyGuideDialog(): Boolean
    fun createCustomGDPRLayoutAssist(dialogBuilderId: String): CustomGDPRLayoutAssist
    fun createCustomGDPRSettingAssist(): CustomGDPRSettingAssist
}
