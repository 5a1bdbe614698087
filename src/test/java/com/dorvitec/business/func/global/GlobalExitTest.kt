/*
 * Checks how the global exit material is shown. A popup kept in exitMaterial is shown at once and
 * the field is then emptied. Without a kept popup, the one cached under slot 102 must be shown
 * within waitFor's wait. With no active network, nothing is shown. Every test calls awaitToken
 * first, and the last one resets exitMaterial itself.
 */
package com.dorvitec.business.func.global

import android.net.ConnectivityManager
import com.dorvitec.business.Popup
import com.dorvitec.business.awaitToken
import com.dorvitec.business.popupOf
import com.dorvitec.business.waitFor
import com.dorvitec.business.withCachedPopup
import com.dorvitec.business.wwkk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GlobalExitTest {

    /**
     * The exit settings come from the account material, and both !! make construction of the class
     * fail if either part is absent.
     */
    private val exit = wwkk.account().getMaterial()!!.exit!!

    @Test
    fun aKeptExitMaterialShowsAtOnce() {
        awaitToken()
        val popup = Popup()
        wwkk.global().exitMaterial = popupOf(102, popup)
        wwkk.global().exitMaterialShow(exit)
        assertEquals(1, popup.shown)
        assertNull(wwkk.global().exitMaterial)
    }

    @Test
    fun otherwiseTheAdLayerIsPolledUntilItHasOne() {
        awaitToken()
        val popup = Popup()
        withCachedPopup(102, popup) {
            wwkk.global().exitMaterialShow(exit)
            assertTrue(waitFor { popup.shown == 1 })
        }
    }

    @Test
    fun nothingShowsWithoutANetwork() {
        awaitToken()
        val popup = Popup()
        wwkk.global().exitMaterial = popupOf(102, popup)
        // A null active network info makes ConnectivityManager report the device as offline.
        shadowOf(wwkk.app().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        wwkk.global().exitMaterialShow(exit)
        assertEquals(0, popup.shown)
        // The refused show leaves the kept popup in the global field, so it is cleared here to
        // keep it out of later tests.
        wwkk.global().exitMaterial = null
    }
}
