/*
 * Implements the IArmada entry point as a thin layer over the ArmadaManager singleton and its
 * static fields. The setup calls (debug mode, the two initializers, popup display and event
 * logger) write into ArmadaManager. The view factories return null whenever
 * ArmadaManager.sPluginContext is null. registerCustomMaterialView wires a caller-supplied view to
 * a material. It does this either by adding a strip straight to the root, or by binding through
 * CustomMaterialViewBinder and wrapping the root. The two allowPersonalizedMaterial overloads
 * record and read the personalization choice through the stored utility, settings and collector.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.beauty.shooting.girl.StringFog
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
import com.gardavio.android.armada.core.ArmadaMdView
import com.gardavio.android.armada.core.ArmadaView
import com.gardavio.android.armada.core.EmbeddedMaterial
import com.gardavio.android.armada.core.MaterialWrapper
import com.gardavio.android.armada.core.StripMaterialWrapper
import com.gardavio.android.armada.core.WhiteMaterialViewStyle
import com.gardavio.android.armada.impl.IFacebookEventLogger
import com.gardavio.android.armada.impl.IPlatform
import com.gardavio.android.armada.impl.IPopupDisplay
import com.gardavio.android.armada.utility.TestArmadaConfig

/**
 * 具体的操作实现类
 */
class Armada : IArmada {

    //获取管理类
    override fun getArmadaManager(): IArmadaManager = ArmadaManager.getInstance()

    //获取测试配置
    override fun getTestArmadaConfig(): ITestArmadaConfig = TestArmadaConfig()

    //设置sdk是否为debug模式
    override fun setDebugMode(sDebugMode: Boolean) {
        // The flag goes into a static on ArmadaManager, so it applies to the whole process and not
        // to this instance.
        ArmadaManager.sDebugMode = sDebugMode
    }

    //统一初始化管理
    override fun initArmadaManager(pluginContext: Context, hostContext: Context,
                                   platformList: List<IPlatform>, collect: IArmadaDataCollector,
                                   utility: IUtility) {

        // The host context is passed first here, the reverse of this method's own parameter order,
        // so keep that mapping if either signature changes.
        ArmadaManager.getInstance().initialize(hostContext, pluginContext, platformList,
                collect, utility)
    }

    /**
     * This does the same as the overload above, but also hands an IMaterialSettings to the
     * manager.
     */
    override fun initArmadaManager(pluginContext: Context, hostContext: Context,
                                   platformList: List<IPlatform>, sSettings: IMaterialSettings,
                                   collect: IArmadaDataCollector, utility: IUtility) {

        ArmadaManager.getInstance().initialize(hostContext, pluginContext, platformList,
                sSettings, collect, utility)
    }

    override fun setPopupDisplay(sPopupDisplay: IPopupDisplay) {
        // Stored statically on ArmadaManager, so a later call replaces the earlier display.
        ArmadaManager.sPopupDisplay = sPopupDisplay
    }

    override fun setFBEventLogger(sfbEventLogger: IFacebookEventLogger) {
        ArmadaManager.sFBEventLogger = sfbEventLogger
    }

    //创建物料媒体视图
    override fun createMaterialMediaView(): IMaterialMediaView? {
        // The static is read once into a local, so the null check and the constructor see the same
        // value.
        val pluginContext = ArmadaManager.sPluginContext
        return if (pluginContext != null) {
            ArmadaMdView(pluginContext)
        } else {
            null
        }
    }

    /**
     * Builds an ArmadaView on the plugin context, or returns null when none is set. A null style
     * falls back to WhiteMaterialViewStyle.
     */
    override fun createMaterialView(style: IMaterialViewStyle?): IMaterialView? {
        val pluginContext = ArmadaManager.sPluginContext
        if (pluginContext != null) {
            val armadaView = ArmadaView(pluginContext)
            if (style == null) {
                armadaView.setMaterialViewStyle(WhiteMaterialViewStyle(pluginContext))
            } else {
                armadaView.setMaterialViewStyle(style)
            }

            return armadaView
        }
        return null
    }

    //创建图片视图
    override fun createMaterialImageView(): IMaterialImageView? {
        val pluginContext = ArmadaManager.sPluginContext
        return if (pluginContext != null) {
            ArmadaImgView(pluginContext)
        } else {
            null
        }
    }

