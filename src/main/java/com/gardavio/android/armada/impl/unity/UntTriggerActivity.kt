/*
 * Empty Activity that calls UnityAds.show for the placement passed in its intent extra and
 * finishes itself once resumed.
 */
package com.gardavio.android.armada.impl.unity

import android.app.Activity
import android.os.Bundle
import android.text.TextUtils
import com.beauty.shooting.girl.StringFog
import com.unity3d.ads.UnityAds

/**
 * 空的 Activity 作为 Unity Ad SDK 广告的 Activity Context
 */
class UntTriggerActivity : Activity() {

    companion object {
        val extraKey: String = StringFog.decrypt("")

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val placementId = intent.getStringExtra(extraKey)
        // A missing or empty extra shows nothing, and the activity still finishes in onResume.
        if (!TextUtils.isEmpty(placementId)) {
            UnityAds.show(this, placementId)
        }
    }

    override fun onResume() {
        super.onResume()
        finish()
    }
}
