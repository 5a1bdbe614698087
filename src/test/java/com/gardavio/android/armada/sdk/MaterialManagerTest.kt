/*
 * Robolectric tests of how a material config request fails, and of what ErrorCodeStore keeps for
 * the slot afterwards. setUp fills the host context and a utility that answers true to every
 * boolean call. It also fills a FunctionConfigUpdater and the RequestLimiter override, then points
 * CMD.BASE_PROPERTY at a MockWebServer. Each test queues one response on that server, and tearDown
 * clears everything again. requestFails drives a fresh WrappedItemSource through one
 * MaterialLoadSession until the session fails. Tests then compare the slot's error code and the
 * number getRetryCount gives.
 */
package com.gardavio.android.armada.sdk

import com.dorvitec.business.waitFor
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.impl.fake
import com.gardavio.android.armada.sdk.config.FunctionConfigUpdater
import com.gardavio.android.armada.sdk.config.RequestLimiter
import com.gardavio.android.armada.utility.ArmadaMaterialSettings
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MaterialManagerTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        ArmadaManager.sHostContext = app
        // every Boolean answer true: no certificate check
        ArmadaManager.sUtility = fake<IUtility> { m, _ -> if (m.returnType == Boolean::class.javaPrimitiveType) true else null }
        ArmadaManager.sFunctionConfigUpdater = FunctionConfigUpdater(ArmadaMaterialSettings(app))
        RequestLimiter.useOverride = true
        RequestLimiter.overrideValue = true
        server.start()
        System.setProperty(CMD.BASE_PROPERTY, server.url("/").toString())
    }

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty(CMD.BASE_PROPERTY)
        RequestLimiter.useOverride = false
        ArmadaManager.sHostContext = null
        ArmadaManager.sUtility = null
        ArmadaManager.sFunctionConfigUpdater = null
    }

    /** Requests a material of a fresh source; returns the source once the session has failed. */
    private fun requestFails(slot: Int): WrappedItemSource {
        val source = WrappedItemSource(AdSlot(slot))
        var failed = false
        // The session is created with the slot number, and the asserts read ErrorCodeStore under
        // that same slot.
        val session = MaterialLoadSession(slot)
        session.callback = object : LoadMaterialCallBack {
            override fun onFinished() {}
            // Only onFailed sets failed. A session that finished instead leaves waitFor false, and
            // the assert below stops the test.
            override fun onFailed() { failed = true }
        }
        // The source gets an empty set of loader types before the session is attached.
        source.applyLoaderTypes(emptySet())
        source.attachSession(RuntimeEnvironment.getApplication(), session)
        assertTrue(waitFor { failed })
        return source
    }

    @Test
    fun serverErrorBecomesTheConfigErrorCode() {
        // A bare HTTP 500 with no body.
        server.enqueue(MockResponse().setResponseCode(500))
        requestFails(41)
        // the blank separator puts the packed query straight after the path
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS)!!.path!!.startsWith("/mtr_conf"))
        assertEquals(MaterialErrorCode.CFG, ErrorCodeStore.getErrorCode(41))
        // The HTTP status itself, 500, is what getRetryCount gives, next to the CFG error code.
        assertEquals(500, ErrorCodeStore.getRetryCount(41))
    }

    @Test
    fun fetchedConfigGivesItsVersionButBlankSettingsKeepNoConfig() {
        // A well-formed config with ad_config_id 7 and an empty info_list.
        server.enqueue(MockResponse().setBody("""{"ad_config_id":7,"info_list":[]}"""))
        val source = requestFails(42)
        // versionOf answers 7 from the returned source's manager. The fetched config was therefore
        // parsed, even though the session still failed.
        assertEquals(7, source.manager.versionOf(42))
        // the settings provider has a blank authority: the saved config can't be read back, so "no config" (8001)
        assertEquals(8001, ErrorCodeStore.getRetryCount(42))
    }

    @Test
    fun businessCodeIsReported() {
        // A body holding only the code 8100.
        server.enqueue(MockResponse().setBody("""{"":8100}"""))
        requestFails(43)
        // 8100 from the body comes back unchanged, unlike the fixed 8001 in the test above.
        assertEquals(8100, ErrorCodeStore.getRetryCount(43))
    }
}
