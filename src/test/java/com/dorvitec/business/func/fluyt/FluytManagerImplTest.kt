/*
 * Tests the ad facade returned by wwkk.fluyt() against the ad manager it wraps. Result writes
 * every callback into a thread-safe map keyed by request name, so one waitFor can await many
 * asynchronous loads. withCachedPopup and a hand-rolled delegate swap the manager to hand out
 * ready materials for chosen slot ids. Other tests render fake natives into template and custom
 * views. The last test walks checkCanLoadWithReason through its statuses by changing network, init
 * status and token one at a time, restoring each afterwards.
 */
package com.dorvitec.business.func.fluyt

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.android.fluyt.sdk.Fluyt
import com.dorvitec.business.func.fluyt.FluytManager.Companion.CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE
import com.dorvitec.business.func.fluyt.FluytManager.Companion.CHECK_SHOW_STATUS_NO_TOKEN
import com.dorvitec.business.func.fluyt.FluytManager.Companion.CHECK_SHOW_STATUS_SUCCESS
import com.dorvitec.business.func.fluyt.FluytManager.Companion.CHECK_SHOW_STATUS_WKBASE_INITIALIZING
import com.dorvitec.business.Popup
import com.dorvitec.business.awaitToken
import com.dorvitec.business.waitFor
import com.dorvitec.business.withCachedPopup
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.compat.ArmadaViewCompat
import com.gardavio.android.armada.core.EmbeddedMaterial
import com.gardavio.android.armada.core.IncentiveMaterial
import com.gardavio.android.armada.impl.FakeNative
import com.gardavio.android.armada.impl.IncentiveMaterialImpl
import com.gardavio.android.armada.sdk.AdSlot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class FluytManagerImplTest {

    private val app = RuntimeEnvironment.getApplication()
    private val fluyt = wwkk.fluyt()
    /**
     * Written from load callbacks on other threads; there is one entry per request name, and a
     * later callback for the same name overwrites the earlier one.
     */
    private val results = ConcurrentHashMap<String, String>()

    /**
     * One class covers all the callback interfaces, since each show or fetch method expects a
     * different one. Every success maps to "shown", so the map holds only outcomes.
     */
    private inner class Result(val name: String) : LoadMaterialCallBack, FluytManager.OnPopupMaterialFetchCallback,
        FluytManager.OnEmbeddedMaterialFetchCallback, FluytManager.OnStripMaterialFetchCallback,
        FluytManager.OnIncentiveMaterialFetchCallback {
        override fun onFinished() { results[name] = "finished" }
        override fun onFailed() { results[name] = "failed" }
        override fun onSuccess(material: IPopupMaterial) { results[name] = "shown" }
        override fun onSuccess(material: IEmbeddedMaterial) { results[name] = "shown" }
        override fun onSuccess(material: IStripMaterial) { results[name] = "shown" }
        override fun onSuccess(material: IIncentiveMaterial) { results[name] = "shown" }
    }

    /**
     * A template with a fixed name, enough for the template show calls.
     */
    private val template = object : ITemplate { override fun templateName() = "t" }

    @Test
    fun requestFetchAndEachShowReportTheLoadThatTheNetworkCheckFails() {
        val armada = fluyt.getArmadaManager()
        // Each slot id gets its own source, so the seven calls below never share a load.
        armada.createEmbeddedSource(davinciId = 7101, capacity = 1)
        armada.createEmbeddedSource(davinciId = 7102, capacity = 1)
        armada.createEmbeddedSource(davinciId = 7103, capacity = 1)
        armada.createPopupSource(davinciId = 7104)
        armada.createPopupSource(davinciId = 7105)
        armada.createStripSource(davinciId = 7106)
        armada.createIncentiveSource(davinciId = 7107)

        fluyt.requestMaterialBySourceName(7101, Result("request"))
        fluyt.fetchEmbeddedMaterialByNet(7102, Result("fetch"))
        fluyt.showEmbeddedUseTemplate(7103, ArmadaViewCompat(app), template, Result("template"))
        fluyt.fetchPopupMaterialByNet(7104, Result("fetch popup"))
        fluyt.showMaterialByPopup(7105, Result("popup"))
        fluyt.showStrip(7106, FrameLayout(app), Result("strip"))
        fluyt.showIncentive(app, 7107, null, Result("incentive"))
        // Seven names, one per call, so the wait ends once every call has reported.
        assertTrue(waitFor { results.size == 7 })
        // Armada asks for the connectivity service under a blank name: no load passes its network check
        assertEquals(setOf("failed"), results.values.toSet())
        // The failed popup show leaves its error code on the slot.
        assertEquals(MaterialErrorCode.NT, armada.getMaterialErrorCode(7105))
        // With no successful load nothing is cached, so fetching returns null for the popup and an
        // empty list for the embedded slot.
        assertNull(fluyt.fetchPopupMaterial(7105))
        assertTrue(fluyt.fetchEmbeddedMaterials(7102).isEmpty())

        // a loaded popup is shown at once
        val popup = Popup()
        // The delegate reports a cache for 7105, so the show takes the loaded popup instead of
        // starting a load.
        withCachedPopup(7105, popup) { fluyt.showMaterialByPopup(7105, Result("cached popup")) }
        assertEquals(1, popup.shown)
        assertEquals("shown", results["cached popup"])

        // each show keeps its config until finish
        assertTrue(fluyt.findMaterialConfigById(7105) != null)
        fluyt.finish(7105)
        assertNull(fluyt.findMaterialConfigById(7105))
    }

    @Test
    fun aCachedIncentiveShownWithoutAClickListenerRecordsItsClicks() {
        awaitToken()
        // An interstitial type that always reports a successful show.
        val impl = object : IncentiveMaterialImpl() {
            override fun show(context: Context) = true
            override fun getMaterialType() = MaterialType.TYPE_CMS_INTERSTITIAL
            override fun destroy() {}
        }
        val real = Fluyt.armadaManager
        // The same swap as withCachedPopup, done inline for an incentive material.
        Fluyt.armadaManager = object : IArmadaManager by real {
            override fun fetchIncentiveMaterial(davinciId: Int) =
                if (davinciId == 7301) IncentiveMaterial(AdSlot(7301), impl, 0L, 0) else real.fetchIncentiveMaterial(davinciId)
        }
        try {
            fluyt.showIncentive(app, 7301)
        } finally {
            Fluyt.armadaManager = real
        }
        // The click fires after the real manager is back, so the log line must come from what the
        // show attached to the material.
        impl.onClick()
        // startsWith with a trailing space matches slot 7301 exactly, not ids such as 73010.
        assertTrue(ShadowLog.getLogsForTag("AutoTrack").any { it.msg.startsWith("ad_click 7301 ") })
    }

    /**
     * An app-owned layout: title and tag are text views under one root, and three image views fill
     * the ad-choice, opt-out and brand-logo slots. Banner, icon, description and CTA are null, so
     * the show must cope with missing optional views.
     */
    private inner class CustomView : ICustomMaterialView {
        val root = FrameLayout(app)
        val title = TextView(app).also { root.addView(it) }
        val tag = TextView(app).also { root.addView(it) }
        val logos = List(3) { ImageView(app).also { root.addView(it) } }
        override fun getRootView(): View = root
        override fun getBannerView(): View? = null
        override fun getIconView(): View? = null
        override fun getTitleView(): View = title
        override fun getDescriptionView(): View? = null
        override fun getCTAView(): View? = null
        override fun getAdChoiceView(): View = logos[0]
        override fun getAdTagView(): View = tag
        override fun getOptOutView(): ImageView = logos[1]
        override fun getFlurryBrandLogo(): ImageView = logos[2]
    }

    /**
     * Collects the text of every TextView in the tree, depth first, so the test can find the
     * material's title wherever the template put it.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun aMaterialShowsInATemplateAndInTheAppsOwnView() {
        // the compat view sizes the material view after its own layout params, as a layout gives them
        val compat = ArmadaViewCompat(app).apply { layoutParams = FrameLayout.LayoutParams(300, 200) }
        fluyt.showEmbeddedUseTemplate(EmbeddedMaterial(AdSlot(7201), FakeNative(), 0L, 0), compat, template)
        // FakeNative's title text ends up somewhere in the inflated template.
        assertTrue(texts(compat).contains("Title"))

        val own = WKBaseMaterialViewCompat(app)
        val view = CustomView()
        fluyt.showEmbeddedUseWKBase(EmbeddedMaterial(AdSlot(7202), FakeNative(), 0L, 0), own, view)
        // The custom view's root becomes the compat view's first child directly, not inside a
        // wrapper.
        assertSame(view.root, own.getChildAt(0))
    }

    @Test
    fun checkCanLoadReasons() {
        awaitToken()
        // With the token stored, the network up and init complete, every check passes.
        assertEquals(CHECK_SHOW_STATUS_SUCCESS, fluyt.checkCanLoadWithReason())
        assertTrue(fluyt.checkCanLoad())

        // A null active network is what the connectivity check reads as no network.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        assertEquals(CHECK_SHOW_STATUS_NETWORK_UNAVAILABLE, fluyt.checkCanLoadWithReason())
        val status = wwkk.Ext.curWKBaseInitStatus
        try {
            // Init status is global state, so it is reset in finally for other tests.
            wwkk.Ext.curWKBaseInitStatus = wwkk.WKBaseInitStatus.NONE
            assertEquals(CHECK_SHOW_STATUS_WKBASE_INITIALIZING, fluyt.checkCanLoadWithReason())
        } finally {
            wwkk.Ext.curWKBaseInitStatus = status
        }
        // without a token the token reason outranks the others
        val token = wwkk.getToken()
        // The network is still unavailable here, yet the token status is the one reported.
        SharePreUtils.getInstance().setStringValue(SettingId.ACTIVATE_TOKEN, "")
        assertEquals(CHECK_SHOW_STATUS_NO_TOKEN, fluyt.checkCanLoadWithReason())
        SharePreUtils.getInstance().setStringValue(SettingId.ACTIVATE_TOKEN, token)
        var answer = ""
        fluyt.checkCanLoad(object : FluytManager.OnCheckCanLoadCallBack {
            override fun OnSuccess() { answer = "success" }
            override fun OnTokenFail() { answer = "token fail" }
            override fun OnError() { answer = "error" }
        })
        // With the token restored but the network still off, the callback form reports the failure
        // through OnTokenFail, not OnError.
        assertEquals("token fail", answer)
    }
}
