/*
 * Turns settings-screen privacy actions into statistics events and into changes to the
 * DP-collection and advertisement-subscription flags held by PrivacyPolicyHelper. Plain clicks go
 * through collectDPData, which sends a single string value. Dialog events go through
 * collectFeatureDialogData, which sends a map with feature and detail entries. The
 * advertisement-subscription methods check isSendDPStatistics first, so subscription only changes
 * while DP collection is enabled. Turning DP collection on or off through these methods also sets
 * subscription to the same value.
 */
package com.dorvitec.business.func.gdpr

import android.content.Context
import com.beauty.shooting.girl.StringFog
import com.policy.components.info.PrivacyPolicyHelper

class CustomGDPRSettingAssist(
    private val mContext: Context
) {

    /**
     * 点击设置
     */
    fun onSettingsOpened() {
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    /**
     * 点击隐私政策
     */
    fun onPrivacyPolicyClicked() {
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
        PrivacyPolicyHelper.getInst(mContext).startPrivacyPolicyActivity()
    }

    /**
     * 点击用户协议
     */
    fun onUserAgreementClicked() {
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
        PrivacyPolicyHelper.getInst(mContext).startUserAgreementActivity()
    }

    /**
     * 点击提升隐私数据
     */
    fun onImprovePrivacyDataClicked() {
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    /**
     * 显示提升隐私页面
     */
    fun onImprovePrivacyOpened() {
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    /**
     * 是否发送统计数据
     */
    fun isSendDPStatistics(): Boolean {
        // The flag is read live from PrivacyPolicyHelper on each call, and the
        // advertisement-subscription methods below use it as their guard.
        return PrivacyPolicyHelper.getInst(mContext).isDPCollectEnabled()
    }

    /**
     * 选中发送DP统计
     */
    fun onSendDPStatisticsChecked() {
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
        // Checking DP statistics also switches on advertisement subscription, so both flags are
        // set together.
        PrivacyPolicyHelper.getInst(mContext).setDPCollectEnabled(true)
        PrivacyPolicyHelper.getInst(mContext).setSubscribeAdvertisementEnabled(true)
    }

    /**
     * 提升隐私统计推荐弹窗
     */
    fun onSendDPStatisticsDialogShown() {
        collectFeatureDialogData(
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt("")
        )
    }

    /**
     * 提升隐私统计确认
     */
    fun onSendDPStatisticsDialogConfirmed() {
        // Recording happens before the flags are cleared below. Moving it after would run it with
        // collection already disabled.
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
        collectFeatureDialogData(
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt("")
        )
        // Confirming this dialog disables DP collection and advertisement subscription together,
        // which is the reverse of onSendDPStatisticsChecked.
        PrivacyPolicyHelper.getInst(mContext).setDPCollectEnabled(false)
        PrivacyPolicyHelper.getInst(mContext).setSubscribeAdvertisementEnabled(false)
    }

    /**
     * 提升隐私统计取消
     */
    fun onSendDPStatisticsDialogCanceled() {
        collectFeatureDialogData(
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt("")
        )
    }

    /**
     * 是否订阅广告
     */
    fun isSubscribeAdvertisement(): Boolean {
        return PrivacyPolicyHelper.getInst(mContext).isSubscribeAdvertisementEnabled()
    }

    /**
     * 选中订阅广告
     */
    fun onSubscribeAdvertisementChecked() {
        // When DP collection is off, checking advertisement subscription changes nothing and
        // records nothing.
        if (isSendDPStatistics()) {
            PrivacyPolicyHelper.getInst(mContext).setSubscribeAdvertisementEnabled(true)
            collectDPData(StringFog.decrypt(""),StringFog.decrypt(""))
        }
    }

    /**
     * 提升隐私统计订阅广告推荐弹窗统计
     */
    fun onSubscribeAdvertisementDialogShown() {
        collectFeatureDialogData(
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt("")
        )
    }

    /**
     * 提升隐私统计订阅广告确认
     */
    fun onSubscribeAdvertisementDialogConfirmed() {
        // The same guard applies here: subscription can only be cleared, and the confirm events
        // sent, while DP collection is enabled.
        if (isSendDPStatistics()) {
            PrivacyPolicyHelper.getInst(mContext).setSubscribeAdvertisementEnabled(false)
            collectFeatureDialogData(
                StringFog.decrypt(""),
                StringFog.decrypt(""),
                StringFog.decrypt("")
            )
            collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
        }
    }

    /**
     * 提升隐私统计订阅广告取消
     */
    fun onSubscribeAdvertisementDialogCancel() {
        // Cancel events are dropped when DP collection is off.
        if (isSendDPStatistics()) {
            collectFeatureDialogData(
                StringFog.decrypt(""),
                StringFog.decrypt(""),
                StringFog.decrypt("")
            )
        }
    }

    /**
     * 清除隐私数据
     */
    fun onErasePrivacyDataClicked() {
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    /**
     * 显示清除隐私数据弹窗
     */
    fun onErasePrivacyDataDialogShown() {
        collectFeatureDialogData(
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt("")
        )
    }

    /**
     * 确认清除隐私数据
     */
    fun onErasePrivacyDataDialogConfirmed() {
        collectFeatureDialogData(
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            StringFog.decrypt("")
        )
        collectDPData(StringFog.decrypt(""), StringFog.decrypt(""))
    }

    /**
     * 发送点击事件
     */
    private fun collectDPData(eventName: String, eventValue: String) {
        // The action is a fixed prefix joined with eventName, and eventValue is sent as a plain
        // string rather than a map.
        val category: String = StringFog.decrypt("")
        val action: String = StringFog.decrypt("") + eventName
        PrivacyPolicyHelper.getInst(mContext).recordDP(category, action, eventValue)
    }

    /**
     *  发送弹窗点击事件
     */
    private fun collectFeatureDialogData(
        eventName: String,
        detail: String,
        feature: String
    ) {
        val category: String = StringFog.decrypt("")
        val action: String = StringFog.decrypt("") + eventName
        // Unlike collectDPData, values go into a map keyed by two constants, so feature and detail
        // are carried together in one event.
        val map: MutableMap<String, String> = HashMap()
        map[StringFog.decrypt("")] = feature
        map[StringFog.decrypt("")] = detail
        PrivacyPolicyHelper.getInst(mContext).recordDP(category, action, map)
    }
}
