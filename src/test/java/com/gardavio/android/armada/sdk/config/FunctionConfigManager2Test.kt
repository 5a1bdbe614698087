package com.gardavio.android.armada.sdk.config

import android.content.Context
import com.gardavio.android.armada.api.IConfigAssist
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.ArmadaMaterialSettings
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FunctionConfigManager2Test {
    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty(CMD.BASE_PROPERTY)
        RequestLimiter.useOverride = false
        ArmadaManager.sHostContext = null
        ArmadaManager.sUtility = null
    }

    @Test
    fun fetchesTheFunctionConfigFromTheServerSetting() {
        server.enqueue(MockResponse().setBody("{\"\":[{\"a\":1}]}"))
        server.start()
        System.setProperty(CMD.BASE_PROPERTY, server.url("/").toString())
        val app = RuntimeEnvironment.getApplication()
        ArmadaManager.sHostContext = app
        ArmadaManager.sUtility = TestUtility
        RequestLimiter.useOverride = true
        RequestLimiter.overrideValue = true

        val config = FunctionConfigManager2(ArmadaMaterialSettings(app)).fetchFunctionConfig(5)

        // blank separators: the encoded parameters follow the path directly
        assertTrue(server.takeRequest().path!!.startsWith("/fun_conf"))
        assertEquals("[{\"a\":1}]", config.functionConfig)
        // the version is read under the same blank key, so it is no JSON object
        assertEquals(8002, config.configErrorCode)
    }

    private object TestUtility : IUtility {
        override fun getToken() = ""
        override fun getVersionCode() = "1"
        override fun getFluytVersionCode() = "1"
        override fun getAppId() = ""
        override fun getChannelCode() = ""
        override fun getRecommendChannelCode() = ""
        override fun ignoreSSLCertificate() = true
        override fun getCertificatePathType() = ""
        override fun getCertificateFilePath() = ""
        override fun getCertificatePassword() = ""
        override fun getConfigAssist(): IConfigAssist? = null
        override fun getServerRegion() = ""
        override fun forcePersonalizedMaterial(context: Context) = false
        override fun optionalUsageEnabled() = false
    }
}
