package com.dorvitec.business.func.referrer

import android.content.Context
import android.content.SharedPreferences
import com.dorvitec.business.wwkk

/** The install referrer string (`k=v&...`) the host received from the store, kept for the app-link manager. */
object InstallReferrer {
    private const val NAME = "wkbase_install_referrer"

    private fun prefs(): SharedPreferences = wwkk.app().getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun setInstallReferrer(value: String?) {
        prefs().edit().putString(NAME, value).apply()
    }

    fun getInstallReferrer(): String? = prefs().getString(NAME, null)
}
