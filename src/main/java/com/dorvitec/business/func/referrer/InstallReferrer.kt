/*
 * Fetches the install referrer from the store's service and keeps it in its own preferences file,
 * under a key equal to the file name. Readers get the last stored value, or null.
 */
package com.dorvitec.business.func.referrer

import android.content.Context
import android.content.SharedPreferences
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.dorvitec.business.wwkk

/** The install referrer string (`k=v&...`) the store's install-referrer service answers, kept for the app-link manager. */
object InstallReferrer {
    private const val NAME = "wkbase_install_referrer"

    private fun prefs(): SharedPreferences = wwkk.app().getSharedPreferences(NAME, Context.MODE_PRIVATE)

    /** Asks the store's service; its referrer is kept when the answer is OK. */
    fun fetch(context: Context) {
        // The connection is asynchronous: the result arrives in the listener, and fetch returns at
        // once.
        val client = InstallReferrerClient.newBuilder(context).build()
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    // A non-OK code stores nothing and leaves any earlier value in place.
                    prefs().edit().putString(NAME, client.installReferrer.installReferrer).apply()
                }
                // The connection is closed after the first setup answer, whatever its code.
                client.endConnection()
            }

            override fun onInstallReferrerServiceDisconnected() {}
        })
    }

    fun getInstallReferrer(): String? = prefs().getString(NAME, null)
}
