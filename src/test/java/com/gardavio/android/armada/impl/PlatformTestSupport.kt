/*
 * Shared helpers for the platform tests. `load` initializes a loader type's platform, builds its
 * `LoadImpl`, wires a `Recorder` as the load listener and requests materials. It then drains the
 * main looper so callbacks posted there arrive before the test checks anything. `Recorder`
 * collects each delivered material and becomes that material's listener, turning show, click,
 * close, reward, dismiss and failure callbacks into strings in `events`, so a test compares one
 * ordered list. `fake` builds interface proxies, and `FakeNative` and `FakeStrip` are fixed
 * materials that keep what they were bound to.
 */
package com.gardavio.android.armada.impl

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MaterialType
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Method
import java.lang.reflect.Proxy

/** Records what a platform loader delivers and what its materials report. */
class Recorder : ILoadImplListener, IMaterialImplListener {
    /**
     * Must be assigned before `request` runs; `lateinit` throws on access otherwise.
     */
    lateinit var impl: LoadImpl
    val materials = ArrayList<MaterialImpl>()
    val events = ArrayList<String>()

    /**
     * Requests with the application context and an empty parameter map, then idles the main looper
     * so deliveries posted there have landed before it returns.
     */
    fun request(count: Int = 1) {
        impl.requestMaterial(RuntimeEnvironment.getApplication(), count, false, emptyMap())
        idle()
    }

    override fun onLoadSucceed(materialImpl: MaterialImpl) {
        materials += materialImpl
        // Listening on each material is what routes its show, click and close callbacks into
        // `events`.
        materialImpl.setMaterialImplListener(this)
    }

    override fun onLoadSucceed(materials: List<MaterialImpl>) = materials.forEach { onLoadSucceed(it) }
    /**
     * Every failure overload records the same string, so tests cannot tell which one fired.
     */
    override fun onLoadFailed(throwable: Throwable) { events += "failed" }
    override fun onLoadFailed(errorCode: Int) { events += "failed" }
    override fun onLoadFailed(errorCode: Int, errorMsg: String?) { events += "failed" }
    override fun onLoadFailed(msg: String?) { events += "failed" }
    /**
     * Error-code and ecpm reports are ignored and leave `events` unchanged.
     */
    override fun recordErrorCode(tag: String, errorCode: Int) {}
    override fun onEcpmUpdated(ecpm: Double) {}
    override fun onEcpmUpdateFailed() {}
    override fun onShown() { events += "shown" }
    /**
     * `onSSPShown` counts as a show too, so a material reporting both would add two `"shown"`
     * entries.
     */
    override fun onSSPShown() { events += "shown" }
    override fun onClick() { events += "click" }
    override fun onClose() { events += "close" }
    override fun onRewarded(amount: Float, currency: String) { events += "reward" }
    override fun onDismiss() { events += "dismiss" }
}

/**
 * Runs every task queued on Robolectric's paused main looper.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Creates the loader the way AdSourceBase does (platform init, then the type's LoadImpl) and requests [count] materials. */
fun load(type: IMaterialLoaderType, count: Int = 1, placement: String = "p1"): Recorder {
    val context = RuntimeEnvironment.getApplication()
    ArmadaInitializer.hostContext = context
    type.getPlatform().initialize(context)
    return Recorder().apply {
        impl = type.createLoadImpl(7, placement, null)
        impl.setLoadImplListener(this)
        request(count)
    }
}

/** An implementation of [T] that hands every call to [answer]. */
inline fun <reified T> fake(crossinline answer: (Method, Array<Any?>?) -> Any? = { _, _ -> null }): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, a -> answer(m, a) } as T

/** An ad network's native ad with fixed texts; keeps the views it is bound to. */
class FakeNative(private val icon: String? = null) : EmbeddedMaterialImpl() {
    val registered = ArrayList<View>()
    override fun getIconUrl() = icon
    override fun getBannerUrl(): String? = null
    override fun getActionTitle() = "Install"
    override fun getTitle() = "Title"
    override fun getDescription() = "Desc"
    /**
     * Returns the result of `ArrayList.add`, which is `true`, so callers see the binding succeed.
     */
    override fun registerView(context: Context, view: View) = registered.add(view)
    override fun unRegisterView() {}
    override fun getMaterialType() = MaterialType.TYPE_CMS_NATIVE
    override fun destroy() {}
}

/** An ad network's strip ad: its [view] goes into the container. */
class FakeStrip(val view: View) : StripMaterialImpl() {
    var destroyed = false
    override fun getAdView() = view
    /**
     * Always reports success after adding `view` directly to the given group.
     */
    override fun addStrip(viewGroup: ViewGroup) = true.also { viewGroup.addView(view) }
    override fun pause() {}
    override fun resume() {}
    override fun getMaterialType() = MaterialType.TYPE_CMS_BANNER
    override fun destroy() { destroyed = true }
}
