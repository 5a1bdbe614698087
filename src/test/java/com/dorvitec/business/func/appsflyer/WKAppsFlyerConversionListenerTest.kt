/*
 * Checks the AppsFlyer conversion hook and the preference helper's typed reads. The first test
 * finds, by reflection, the listener the start registered and feeds it a conversion map. It reads
 * back what the manager stored, then resets both fields so other tests start empty. The second
 * test shows that a value stored under one type reads as the caller's default under another.
 */
package com.dorvitec.business.func.appsflyer

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLibCore
import com.dorvitec.business.awaitToken
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WKAppsFlyerConversionListenerTest {

    @Test
    fun conversionDataFromAppsFlyerIsStored() {
        awaitToken()
        // the listener the start handed to AppsFlyer (the SDK keeps it in its one static field of that type)
        val listener = AppsFlyerLibCore::class.java.declaredFields.first { it.type == AppsFlyerConversionListener::class.java }
            .apply { isAccessible = true }.get(null) as AppsFlyerConversionListener
        // An exact class check: a subclass or wrapper would fail it.
        assertEquals(WKAppsFlyerConversionListener::class.java, listener.javaClass)

        val data = mutableMapOf<String, Any>("" to "https://promo.test/x", "campaign" to "c1")
        listener.onConversionDataSuccess(data)
        assertEquals(data, wwkk.appsflyer().afConversionData)
        // the url sits under the blank key
        assertEquals("https://promo.test/x", wwkk.appsflyer().afUrl)
        wwkk.appsflyer().afConversionData = null
        wwkk.appsflyer().afUrl = null
    }

    @Test
    fun aValueOfAnotherTypeReadsAsTheDefault() {
        // the blank keys are shared: the listener's version (an Int) may sit where a time (a Long) was kept
        wwkk.app().getSharedPreferences(SharePreUtils.PREFERENCES_NAME, 0).edit()
            .putLong("time", 5L).putInt("version", 7).commit()
        // A Long read as an Int returns the given default, -1, instead of throwing; the reverse
        // read gives 0L.
        assertEquals(-1, SharePreUtils.getInstance().getInt("time", -1))
        assertEquals(0L, SharePreUtils.getInstance().getLong("version", 0L))
    }
}
