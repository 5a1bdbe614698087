package com.gardavio.android.armada.impl

import android.os.Looper
import com.gardavio.android.armada.api.IMaterialLoaderType
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Records what a platform loader delivers and what its materials report. */
class Recorder : ILoadImplListener, IMaterialImplListener {
    lateinit var impl: LoadImpl
    val materials = ArrayList<MaterialImpl>()
    val events = ArrayList<String>()

    fun request(count: Int = 1) {
        impl.requestMaterial(RuntimeEnvironment.getApplication(), count, false, emptyMap())
        idle()
    }

    override fun onLoadSucceed(materialImpl: MaterialImpl) {
        materials += materialImpl
        materialImpl.setMaterialImplListener(this)
    }

    override fun onLoadSucceed(materials: List<MaterialImpl>) = materials.forEach { onLoadSucceed(it) }
    override fun onLoadFailed(throwable: Throwable) { events += "failed" }
    override fun onLoadFailed(errorCode: Int) { events += "failed" }
    override fun onLoadFailed(errorCode: Int, errorMsg: String?) { events += "failed" }
    override fun onLoadFailed(msg: String?) { events += "failed" }
    override fun recordErrorCode(tag: String, errorCode: Int) {}
    override fun onEcpmUpdated(ecpm: Double) {}
    override fun onEcpmUpdateFailed() {}
    override fun onShown() { events += "shown" }
    override fun onSSPShown() { events += "shown" }
    override fun onClick() { events += "click" }
    override fun onClose() { events += "close" }
    override fun onRewarded(amount: Float, currency: String) { events += "reward" }
    override fun onDismiss() { events += "dismiss" }
}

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
