/*
 * Robolectric tests that start Fluyt with a recording Assist and check what reaches Armada, the
 * RDP helper and the assist. The function-config test points the HTTP base at a MockWebServer
 * through a system property and forces RequestLimiter to allow requests, then clears the property
 * and shuts the server down in finally.
 */
package com.android.fluyt.sdk

import android.content.Context
import com.android.fluyt.api.IFluytAssist
import com.dorvitec.business.waitFor
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.sdk.config.RequestLimiter
import com.r_dp.RDPConst
import com.r_dp.RDPHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.CopyOnWriteArrayList

// Fluyt and Armada are process-wide singletons: each test gets its own sandbox (a distinct instrumentedPackages entry)
@RunWith(RobolectricTestRunner::class)
class FluytTest {

    /**
     * Test double that records every recordData and recordFirebase call as an event name with a
     * copy of its extras, and counts initializeDP calls, so tests can assert on what Fluyt passed
     * along.
     */
    class Assist(
        override val backupMaterialConfigs: Map<Int, String>? = null,
        override val backupFunctionConfigs: Map<Int, String>? = null
    ) : IFluytAssist {
        /**
         * Copy-on-write lists let the test thread iterate while other threads append.
         */
        val records = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
        val firebase = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
        var dpInits = 0
        override fun initializeDP(context: Context) { dpInits++ }
        override fun debugMode() = false
        override fun recordData(event: String, extras: Map<String, Any?>) { records += event to HashMap(extras) }
        override fun recordFirebase(event: String, extras: Map<String, Any?>) { firebase += event to HashMap(extras) }
        // the started app hands in its stored token
        override fun getToken(): String? = "9"
        override fun getAppId() = "app"
        override fun getChannelCode() = "channel"
        override fun getRecommendChannelCode() = "recommend"
        override fun getServerRegion() = "region-x"
        override fun forcePersonalizedMaterial(context: Context) = false
        override fun optionalUsageEnabled() = false
    }

    private val app = RuntimeEnvironment.getApplication()

    @Test
    @Config(instrumentedPackages = ["fluyt.sandbox.init"])
    fun initializeStartsArmada() {
        // the backup config is handed over, but Armada's settings provider (blank authority) keeps nothing
        val assist = Assist(backupMaterialConfigs = mapOf(5001 to "{}"))
        Fluyt.initialize(app, assist)
        assertTrue(Fluyt.armada is Armada)
        assertSame(ArmadaManager.getInstance(), Fluyt.armadaManager)
        assertTrue(ArmadaManager.sInitialized)
        // These three ad space ids must be marked internal by initialization.
        listOf(3221, 3241, 3263).forEach { assertTrue(Fluyt.armadaManager.isInternalSpace(it)) }
        assertEquals(1, assist.dpInits)
        assertTrue(RDPHelper.SRDPAssist is RDPAssist)
        // every key of the init point is blank: the last value written wins
        assertTrue(assist.records.contains("" to mapOf("" to "true")))
    }

    @Test
    @Config(instrumentedPackages = ["fluyt.sandbox.function"])
    fun functionConfigGatesShows() {
        // Armada's settings provider has a blank authority, so a backup config is lost: the config comes from the server,
        // and the network check (a blank system service) is overridden
        val server = MockWebServer()
        server.dispatcher = object : Dispatcher() {
            // Every request gets the same body, whatever its path.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("{\"\":[{}]}")
        }
        System.setProperty(CMD.BASE_PROPERTY, server.url("/").toString())
        RequestLimiter.useOverride = true
        RequestLimiter.overrideValue = true
        try {
            // the task writes the ad space under the blank key: interval, daily limit and week days all read it
            val id = 1234567
            Fluyt.initialize(app, Assist())
            Fluyt.addFunctionConfigAdSpace(id)
            // Right after registration the space is not yet showable, and waitFor must then see it
            // become showable.
            assertFalse(Fluyt.isFunctionalShowable(id))
            assertTrue(waitFor { Fluyt.isFunctionalShowable(id) })
            Fluyt.onMaterialShow(id)
            // A single recorded show makes the space unshowable again.
            assertFalse(Fluyt.isFunctionalShowable(id))
        } finally {
            System.clearProperty(CMD.BASE_PROPERTY)
            server.shutdown()
        }
    }

    @Test
    @Config(instrumentedPackages = ["fluyt.sandbox.trigger"])
    fun triggerPvReachesAssist() {
        val assist = Assist()
        Fluyt.initialize(app, assist)
        Fluyt.rDataCollector!!.recordTriggerPV(7, mutableMapOf("k" to "v"), 2)
        // The expected extras are the caller's map plus the ad space and position; the Firebase
        // event name also gets the ad space appended, here TRIGGER_PV followed by 7.
        val extras = mapOf("k" to "v", RDPConst.R_DP_ADSPACE to 7, RDPConst.R_DP_POSITION to 2)
        assertTrue(assist.records.contains(RDPConst.TRIGGER_PV to extras))
        assertTrue(assist.firebase.contains(RDPConst.TRIGGER_PV + "7" to extras))
    }
}
