/*
 * Classifies the device maker from Build.MANUFACTURER into one of a fixed set of constants, with a
 * fallback when nothing matches. The value is recomputed and logged on every read of manufactory,
 * with no caching.
 */
package com.dorvitec.business.func.permissionguide

import android.os.Build
import android.util.Log
import com.beauty.shooting.girl.StringFog

object ManufacturerUtil {
    val MANUFACTURER_MEIZU = StringFog.decrypt("")
    val MANUFACTURER_XIAOMI = StringFog.decrypt("")
    val MANUFACTURER_HUAWEI = StringFog.decrypt("")
    val MANUFACTURER_OPPO = StringFog.decrypt("")
    val MANUFACTURER_LENOVO = StringFog.decrypt("")
    val MANUFACTURER_ZTE = StringFog.decrypt("")
    val MANUFACTURER_NONE = StringFog.decrypt("")
    val MANUFACTURER_SMARTISAN = StringFog.decrypt("")

    val manufactory: String
        get() {
            val manufacturer = Build.MANUFACTURER
            // lowercase() uses the root locale. The constants therefore match only if they are
            // themselves lowercase.
            val manu = manufacturer.lowercase()
            Log.d(StringFog.decrypt(""), StringFog.decrypt("") + manu)
            // Matching is by substring, and the first hit in this order wins. A maker string
            // containing two of the constants yields the one tested earlier.
            return if (manu.contains(MANUFACTURER_MEIZU)) {
                MANUFACTURER_MEIZU
            } else if (manu.contains(MANUFACTURER_XIAOMI)) {
                MANUFACTURER_XIAOMI
            } else if (manu.contains(MANUFACTURER_HUAWEI)) {
                MANUFACTURER_HUAWEI
            } else if (manu.contains(MANUFACTURER_OPPO)) {
                MANUFACTURER_OPPO
            } else if (manu.contains(MANUFACTURER_LENOVO)) {
                MANUFACTURER_LENOVO
            } else if (manu.contains(MANUFACTURER_ZTE)) {
                MANUFACTURER_ZTE
            } else if (manu.contains(MANUFACTURER_SMARTISAN)) {
                MANUFACTURER_SMARTISAN
            } else {
                // Returned when no listed constant occurs in the maker string.
                MANUFACTURER_NONE
            }
        }
}
