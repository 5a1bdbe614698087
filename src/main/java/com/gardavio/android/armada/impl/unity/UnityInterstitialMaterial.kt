/*
 * Shows a Unity interstitial by launching UntTriggerActivity with the placement in an extra. The
 * router reports the end of the ad through onAdFinished, which passes a close to the listener.
 */
package com.gardavio.android.armada.impl.unity

import android.content.Intent
import com.gardavio.android.armada.api.MaterialType
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.impl.PopupMaterialImpl
import com.unity3d.ads.UnityAds

/** The Unity popup: shown through UntTriggerActivity; the router reports its start and finish here. */
internal class UnityInterstitialMaterial(val placement: String?) : PopupMaterialImpl() {

    override fun getMaterialType(): Int = MaterialType.TYPE_UNITY_POPUP

    override fun showAsPopup(): Boolean {
        // Without a host context nothing can be launched, so false is returned before the callback
        // is registered with the router.
        val context = ArmadaInitializer.hostContext ?: return false
        UnityAdsRouter.instance.registerInterstitialCallback(this)
        val intent = Intent(context, UntTriggerActivity::class.java)
        intent.putExtra(UntTriggerActivity.extraKey, placement)
        // The host context need not be an Activity, and starting an activity from a non-Activity
        // context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }

    /**
     * Every finish state is reported the same way, as a close.
     */
    fun onAdFinished(state: UnityAds.FinishState) {
        onClose()
    }

    override fun destroy() {
    }
}
