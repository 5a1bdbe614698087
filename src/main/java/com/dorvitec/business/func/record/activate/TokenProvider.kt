/*
 * Reads the activation token from preferences and decides whether a new activation is needed.
 * tokenValidAction turns this into a one-shot callback. It fires at once when a valid token is
 * stored, or later when the Activator reports one.
 */
package com.dorvitec.business.func.record.activate

import android.content.Context
import android.text.TextUtils
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

object TokenProvider {

    fun getToken(context: Context): String? {
        return SharePreUtils.getInstance(context).getStringValue(SettingId.ACTIVATE_TOKEN)
    }

    // 版本变化后需要重新激活
    fun isUpgrade(context: Context): Boolean {
        // Example: last activated at version 12 and now running 13, so a stored token is treated
        // as stale.
        return SharePreUtils.getInstance(context).getIntValue(SettingId.LAST_ACTIVATE_VERSION) != Utils.getVersionCode(context)
    }

    // 没有有效token时发起激活
    fun checkToken(context: Context): Boolean {
        if (!TextUtils.isEmpty(getToken(context)) && !isUpgrade(context)) {
            return true
        }
        Activator.getInstance(context.applicationContext).activate()
        return false
    }

    fun tokenValidAction(callBack: Activator.OnTokenAvailable) {
        val activator = Activator.getInstance(wwkk.app().applicationContext)
        // The wrapper removes itself on its first call, so the caller hears about one token only.
        val once = object : Activator.OnTokenAvailable {
            override fun onTokenAvailable(token: String) {
                activator.unregisterActivateListener(this)
                callBack.onTokenAvailable(token)
            }
        }
        // Registered before the check, so an activation started by checkToken is not missed if it
        // answers quickly.
        activator.registerActivateListener(once)
        if (checkToken(wwkk.app())) {
            // A valid stored token triggers the callback synchronously on this thread.
            once.onTokenAvailable(getToken(wwkk.app()) ?: "")
        }
    }
}
