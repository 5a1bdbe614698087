/*
 * Records privacy-dialog events through PrivacyPolicyHelper, and for the link and accept actions
 * also opens the matching policy screen or stores acceptance. Every public action funnels into
 * collectUsageData, which builds a category, a prefixed action name and a two-entry map holding
 * the dialog builder id and the event value, then passes them to recordDP.
 */
package com.dorvitec.business.func.gdpr

import android.content.Context
import com.beauty.shooting.girl.StringFog
import com.policy.components.info.PrivacyPolicyHelper

/**
 * GDPRManager中创建自定义GDPR功能帮助类的方法不建议调用除起构造器，其它方法用于在引导页Dialog中调用，
 * 以辅助功能层会交流需要显示的信息
 */
class CustomGDPRLayoutAssist(
    private val mContext: Context,
    private val mDialogBuilderId: String
) {

    /**
     * 此方法负责所有信息的记录统计
     */
    private fun collectUsageData(eventName: String, eventValue: String) {
        val category: String = StringFog.decrypt("")
        val action: String = StringFog.decrypt("") + eventName
        val map: MutableMap<String, String> = HashMap()
        map[StringFog.decrypt("")] = mDialogBuilderId
        map[StringFog.decrypt("")] = eventValue
        // The map overload of recordDP is used so that mDialogBuilderId travels with every event.
        PrivacyPolicyHelper.getInst(mContext).recordDP(category, action, map)
    }

    /**
     * 显示隐私政策弹窗的时候调用
     */
    fun actionDialogShown() {
        collectUsageData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    fun actionClickUserAgreementLink() {
        collectUsageData(StringFog.decrypt(""), StringFog.decrypt(""))
        PrivacyPolicyHelper.getInst(mContext).startUserAgreementActivity()
    }

    fun actionClickPrivacyPolicyLink() {
        collectUsageData(StringFog.decrypt(""), StringFog.decrypt(""))
        PrivacyPolicyHelper.getInst(mContext).startPrivacyPolicyActivity()
    }

    fun actionUserAccept() {
        // Acceptance is stored before the event is recorded, so the event is recorded after the
        // state has changed.
        PrivacyPolicyHelper.getInst(mContext).acceptPrivacyPolicy()
        collectUsageData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    fun actionDialogClose() {
        // A close after acceptance records nothing, so only dismissals without acceptance are
        // counted.
        if (!PrivacyPolicyHelper.getInst(mContext).isAccepted()) {
            collectUsageData(StringFog.decrypt(""), StringFog.decrypt(""))
        }
    }
}
