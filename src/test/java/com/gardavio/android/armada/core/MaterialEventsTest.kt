/*
 * Checks how each material kind relays platform events. After being shown, a material must report
 * a recordData call to the collector. It must pass each click to its click listener but only the
 * first close to its close listener, and report each of these stages. Embedded, strip and
 * incentive materials all go through the same check, and the incentive one must also forward a
 * reward and a dismiss. The data collector and host context are static on ArmadaManager, so
 * tearDown clears them.
 */
package com.gardavio.android.armada.core

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IIncentiveMaterialListener
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.OnMaterialCloseListener
import com.gardavio.android.armada.impl.FakeNative
import com.gardavio.android.armada.impl.FakeStrip
import com.gardavio.android.armada.impl.IncentiveMaterialImpl
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.impl.fake
import com.gardavio.android.armada.sdk.AdSlot
import com.gardavio.android.armada.sdk.ArmadaManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MaterialEventsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val records = ArrayList<String>()
    private val events = ArrayList<String>()

    private fun collect() {
        ArmadaManager.sHostContext = app
        // fake builds an IArmadaDataCollector whose every call adds the method's name to records
        // and returns null.
        ArmadaManager.sDataCollect = fake<IArmadaDataCollector> { m, _ -> records += m.name; null }
    }

    @After
    fun tearDown() {
        ArmadaManager.sHostContext = null
        ArmadaManager.sDataCollect = null
    }

    /** Shows [m], then its platform reports two clicks and two closes: the app hears each click and one close, the collector each stage. */
    private fun check(m: BaseMaterial, impl: MaterialImpl, show: () -> Unit) {
        collect()
        m.setOnMaterialClickListener(object : OnMaterialClickListener { override fun onMaterialClick() { events += "click" } })
        m.setOnMaterialCloseListener(object : OnMaterialCloseListener { override fun onMaterialClose() { events += "close" } })
        show()
        // Three seconds of main-looper time are run, so work posted with a delay of up to that
        // after showing is done before records are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(records.contains("recordData"))
        // records is cleared between stages, so each assertion sees only what that stage reported.
        records.clear()
        impl.onClick(); impl.onClick()
        assertTrue(records.contains("recordData"))
        records.clear()
        // Two closes are sent but events must end with a single "close", so the second must not
        // reach the listener.
        impl.onClose(); impl.onClose()
        assertTrue(records.contains("recordData"))
        assertEquals(listOf("click", "click", "close"), events)
    }

    @Test
    fun embeddedMaterialEvents() {
        val impl = FakeNative()
        val m = EmbeddedMaterial(AdSlot(21), impl, 0L, 0)
        check(m, impl) { m.onShown() }
    }

    @Test
    fun clickTypesOneAndThreeAreTaken() {
        val impl = FakeNative()
        val m = EmbeddedMaterial(AdSlot(24), impl, 0L, 0)
        // Setting click type 1 and then 3 must leave click relaying unchanged, and the shared
        // check still expects both clicks to be heard.
        m.setClickType(1)
        m.setClickType(3)
        check(m, impl) { m.onShown() }
    }

    @Test
    fun stripMaterialEvents() {
        val impl = FakeStrip(View(app))
        val m = StripMaterial(AdSlot(22), impl, 0L, 0)
        val box = FrameLayout(app)
        // For a strip, adding it to a container is the show step, and the box must then hold one
        // child.
        check(m, impl) { m.addStrip(box) }
        assertEquals(1, box.childCount)
    }

    @Test
    fun incentiveMaterialEvents() {
        val impl = object : IncentiveMaterialImpl() {
            // This impl's show fires shown, a reward of 2 in currency "c", and a dismiss straight
            // away, and reports success.
            override fun show(context: Context): Boolean { materialImplListener.onShown(); onRewarded(2f, "c"); onDismiss(); return true }
            override fun getMaterialType() = MaterialType.TYPE_CMS_INTERSTITIAL
            override fun destroy() {}
        }
        val m = IncentiveMaterial(AdSlot(23), impl, 0L, 0)
        val heard = ArrayList<String>()
        m.setIncentiveMaterialListener(object : IIncentiveMaterialListener {
            override fun onRewarded(amount: Float, currency: String) { heard += "reward $amount" }
            override fun onDismiss() { heard += "dismiss" }
        })
        check(m, impl) { assertTrue(m.show(app)) }
        // The Float amount 2f is printed by the string template as "2.0".
        assertEquals(listOf("reward 2.0", "dismiss"), heard)
    }
}
