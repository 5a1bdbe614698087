// Stands in for the maker's privacy-policy library (com.policy.components): keeps the user's consent
// (policy accepted, data-point collection, personalized ads) in preferences and reports through the host's assist.
package com.policy.components.info

import android.content.Context
import android.content.Intent
import android.net.Uri

class PrivacyPolicyHelper private constructor(context: Context) {
    private val mContext = context.applicationContext
    private val mPrefs = mContext.getSharedPreferences("privacy_policy", Context.MODE_PRIVATE)

    fun isAccepted(): Boolean = mPrefs.getBoolean(KEY_ACCEPTED, false)

    fun needShow(): Boolean = !isAccepted()

    fun acceptPrivacyPolicy() {
        mPrefs.edit().putBoolean(KEY_ACCEPTED, true).apply()
    }

    fun isDPCollectEnabled(): Boolean = mPrefs.getBoolean(KEY_DP_COLLECT, true)

    fun setDPCollectEnabled(enabled: Boolean) {
        mPrefs.edit().putBoolean(KEY_DP_COLLECT, enabled).apply()
        sAssist?.allowPersonalizedDPCollect(enabled)
    }

    fun isSubscribeAdvertisementEnabled(): Boolean = mPrefs.getBoolean(KEY_SUBSCRIBE_AD, true)

    fun setSubscribeAdvertisementEnabled(enabled: Boolean) {
        mPrefs.edit().putBoolean(KEY_SUBSCRIBE_AD, enabled).apply()
        sAssist?.allowPersonalizedMaterial(enabled)
    }

    fun recordDP(category: String, action: String, value: String) {
        sAssist?.recordDP(category, action, value)
    }

    fun recordDP(category: String, action: String, map: Map<String, Any>) {
        sAssist?.recordDP(category, action, map)
    }

    fun startPrivacyPolicyActivity() {
        sAssist?.let { open(it.getPrivacyPolicyURL()) }
    }

    fun startUserAgreementActivity() {
        sAssist?.let { open(it.getUserAgreementURL()) }
    }

    private fun open(url: IRegionURL) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url.getURL()))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        mContext.startActivity(intent)
    }

    companion object {
        private const val KEY_ACCEPTED = "accepted"
        private const val KEY_DP_COLLECT = "dp_collect"
        private const val KEY_SUBSCRIBE_AD = "subscribe_ad"
        private var sAssist: IPrivacyPolicyAssist? = null
        @Volatile
        private var sInst: PrivacyPolicyHelper? = null

        @JvmStatic
        fun initialize(context: Context, assist: IPrivacyPolicyAssist) {
            sAssist = assist
            getInst(context)
        }

        @JvmStatic
        fun getInst(context: Context): PrivacyPolicyHelper = sInst ?: synchronized(this) {
            sInst ?: PrivacyPolicyHelper(context).also { sInst = it }
        }
    }
}
