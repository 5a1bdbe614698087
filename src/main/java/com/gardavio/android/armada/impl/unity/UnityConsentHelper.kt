/*
 * Passes the host's personalization choice to the Unity SDK as committed metadata and records it
 * in PersonalizationSetting under Platform.unt.
 */
package com.gardavio.android.armada.impl.unity

import android.content.Context
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.Platform
import com.gardavio.android.armada.impl.PersonalizationSetting
import com.unity3d.ads.metadata.MetaData

object UnityConsentHelper {
    fun applyConsent(context: Context) {
        try {
            val armada = ArmadaInitializer.sArmada
            // Only the values 0 (false) and 1 (true) change anything; any other value, or a
            // missing sArmada, leaves both metadata and setting untouched. Any exception is
            // swallowed, so consent handling never stops initialization.
            if (armada != null && armada.allowPersonalizedMaterial() == 0) {
                val metaData = MetaData(context)
                metaData[StringFog.decrypt("")] = false
                metaData.commit()
                PersonalizationSetting[Platform.unt] = false
            } else if (armada != null && armada.allowPersonalizedMaterial() == 1) {
                val metaData = MetaData(context)
                metaData[StringFog.decrypt("")] = true
                metaData.commit()
                PersonalizationSetting[Platform.unt] = true
            }
        } catch (ignore: Exception) {
        }
    }
}
