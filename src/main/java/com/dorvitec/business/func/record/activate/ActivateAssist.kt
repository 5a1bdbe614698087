/*
 * Supplies the activation client base class with the values it asks for: the context, device
 * identifiers, app name, channel codes, debug flag, server address and a list of extra key-value
 * parameters. Each override reads from app-wide helpers at call time and caches nothing. The one
 * side effect is in getOtherParams, which also records the GAID it sends on GaidUpload.
 */
package com.dorvitec.business.func.record.activate

import android.content.Context

import com.beauty.shooting.girl.StringFog
import com.cloud.sdk.activate.AbsActivateAssist
import com.cloud.sdk.activate.KVParam
import com.cloud.sdk.utils.DeviceIDUtils
import com.dorvitec.business.wwkk
import com.dorvitec.business.utils.DavinciHelper
import com.dorvitec.business.utils.MetaData
import com.dorvitec.business.utils.TrustUtils
import com.dorvitec.business.utils.Utility
import com.dorvitec.business.utils.Utils

/**
 * Keeps the given Context for every later call; Activator passes its application context here.
 */
class ActivateAssist(private val mContext: Context) : AbsActivateAssist() {

    override fun getTrustMeta() = TrustUtils.getMetaFromAccount()

    override fun getUUID(): String = DeviceIDUtils.getUUID(mContext)

    override fun getAppName(): String = wwkk.account().pkg


    override fun getContext(): Context{
        return mContext
    }

    override fun getIdentifier(): String {
        return Utils.getIdentifier(mContext)
    }

    override fun isDebugMode(): Boolean {
        return wwkk.isDebug
    }

    override fun getServerAddress(): String {
        return DavinciHelper.domain
    }

    override fun getRecommendChannelCode(): String {
        return wwkk.recommendChannelCode
    }

    override fun getChannelCode(): String {
        return wwkk.channelCode
    }

    /**
     * Builds three parameters in a fixed order: package name, all metadata joined into one string,
     * then the GAID. It returns a new list on every call and never returns null.
     */
    override fun getOtherParams(): List<KVParam>? {
        val paramList = ArrayList<KVParam>()
        val packageParam = KVParam()
        packageParam.setKey(StringFog.decrypt(""))
        packageParam.setValue(wwkk.app().packageName)
        paramList.add(packageParam)
        // meta
        val metaParam = KVParam()
        metaParam.setKey(StringFog.decrypt(""))
        val meta = MetaData.getAllMetaDataString(wwkk.app().applicationContext)
        metaParam.setValue(meta)
        paramList.add(metaParam)
        // gaid
        val gaid = GaidUpload.getGaid()
        val gaidParam = KVParam()
        gaidParam.setKey(StringFog.decrypt(""))
        gaidParam.setValue(gaid)
        paramList.add(gaidParam)
        // Stores the GAID placed in this request on GaidUpload, so building the list also updates
        // that shared value.
        GaidUpload.activateWithGaid = gaid
        return paramList
    }

    override fun getSO() = Utility.getMncSim(wwkk.app())

    override fun getAID(): String? {
        return DeviceIDUtils.getAndroidID(wwkk.app().applicationContext)
    }

}
