/*
 * Returns the advertising id and keeps the last good one in preferences, so a later failed lookup
 * still yields a value.
 */
package com.dorvitec.business.func.record.activate

import android.text.TextUtils
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import com.google.android.gms.ads.identifier.AdvertisingIdClient

object GaidUpload {

    // 激活时携带的gaid
    var activateWithGaid: String? = null

    // 读取广告id（不可在主线程调用），失败时用缓存
    fun getGaid(): String? {
        val cached = SharePreUtils.getInstance(wwkk.app()).getString(SharePreUtils.ADVERTISING_ID, null)
        // Any throwable from the lookup, such as the service being absent, counts as no id.
        val gaid = try {
            AdvertisingIdClient.getAdvertisingIdInfo(wwkk.app()).id
        } catch (e: Throwable) {
            null
        }
        // The cached id is null when none was ever stored.
        if (TextUtils.isEmpty(gaid)) {
            return cached
        }
        // Writes only on change, so repeated reads of the same id cause no writes.
        if (gaid != cached) {
            SharePreUtils.getInstance(wwkk.app()).putString(SharePreUtils.ADVERTISING_ID, gaid)
        }
        return gaid
    }
}
