/*
 * Shared helpers for the Robolectric tests. waitFor polls a condition while draining the main
 * looper, and awaitToken builds on it to block until activation has stored a token. Popup, popupOf
 * and withCachedPopup let a test give the ad manager a counting popup for one slot id.
 * withCachedPopup swaps Fluyt.armadaManager for a delegate that answers only that id itself and
 * passes every other call to the real manager. It restores the real manager in a finally block, so
 * later code never sees the delegate.
 */
package com.dorvitec.business

import android.os.Looper
import com.android.fluyt.sdk.Fluyt
import com.dorvitec.business.func.record.activate.TokenProvider
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.core.MaterialBase
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.gardavio.android.armada.sdk.AdSlot
import com.gardavio.android.armada.utility.Clock
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Waits (idling the main looper) until [condition] holds, [millis] ms at most: false if it never does. */
fun waitFor(millis: Long = 10000, condition: () -> Boolean): Boolean {
    // Deadline in nanoTime units: the default 10000 ms becomes 10_000_000_000 ns. nanoTime is
    // monotonic, so wall-clock changes cannot shorten or stretch the wait.
    val end = System.nanoTime() + millis * 1_000_000
    while (System.nanoTime() < end) {
        // Idling runs any posted main-thread work before each check, so conditions set by
        // main-looper callbacks can become true. The 20 ms sleep gives background threads time
        // between polls.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(20)
    }
    return false
}

/** The start's activation has stored a token. */
fun awaitToken() = assertTrue(waitFor { !TokenProvider.getToken(wwkk.app()).isNullOrEmpty() })

/** An ad network's popup that counts its shows. */
class Popup : PopupMaterialImpl() {
    var shown = 0
    // Counts every call and always reports the show as done.
    override fun showAsPopup(): Boolean = true.also { shown++ }
    override fun getMaterialType() = MaterialType.TYPE_ADMOB_POPUP
    override fun destroy() {}
}

/** [impl] as the ad layer hands it out, loaded now. */
fun popupOf(id: Int, impl: Popup): IPopupMaterial = MaterialBase(AdSlot(id), impl, 0L, 0).apply { setRequestTime(Clock.now()) }

/** Runs [block] while the ad layer holds a loaded popup for [id] (no ad network loads under the host). */
fun <T> withCachedPopup(id: Int, impl: Popup, block: () -> T): T {
    val real = Fluyt.armadaManager
    Fluyt.armadaManager = object : IArmadaManager by real {
        // Other ids still reach the real manager, so the rest of the start keeps working while the
        // block runs.
        override fun hasCache(davinciId: Int) = davinciId == id || real.hasCache(davinciId)
        override fun fetchPopupMaterial(davinciId: Int) =
            if (davinciId == id) popupOf(id, impl) else real.fetchPopupMaterial(davinciId)
    }
    try {
        return block()
    } finally {
        Fluyt.armadaManager = real
    }
}
