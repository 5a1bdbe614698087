/*
 * Implements IArmada with no effect, so callers make the same calls whether or not a working
 * armada exists. Init calls, setters and registration do nothing. View factories return null, and
 * the manager is one EmptyArmadaManager held for the object's life.
 */
package com.android.fluyt.sdk

import android.content.Context
import android.view.View
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.ICustomMaterialView
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IMaterialImageView
import com.gardavio.android.armada.api.IMaterialMediaView
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.api.IMaterialView
import com.gardavio.android.armada.api.IMaterialViewStyle
import com.gardavio.android.armada.api.ITestArmadaConfig
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.impl.IFacebookEventLogger
import com.gardavio.android.armada.impl.IPlatform
import com.gardavio.android.armada.impl.IPopupDisplay
import com.gardavio.android.armada.utility.TestArmadaConfig

// Fluyt's armada before one is plugged in: does nothing
class EmptyArmada : IArmada {

    /**
     * Created once per instance, so repeated getArmadaManager calls return the same object.
     */
    private val mManager = EmptyArmadaManager()

    override fun getArmadaManager(): IArmadaManager = mManager

    /**
     * Builds a new TestArmadaConfig on every call, so changes made to one result are not seen by
     * the next caller.
     */
    override fun getTestArmadaConfig(): ITestArmadaConfig = TestArmadaConfig()

    override fun setDebugMode(debugMode: Boolean) {
    }

    /**
     * Both init overloads ignore their contexts, platforms, collector and utility, so nothing
     * passed here reaches a later call.
     */
    override fun initArmadaManager(pluginContext: Context, hostContext: Context, platforms: List<IPlatform>,
                                   collect: IArmadaDataCollector, utility: IUtility) {
    }

    override fun initArmadaManager(pluginContext: Context, hostContext: Context, platforms: List<IPlatform>,
                                   settings: IMaterialSettings, collect: IArmadaDataCollector, utility: IUtility) {
    }

    override fun setPopupDisplay(popupDisplay: IPopupDisplay) {
    }

    override fun setFBEventLogger(logger: IFacebookEventLogger) {
    }

    /**
     * Callers must handle null from all three view factories, because no view is ever created.
     */
    override fun createMaterialMediaView(): IMaterialMediaView? = null

    override fun createMaterialView(style: IMaterialViewStyle?): IMaterialView? = null

    override fun createMaterialImageView(): IMaterialImageView? = null

    /**
     * Both overloads return null, meaning no wrapping view was made; the custom view is not
     * touched.
     */
    override fun registerCustomMaterialView(customMaterialView: ICustomMaterialView, material: IEmbeddedMaterial): View? = null

    override fun registerCustomMaterialView(customMaterialView: ICustomMaterialView, material: IEmbeddedMaterial, ratio: Float): View? = null

    override fun allowPersonalizedMaterial(allowed: Boolean) {
    }

    /**
     * Consent always reads as unknown, and the setter above stores nothing, so a value passed to
     * allowPersonalizedMaterial(Boolean) is never read back.
     */
    override fun allowPersonalizedMaterial(): Int = Fluyt.CONSENT_UNKNOWN
}
