/*
 * Turns the application's manifest meta-data into a JSON object string.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.content.pm.PackageManager
import org.json.JSONObject

object MetaData {

    /** Every `<meta-data>` of the application as a JSON object string ("{}" when there is none). */
    fun getAllMetaDataString(context: Context): String {
        val json = JSONObject()
        try {
            val bundle = context.packageManager
                .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
            // Each value becomes its toString text, so numbers and booleans become strings and a
            // null value becomes "null". A missing package only logs and yields "{}".
            bundle?.keySet()?.forEach { json.put(it, bundle.get(it).toString()) }
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return json.toString()
    }
}
