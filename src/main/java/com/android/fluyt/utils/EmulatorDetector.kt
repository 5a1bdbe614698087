/*
 * Guesses from build properties whether the app runs on an emulator. It records the answer with
 * the package name as a data point, then returns it.
 */
package com.android.fluyt.utils

import android.content.Context
import android.os.Build
import com.android.fluyt.sdk.Fluyt
import com.beauty.shooting.girl.StringFog

object EmulatorDetector {

    @JvmStatic
    fun isRunOnEmulator(context: Context): Boolean {
        // Any single match is enough: a fingerprint starting with generic, a goldfish or ranchu
        // hardware name, or a product starting with sdk each gives true.
        val emulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu"
                || Build.PRODUCT.startsWith("sdk") || Build.MANUFACTURER.contains("Genymotion")
        val extras = HashMap<String, Any?>()
        extras[StringFog.decrypt("")] = emulator
        extras[StringFog.decrypt("")] = context.packageName
        // Nothing is recorded before Fluyt has a data collector, but the result is still returned.
        Fluyt.fluytDataCollector?.record(StringFog.decrypt(""), extras)
        return emulator
    }
}
