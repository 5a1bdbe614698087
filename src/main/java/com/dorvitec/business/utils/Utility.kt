/*
 * Reads locale and mobile operator details from an Android Context, returning an empty string or
 * null instead of throwing when the service, resources or SIM are unavailable. getMcc and getMnc
 * both split the operator string from getMncSim, so they also return nothing unless the SIM
 * reports ready.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.telephony.TelephonyManager
import android.text.TextUtils

import com.beauty.shooting.girl.StringFog

import java.util.Locale

object Utility {
    fun getMncNetwork(context: Context): String {
        // The safe cast turns a null or non-TelephonyManager lookup result into an early
        // empty-string return.
        val telManager = context.getSystemService(StringFog.decrypt("")) as? TelephonyManager ?: return ""
        return telManager.networkOperator
    }

    fun getLocale(context: Context?): String {
        if (context == null) return ""
        val resource = context.resources ?: return ""
        val locale = resource.configuration.locale
        // Language and country are joined with a separator, then the whole string is lowercased
        // using the default locale.
        return (locale.language + StringFog.decrypt("") + locale.country).lowercase(Locale.getDefault())
    }

    fun getCountryCode(context: Context?): String {
        if (context == null) return ""
        val resource = context.resources ?: return ""
        val locale = resource.configuration.locale
        return locale.country
    }

    fun getMncSim(context: Context): String {
        val telManager = context.getSystemService(StringFog.decrypt("")) as? TelephonyManager ?: return ""
        try {
            // The operator is read only in the ready state; any other state, or an exception from
            // the telephony call, falls through to the empty string below.
            if (telManager.simState == TelephonyManager.SIM_STATE_READY) {
                return telManager.simOperator ?: ""
            }
        } catch (ignored: Exception) {
        }

        return ""
    }

    fun getMnc(context: Context): String? {
        val simOperator = getMncSim(context)
        // For an operator string "310260" (length 6), the MNC is everything after the first three
        // characters, "260"; strings shorter than five characters give null.
        return if (TextUtils.isEmpty(simOperator) || simOperator.length < 5) null else simOperator.substring(3, simOperator.length)
    }

    fun getMcc(context: Context): String? {
        val simOperator = getMncSim(context)
        // The MCC is the first three characters, "310" in the same example.
        return if (TextUtils.isEmpty(simOperator) || simOperator.length < 5) null else simOperator.substring(0, 3)
    }
}
