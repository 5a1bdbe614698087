/*
 * Exercises `ArmadaManager` under Robolectric. `start` re-runs initialization on the application
 * with a recording data collector and a fixed `IUtility`, and can swap in in-memory settings. The
 * tests then create sources, load waterfalls, read function configs, track the session and send
 * reports, checking what the manager and the collector report. `MockWebServer` answers requests
 * once `CMD.BASE_PROPERTY` points at it. `tearDown` clears that property and the `RequestLimiter`
 * override so later tests see the defaults.
 */
package com.gardavio.android.armada.sdk

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.dorvitec.business.waitFor
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IConfigAssist
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.core.EmbeddedMaterial
import com.gardavio.android.armada.http.CMD
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.fake
import com.gardavio.android.armada.sdk.config.FunctionConfigUpdater
import com.gardavio.android.armada.sdk.config.RequestLimiter
import com.gardavio.android.armada.utility.ArmadaMaterialSettings
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

// ArmadaManager is a process-wide singleton: this class has its own sandbox, and each test starts it again on its application
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["armada.sandbox.jobs"])
class ArmadaJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = ArmadaManager.getInstance()
    /**
     * A thread-safe list because `waitFor` reads it while collector calls may come from other
     * threads.
     */
    private val records = CopyOnWriteArrayList<Pair<String, Any?>>()
    /**
     * Read live by `optionalUsageEnabled`, so flipping it mid-test changes later calls.
     */
    private var optionalUsage = false

    private val collector = object : IArmadaDataCollector {
        // Maps are copied when recorded, so later changes by the caller do not alter what the test
        // compares.
        override fun recordData(event: String, data: Map<String, Any?>) { records += "data" to HashMap(data) }
        override fun recordData(event: String, value: Int) { records += "data" to value }
        override fun recordInternalData(event: String, data: Map<String, Any?>) { records += "internal" to HashMap(data) }
        override fun recordGdprData(event: String, data: Map<String, Any?>) { records += "gdpr" to HashMap(data) }
    }

    private val utility = object : IUtility {
        // the started app hands in its stored token
        override fun getToken(): String? = "9"
        override fun getVersionCode() = "1"
        override fun getFluytVersionCode() = "1"
        override fun getAppId() = "app"
        override fun getChannelCode() = "channel"
        override fun getRecommendChannelCode() = "recommend"
        override fun ignoreSSLCertificate() = true
        override fun getCertificatePathType(): String? = null
        override fun getCertificateFilePath(): String? = null
        override fun getCertificatePassword(): String? = null
        override fun getConfigAssist(): IConfigAssist? = null
        override fun getServerRegion() = "region-x"
        override fun forcePersonalizedMaterial(context: Context) = false
        override fun optionalUsageEnabled() = optionalUsage
    }

    /** Settings kept in memory: Armada's own settings provider has a blank authority and keeps nothing. */
    private fun memorySettings(): IMaterialSettings {
        // Shared by every call on the one proxy, so a set is seen by later gets.
        val values = HashMap<String, Any?>()
        return fake { m, a ->
            val args = a?.toList() ?: emptyList()
            // A setter stores its last argument under the method name without its first three
            // letters plus the list of its other arguments: `setSwitch(9803, 2)` stores `2` under
            // `"Switch[9803]"`.
            if (m.name.startsWith("set")) values[m.name.substring(3) + args.dropLast(1)] = args.last()
            // Every call then looks up that key shape, so `getSwitch(9803)` finds
            // `"Switch[9803]"`. A miss gives `0` for `int`, `0L` for `long` and `null` otherwise,
            // since a `null` answer for a primitive return would throw.
            values[m.name.substring(3) + args] ?: when (m.returnType) {
                Int::class.javaPrimitiveType -> 0
                Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }
    }

    private fun start(settings: IMaterialSettings? = null) {
        // Clearing the flag lets `initialize` run its whole path again; with it set, a second
        // start changes nothing, as `initializeRunsToItsEnd` checks.
        ArmadaManager.sInitialized = false
        // The handler current before `initialize` is put back right after it returns, so whatever
        // `initialize` installs does not stay.
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        ArmadaInitializer.initialize(Armada(), app, app, collector, utility)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        settings?.let {
            // Swapped in after init, with the function config updater rebuilt on the same store,
            // so both read and write one in-memory map.
            ArmadaManager.sSettings = it
            ArmadaManager.sFunctionConfigUpdater = FunctionConfigUpdater(it)
        }
    }

    /** The loader types the config task gave a source. */
    private fun typesOf(id: Int): Set<String> {
        // Throws if no source exists for `id`; the types come from the source as a JSON array of
        // names.
        val json = manager.findAdsSource(id)!!.loaderTypesJson()
        return (0 until json.length()).map { json.getString(it) }.toSet()
    }

    /**
     * `null` until either callback runs, which is what `waitFor` polls on.
     */
    private class Callback : LoadMaterialCallBack {
        var result: String? = null
        override fun onFinished() { result = "finished" }
        override fun onFailed() { result = "failed" }
    }

    @After
    fun tearDown() {
        System.clearProperty(CMD.BASE_PROPERTY)
        RequestLimiter.useOverride = false
    }

    @Test
    fun initializeRunsToItsEnd() {
        start()
        assertTrue(ArmadaManager.sInitialized)
        assertSame(app, ArmadaManager.sHostContext)
        assertTrue(ArmadaManager.sSettings is ArmadaMaterialSettings)
        assertTrue(ArmadaManager.sPolicyControl != null && ArmadaManager.sFunctionConfigUpdater != null)
        // the config task (no asset config under the blank name: every platform stays) hands the platforms' types to a source
        manager.createEmbeddedSource(9101, 1)
        // The config task runs in the background, so the test polls until the source has its
        // types.
        assertTrue(waitFor { typesOf(9101).isNotEmpty() })
        assertEquals(setOf("eb_cms", "eb_fb", "str_cms_bn", "str_cms_vd", "str_unt"), typesOf(9101))
        // the priority update runs within 6 s of the start
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS)
        // The apps config for `0` reads `"{}"` once the priority update has run.
        assertTrue(waitFor { manager.getAppsConfig(0) == "{}" })
        // a second start changes nothing
        manager.initialize(app.applicationContext, app.applicationContext, emptyList(), collector, utility)
        assertSame(app, ArmadaManager.sHostContext)
    }

    @Test
    fun initializeOnAHostContextThatIsNoApplication() {
        ArmadaManager.sInitialized = false
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // A `ContextWrapper` is a `Context` but no `Application`; the test checks the host is kept
        // exactly as given.
        val host = ContextWrapper(app)
        ArmadaInitializer.initialize(Armada(), host, app, collector, utility)
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertTrue(ArmadaManager.sInitialized)
        assertSame(host, ArmadaManager.sHostContext)
    }

    @Test
    fun personalizedMaterialConsent() {
        start()
        Armada().allowPersonalizedMaterial(true)
        // both keys of the consent point are blank: the region written last stays
        assertTrue(records.contains("gdpr" to mapOf("" to "region-x")))
        // the settings provider is unreachable, so the choice is not kept
        assertEquals(-1, Armada().allowPersonalizedMaterial())
        // In-memory settings keep the choice, so `false` reads back as `0`.
        start(memorySettings())
        Armada().allowPersonalizedMaterial(false)
        assertEquals(0, Armada().allowPersonalizedMaterial())
    }

    @Test
    fun sourcesOfEachKindAndInternalSpaces() {
        start()
        manager.createEmbeddedSource(9201, 2)
        manager.createPopupSource(9202)
        manager.createStripSource(9203)
        manager.createIncentiveSource(9204)
        manager.createNotificationSource(9205)
        // Same order as the creation calls above, so index `i` checks id `9201 + i`; for example,
        // index 3 checks that the incentive source `9204` is a `FirstAdProvider`.
        val kinds = listOf(CachedAdSource::class, WrappedItemSource::class, StripSource::class, FirstAdProvider::class, SingleItemSource::class)
        kinds.forEachIndexed { i, kind -> assertTrue(kind.isInstance(manager.findAdsSource(9201 + i))) }
        manager.setInternalSpace(9202, true)
        manager.setInternalSpace(9299, true)
        assertTrue(manager.isInternalSpace(9202))
        // Marking a space internal also flags the source's slot.
        assertTrue(manager.findAdsSource(9202)!!.slot.isInternal)
        // no source, no internal space
        assertFalse(manager.isInternalSpace(9299))
        manager.setInternalSpace(9202, false)
        // Unmarking clears the flag again.
        assertFalse(manager.isInternalSpace(9202))
    }

    @Test
    fun requestFailsOnTheNetworkCheck() {
        start()
        manager.createEmbeddedSource(9301, 1)
        val callback = Callback()
        manager.requestMaterial(9301, callback)
        // the connectivity service is asked for under a blank name, so the network check answers false: error NT
        assertTrue(waitFor { callback.result != null })
        assertEquals("failed", callback.result)
        assertEquals(MaterialErrorCode.NT, manager.getMaterialErrorCode(9301))
        assertFalse(manager.hasCache(9301))
        assertNull(manager.fetchEmbeddedMaterial(9301))
        // the request's tracker reports the failure when optional usage is on (its keys are blank: the reason is left)
        optionalUsage = true
        records.clear()
        // Issued without a callback; only the tracker's record is checked.
        manager.requestMaterial(9301, null)
        assertTrue(records.contains("data" to mapOf("" to "")))
    }

    /**
     * An `AT` request made through `requestMaterial` must throw `IllegalArgumentException`.
     */
    @Test(expected = IllegalArgumentException::class)
    fun autoCacheRequestsAreNotTheCallersToMake() {
        start()
        manager.requestMaterial(9302, null, MaterialRequestType.AT, null)
    }

    /** Loads [slot] through its source with one loader type per waterfall group, each with the [policy] fields. */
    private fun load(slot: Int, vararg groups: String, policy: String = "", serial: Boolean = false, session: MaterialLoadSession.() -> Unit = {}): Pair<CachedAdSource, String?> {
        val settings = memorySettings()
        start(settings)
        // The config is stored before the source exists, so the config task started by
        // `createEmbeddedSource` reads it.
        settings.setMaterialConfig(slot, "{\"ad_config_id\":7,\"serial_load\":$serial,\"info_list\":[" +
            groups.joinToString(",") { "{\"platform_list\":[{\"platform\":\"$it\",\"platform_id\":\"p1\"$policy}]}" } + "]}")
        manager.createEmbeddedSource(slot, 1)
        val source = manager.findAdsSource(slot) as CachedAdSource
        assertTrue(waitFor { typesOf(slot).isNotEmpty() })
        // the network check asks for the connectivity service under a blank name: here the test's context answers it with wifi
        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService("", connectivity)
        // requestMaterial's memory check would take that service for the activity manager: the session is attached as it does
        val callback = Callback()
        // `attachSession` starts loading without `requestMaterial`'s checks; the `session` block
        // can set request type or params first.
        source.attachSession(app, MaterialLoadSession(slot).apply { this.callback = callback; session() })
        assertTrue(waitFor { callback.result != null })
        return source to callback.result
    }

    @Test
    fun loadWaterfall() {
        val (source, result) = load(9601, "eb_cms", "eb_fb")
        assertEquals("finished", result)
        // Loaders keep the config's group order.
        assertEquals(listOf("eb_cms", "eb_fb"), source.loaders.map { it.getLoaderType().getTypeName() })
        // the first group filled from the cms stand-in, so the fall-back never loaded
        assertEquals(listOf(1, 0), source.loaders.map { it.availableCount })
        assertTrue(manager.hasCache(9601))
        // Fetching hands out the cached material.
        val materials = manager.fetchEmbeddedMaterial(9601)!!
        assertEquals("eb_cms", (materials.single() as EmbeddedMaterial).getLoaderType()!!.getTypeName())
        // Fetching took the material out of the cache.
        assertFalse(manager.hasCache(9601))
    }

    @Test
    fun aGroupWithoutLoadersFallsThrough() {
        // no loader type of this name can work
        val (source, result) = load(9602, "eb_am", "eb_fb")
        assertEquals("finished", result)
        // Only `eb_fb` gets a loader; the `eb_am` group is empty, and loading goes on to the next
        // group.
        assertEquals(listOf("eb_fb" to 1), source.loaders.map { it.getLoaderType().getTypeName() to it.availableCount })
    }

    @Test
    fun serialLoadHandsTheRequestParamsToItsFirstLoader() {
        val params = hashMapOf<String, Any>("k" to "v")
        // a preload of a serial config loads its groups one loader at a time
        val (_, result) = load(9604, "eb_cms", serial = true) { requestType = MaterialRequestType.PRL; this.params = params }
        assertEquals("finished", result)
        // The params set on the session end up as the delivered material's extra params.
        assertEquals(params, (manager.fetchEmbeddedMaterial(9604)!!.single() as EmbeddedMaterial).getExtraParams())
    }

    @Test
    fun anExpiredMaterialIsDropped() {
        val (source, _) = load(9603, "eb_cms")
        // A request time of `0` puts the material past its expiry, so `hasCache` drops it and the
        // loader's count falls to `0`.
        source.loaders[0].peekMaterial()!!.setRequestTime(0)
        assertFalse(manager.hasCache(9603))
        assertEquals(0, source.loaders[0].availableCount)
    }

    @Test
    fun aZeroNoFillLimitDoesNotStopLoading() {
        // `no_fill_forbid_times` of `0` must not block loading, even with a forbid period of 5
        // hours.
        val (_, result) = load(9604, "eb_cms", policy = ",\"no_fill_forbid_times\":0,\"no_fill_forbid_hours\":5")
        assertEquals("finished", result)
        assertTrue(manager.hasCache(9604))
    }

    @Test
    fun autoCacheStartAndStop() {
        val settings = memorySettings()
        start(settings)
        settings.setMaterialConfig(9701, "{\"auto_cache\":true,\"info_list\":[]}")
        manager.createEmbeddedSource(9701, 1)
        // Creating the source alone registers no cache config, even though the stored config has
        // `auto_cache` set to `true`.
        assertNull(CacheScheduler.getInstance().getCacheConfig(9701))
        manager.startAutoCache(9701)
        assertTrue(CacheScheduler.getInstance().getCacheConfig(9701)!!.isAutoCache)
        manager.stopAutoCache(9701)
        assertNull(CacheScheduler.getInstance().getCacheConfig(9701))
    }

    @Test
    fun functionConfig() {
        start()
        // nothing stored (the settings provider is unreachable) and no request (network check): config error 8001
        assertEquals(8001, manager.updateFunctionConfig(9801).configErrorCode)
        // With only the error result, `isFunctionEnabled` returns the default it was passed.
        assertTrue(manager.isFunctionEnabled(9801, true))
        val settings = memorySettings()
        start(settings)
        manager.setBackupFunctionConfig(9802, "{\"\":[{\"a\":1}]}")
        assertEquals("[{\"a\":1}]", manager.getCurrentFunctionConfig(9802).functionConfig)
        // A backup function config does not count as a backup material config.
        assertFalse(manager.hasBackupMaterialConfig(9802))
        manager.setBackupMaterialConfig(9802, "{}")
        assertTrue(manager.hasBackupMaterialConfig(9802))
        // switch 2 turns a function off, 3 on, anything else keeps the default
        settings.setSwitch(9803, 2)
        assertFalse(manager.isFunctionEnabled(9803, true))
        settings.setSwitch(9803, 3)
        assertTrue(manager.isFunctionEnabled(9803, false))
        settings.setSwitch(9803, 1)
        // Switch `1` keeps the default, here `false`.
        assertFalse(manager.isFunctionEnabled(9803, false))
        // a fresh config from the local server
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("{\"\":[{\"b\":2}]}"))
        server.start()
        System.setProperty(CMD.BASE_PROPERTY, server.url("/").toString())
        // The override makes the limiter allow the request.
        RequestLimiter.useOverride = true
        RequestLimiter.overrideValue = true
        val fresh = manager.updateFunctionConfig(9804)
        // blank separators: the encoded parameters follow the path directly
        assertTrue(server.takeRequest(10, TimeUnit.SECONDS)!!.path!!.startsWith("/fun_conf"))
        assertEquals("[{\"b\":2}]", fresh.functionConfig)
        // the version is read under the same blank key, so it is no JSON object
        assertEquals(8002, fresh.configErrorCode)
        // The fresh config is also kept as the current one.
        assertEquals("[{\"b\":2}]", manager.getCurrentFunctionConfig(9804).functionConfig)
        server.shutdown()
    }

    @Test
    fun sessionTracking() {
        start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        // With a resumed activity the manager reports showable; after pause and stop it no longer
        // does.
        assertTrue(manager.isShowable(0))
        val block = HashMap<String, Any>()
        manager.appendBlockData(block)
        // page name, foreground and session times all go under the blank key: the session time stays
        assertEquals(setOf(""), block.keys)
        assertTrue(block[""] is Long)
        activity.pause().stop()
        assertFalse(manager.isShowable(0))
    }

    @Test
    fun reporting() {
        val server = MockWebServer()
        server.enqueue(MockResponse())
        server.start()
        System.setProperty(CMD.BASE_PROPERTY, server.url("/").toString())
        start()
        // `9901` has no source. The request leaves its error code at `NT`, which
        // `recordShouldShow` then reports.
        manager.requestMaterial(9901, null)
        records.clear()
        manager.recordShouldShow(9901)
        // six blank keys: the error code is put last
        assertEquals(listOf("data" to mapOf("" to MaterialErrorCode.NT.errorCode)), records.toList())
        // the digest algorithm's name is blank: no search id
        assertEquals("", manager.getSearchId(9901))
        records.clear()
        // The type and material names are handed through as the SSP request's parameters.
        manager.sendSSPRequest(9901, 66, "eb_cms", "m1")
        // the blank batch flag (the package name there) is removed and the request goes out
        val request = server.takeRequest(10, TimeUnit.SECONDS)
        assertTrue(request!!.path!!.startsWith("/gg_stat"))
        // answered 200: recorded with what is left of its parameters (all were under the removed blank key)
        assertTrue(waitFor { records.contains("data" to emptyMap<String, Any?>()) })
        server.shutdown()
    }
}