    //渲染自定义物料
    override fun registerCustomMaterialView(customMaterialView: ICustomMaterialView,
                                            material: IEmbeddedMaterial): View? {

        // Delegates with a fixed scaleRation of 1.91f, which ends up in the BannerLayoutListener
        // on the banner view.
        return registerCustomMaterialView(customMaterialView, material, 1.91f)
    }

    override fun registerCustomMaterialView(customMaterialView: ICustomMaterialView,
                                            material: IEmbeddedMaterial, scaleRation: Float): View? {
        // The custom view's root is what gets bound, wrapped, or (for strips) returned.
        val cloaked = customMaterialView.getRootView()
        // A strip material adds its strip to the root view directly
        if (material is StripMaterialWrapper) {
            // A strip needs a ViewGroup root, and the root's existing children are removed before
            // the strip is added. A root that is not a ViewGroup yields null and is left
            // untouched.
            return if (cloaked is ViewGroup) {
                cloaked.removeAllViews()
                material.addStrip(cloaked)
                cloaked
            } else {
                null
            }
        }

        // Resolves the underlying EmbeddedMaterial, either the material itself or the one held by
        // a MaterialWrapper. Any other kind leaves this null, so the method returns null, though
        // the banner listener and the ad tag check below still run.
        var embeddedMaterial: EmbeddedMaterial? = null
        if (material is EmbeddedMaterial) {
            embeddedMaterial = material
        } else if (material is MaterialWrapper) {
            embeddedMaterial = material.getEmbeddedMaterial()
        }

        val bannerCoverView = customMaterialView.getBannerView()
        if (bannerCoverView != null) {
            // The listener gets the banner view, the ratio and the root, so it reacts to the
            // banner's own layout changes.
            val bannerListener = BannerLayoutListener(bannerCoverView, scaleRation, cloaked)
            bannerCoverView.addOnLayoutChangeListener(bannerListener)
        }

        val binding = CustomMaterialViewBinder(customMaterialView)

        // An ad tag view is mandatory: without one the method throws IllegalStateException before
        // any binding happens.
        if (binding.getAdTagView(cloaked) == null) {
            throw IllegalStateException(StringFog.decrypt(""))
        }

        if (embeddedMaterial != null) {
            val context = cloaked.context
            // Binding comes first and wrapping second; wrapAdView receives the same root and
            // binder that were just bound.
            embeddedMaterial.bindView(context, cloaked, binding)

            val adViewWrapper = embeddedMaterial.wrapAdView(cloaked, binding)
            // A wrapper is re-marked for layout before onAdViewWrapped runs. A null wrapper is
            // simply returned as null.
            if (adViewWrapper != null) {
                adViewWrapper.forceLayout()
                embeddedMaterial.onAdViewWrapped(adViewWrapper)
            }
            return adViewWrapper
        }

        return null
    }

    //是否允许个性化物料
    override fun allowPersonalizedMaterial(allowed: Boolean) {
        // When any of these three statics is null the call does nothing: nothing is recorded and
        // no setting changes.
        val utility = ArmadaManager.sUtility
        val settings = ArmadaManager.sSettings
        val collect = ArmadaManager.sDataCollect

        if (utility != null && settings != null && collect != null) {
            val region = utility.getServerRegion()

            // The choice and the server region from the utility are recorded through the collector
            // before the setting is stored.
            val map = HashMap<String, Any>()
            map[StringFog.decrypt("")] = allowed
            map[StringFog.decrypt("")] = region

            collect.recordGdprData(StringFog.decrypt(""), map)

            // The setting is stored as 1 for allowed and 0 for not allowed.
            settings.setAllowPersonalizedMaterial(if (allowed)
                1
            else
                0)
        }

    }

    /**
     * Returns 1 when the utility forces personalization for the host context, otherwise the stored
     * setting, or -1 without settings. For example, with no host context and settings holding 0,
     * the result is 0.
     */
    override fun allowPersonalizedMaterial(): Int {
        val context = ArmadaManager.sHostContext
        val utility = ArmadaManager.sUtility
        val settings = ArmadaManager.sSettings

        return if (context != null && utility != null && utility.forcePersonalizedMaterial(context)) {
            1
        } else {
            if (settings != null) {
                settings.getAllowPersonalizedMaterial()
            } else {
                -1
            }
        }
    }

}
