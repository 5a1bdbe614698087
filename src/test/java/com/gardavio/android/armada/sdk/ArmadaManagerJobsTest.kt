/*
 * Robolectric tests of ArmadaManager's background jobs: merging function configs of priority
 * spaces, refreshing switches from the server, and deciding whether all of a material's views are
 * clickable. serve queues one canned body on a MockWebServer and points CMD.BASE_PROPERTY at it.
 * It also fills ArmadaManager's static context, settings, data-collector and utility fields.
 * priorityServer adds a FunctionConfigUpdater and turns on the RequestLimiter override. tearDown
 * undoes all of this, including the spaces and the switch listener of 9101, because the manager is
 * one shared instance and its static fields outlive a test. records keeps the name of every
 * data-collector call, so tests can check what a job reported.
 */
package com.gardavio.android.armada.sdk

import com.dorvitec.business.waitFor
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.api.ISwitchReferrerListener
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.core.EmbeddedMaterial
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.impl.CmsPlatform
import com.gardavio.android.armada.impl.EmbeddedLoaderType
import com.gardavio.android.armada.impl.FakeNative
import com.gardavio.android.armada.impl.FacebookPlatform
import com.gardavio.android.armada.impl.MaterialLoaderType
import com.gardavio.android.armada.impl.fake
import com.gardavio.android.armada.loader.EmbeddedMaterialLoader
import com.gardavio.android.armada.sdk.config.FunctionConfigUpdater
import com.gardavio.android.armada.sdk.config.RequestLimiter
import com.gardavio.android.armada.sdk.priority.PriorityManager
import com.gardavio.android.armada.utility.ArmadaMaterialSettings
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ArmadaManagerJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = ArmadaManager.getInstance()
    private val server = MockWebServer()
    private val records = ArrayList<String>()

    /**
     * The server is started here, so a test calls serve at most once. Each test calls either serve
     * or priorityServer. The base property is read from server.url after start, so it carries the
     * real port.
     */
    private fun serve(body: String) {
        server.enqueue(MockResponse().setBody(body))
        server.start()
        System.setProperty(CMD.BASE_PROPERTY, server.url("/").toString())
        ArmadaManager.sHostContext = app
        ArmadaManager.sPluginContext = app
        ArmadaManager.sSettings = ArmadaMaterialSettings(app)
        // Every data-collector call answers null and appends its method name. For example, a job
        // that reports through recordInternalData leaves that name in records.
        ArmadaManager.sDataCollect = fake<IArmadaDataCollector> { m, _ -> records += m.name; null }
        // Boolean::class.java is the primitive boolean class, so boolean methods answer true,
        // String methods an empty string, and everything else null.
        ArmadaManager.sUtility = fake<IUtility> { m, _ -> if (m.returnType == Boolean::class.java) true else if (m.returnType == String::class.java) "" else null }
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty(CMD.BASE_PROPERTY)
        // RequestLimiter's override fields are static, so they are switched off again for later
        // tests.
        RequestLimiter.useOverride = false
        manager.setAppConfigSpaces(ArrayList())
        // Undoes the internal flag and the switch listener that
        // switchUpdateAsksTheServerAndTellsTheListeners set on space 9101.
        manager.setInternalSpace(9101, false)
        manager.unregisterSwitchListener(9101)
        ArmadaManager.sHostContext = null
        ArmadaManager.sPluginContext = null
        ArmadaManager.sSettings = null
        ArmadaManager.sDataCollect = null
        ArmadaManager.sUtility = null
        ArmadaManager.sFunctionConfigUpdater = null
        // clickableViewsReachTheSourcesMaterials calls initialize. Clearing the flag keeps that
        // state from reaching the next test.
        ArmadaManager.sInitialized = false
    }

    private fun priorityServer(body: String) {
        serve(body)
        // Built on the settings that serve just stored, so serve must run first, or the !! throws.
        ArmadaManager.sFunctionConfigUpdater = FunctionConfigUpdater(ArmadaManager.sSettings!!)
        RequestLimiter.useOverride = true
        RequestLimiter.overrideValue = true
    }

    @Test
    fun appsConfigMergesThePrioritySpacesFunctionConfigs() {
        // Two single-entry objects keyed 1 and 3. merged shows them joined into one object that
        // holds both keys in their order.
        priorityServer("{\"\":[{\"1\":[\"ab\",\"ac\"]},{\"3\":[\"n\"]}]}")
        val merged = "{\"1\":[\"ab\",\"ac\"],\"3\":[\"n\"]}"
        manager.setAppConfigSpaces(mutableListOf(77))
        // The first call, with Int.MAX_VALUE, comes before anything is awaited. The test then
        // polls with 0 until the background work yields merged.
        manager.getAppsConfig(Int.MAX_VALUE)
        waitFor { manager.getAppsConfig(0) == merged }
        assertEquals(merged, manager.getAppsConfig(0))
    }

    @Test
    fun aKeyThatIsNoNumberSpoilsItsEntry() {
        // One entry mixes the numeric key 1 with the key x. The whole entry is dropped rather than
        // just x, so the result is {} and the failure shows up as recordInternalData.
        priorityServer("{\"\":[{\"1\":[\"ab\"],\"x\":[\"n\"]}]}")
        val priority = PriorityManager().apply { setPriorityIds(mutableListOf(78)) }
        // The first call answers empty because nothing has been fetched yet. Later calls with 0
        // are polled until they answer something.
        assertEquals("", priority.getPriorityOrRefresh(1))
        waitFor { priority.getPriorityOrRefresh(0).isNotEmpty() }
        assertEquals("{}", priority.getPriorityOrRefresh(0))
        assertTrue(records.contains("recordInternalData"))
    }

    @Test
    fun switchUpdateAsksTheServerAndTellsTheListeners() {
        serve("{\"\":[{\"\":9101}]}")
        // Space 9101 gets a source and the internal flag before the update. tearDown clears the
        // flag and the listener.
        manager.createEmbeddedSource(9101, 1)
        manager.setInternalSpace(9101, true)
        val told = ArrayList<Any?>()
        manager.registerSwitchListener(9101, object : ISwitchListener {
            override fun onSwitchChanged(switchOn: Boolean) { told += switchOn }
        })
        val referrer = object : ISwitchReferrerListener {
            override fun onReferrerUpdated(referrer: String?, lineItemsBlocked: String?) { told += "referrer $lineItemsBlocked" }
        }
        manager.addSwitchReferrerListener(referrer)
        manager.forceUpdateSwitches()
        // No switch changes, so no switch listener can signal the end. The test waits instead for
        // the job to report recordInternalData.
        waitFor { records.contains("recordInternalData") }
        // Removed before the asserts because the listener list belongs to the shared manager.
        manager.removeSwitchReferrerListener(referrer)
        // takeRequest waits up to 10 seconds. The path shows that the update really asked the
        // server.
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS)!!.path!!.startsWith("/sw_conf"))
        // an entry's id and state are read under one blank key, so no switch changes; the referrer read under
        // the same key is the array, no JSON object: the referrer listener hears null
        assertEquals(listOf<Any?>("referrer null"), told)
        // onSwitchOff reaches the 9101 listener directly, with false. This proves the listener was
        // registered even though the update told it nothing.
        manager.onSwitchOff(9101)
        assertEquals(listOf<Any?>("referrer null", false), told)
    }

    @Test
    fun clickableViewsReachTheSourcesMaterials() {
        serve("")
        // Cleared so that initialize runs with this test's settings, collector and utility.
        ArmadaManager.sInitialized = false
        manager.initialize(app, app, listOf(CmsPlatform, FacebookPlatform), ArmadaManager.sSettings, ArmadaManager.sDataCollect!!, ArmadaManager.sUtility!!)
        manager.createEmbeddedSource(9102, 1)
        // One material m is reused for every check. Each recordMaterial sets its click-all flag
        // anew from the setting that applies to the loader's type.
        val m = EmbeddedMaterial(AdSlot(9102), FakeNative(), 0L, 0)
        val binder = manager.findAdsSource(9102)!!.elementBinder
        // Builds a loader of the given type for space 9102 with placement "p". It records m
        // through the source's element binder and answers m's click-all flag.
        fun clickAllFrom(type: IMaterialLoaderType): Boolean {
            binder.recordMaterial(EmbeddedMaterialLoader(AdSlot(9102), type.createLoadImpl(9102, "p", null)!!, "p", 0), m)
            return m.isCanClickAllView()
        }
        manager.setClickableView(9102, listOf(MaterialViewElement.CTA), true)
        // Only the space-wide true exists, so a cms loader gets click-all.
        assertTrue(clickAllFrom(EmbeddedLoaderType.cms))
        // a loader type's own setting wins over the space's
        manager.setClickableView(9102, "eb_cms", listOf(MaterialViewElement.CTA), false)
        assertFalse(clickAllFrom(EmbeddedLoaderType.cms))
        // The per-type false was set for eb_cms only, so a loader from MaterialLoaderType.fb still
        // follows the space's true.
        assertTrue(clickAllFrom(MaterialLoaderType.fb))
        // a space without a source throws, in either form
        assertThrows(IllegalStateException::class.java) { manager.setClickableView(9199, listOf(MaterialViewElement.TT), true) }
        assertThrows(IllegalStateException::class.java) { manager.setClickableView(9199, "eb_cms", listOf(MaterialViewElement.TT), true) }
    }
}
