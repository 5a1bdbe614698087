/*
 * Provides the process-wide GDPRManager, backed by PrivacyPolicyHelper on the application returned
 * by wwkk.app(). registerInstance creates a single instance and hands it to wwkk.Ext. init sets
 * the debug-mode flag and initializes PrivacyPolicyHelper with a PrivacyPolicyAssistImpl, which
 * the other methods then query through getInst.
 */
package com.dorvitec.business.func.gdpr

import com.beauty.shooting.girl.StringFog
import com.policy.components.info.PrivacyPolicyHelper
import com.policy.components.info.util.DevMode
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.wwkk

class GDPRManagerImpl private constructor(): GDPRManager {

    companion object {
        @Volatile
        private var instance: GDPRManagerImpl? = null

        fun registerInstance() {
            wwkk.Ext.setGdprManager(
                instance ?: synchronized(this) {
                    instance ?: GDPRManagerImpl().also { instance = it }
                }
            )
        }
    }

    override fun isUserAcceptedPrivacyPolicy(): Boolean {
        return PrivacyPolicyHelper.getInst(wwkk.app()).isAccepted()
    }

    override fun isDPCollectEnabled(): Boolean {
        return PrivacyPolicyHelper.getInst(wwkk.app()).isDPCollectEnabled()
    }

    override fun init() {
        DevMode.sEnable = wwkk.isDebug
        PrivacyPolicyHelper.initialize(wwkk.app(), PrivacyPolicyAssistImpl())
    }

    override fun canShowPolicyGuideDialog(): Boolean {
        return PrivacyPolicyHelper.getInst(wwkk.app()).needShow()
    }

    override fun createCustomGDPRLayoutAssist(dialogBuilderId: String): CustomGDPRLayoutAssist {
        // Only the PRIVACY_POLICY_DIALOG id gets a prefix; any other id is passed through
        // unchanged.
        val builderId = if (DPConst.PRIVACY_POLICY_DIALOG == dialogBuilderId) {
            StringFog.decrypt("").plus(DPConst.PRIVACY_POLICY_DIALOG)
        } else {
            dialogBuilderId
        }
        return CustomGDPRLayoutAssist(wwkk.app().applicationContext, builderId)
    }

    override fun createCustomGDPRSettingAssist(): CustomGDPRSettingAssist {
        return CustomGDPRSettingAssist(wwkk.app().applicationContext)
    }
}
