/*
 * Wraps an existing StripMaterial so it can be shown as a popup while reusing the wrapped object's
 * request data and state. The constructor passes the wrapped material's request, implementation,
 * expiry and position to the base class, and the init block copies the remaining request metadata.
 * Most IStripMaterial calls are forwarded unchanged, so refresh state, listeners and shown
 * tracking all live in the wrapped material.
 */
package com.gardavio.android.armada.core

import android.view.ViewGroup
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.OnMaterialClickListener
import com.gardavio.android.armada.api.StripRefreshListener
import com.gardavio.android.armada.sdk.ArmadaManager

internal class PopupStripMaterial(private val stripMaterial: StripMaterial) :
    MaterialBase(stripMaterial.getAdRequest(), stripMaterial.getMaterialImpl(), stripMaterial.getExpireDuration(), stripMaterial.getPosition()), IStripMaterial {

    init {
        setRequestTime(stripMaterial.getRequestTime())
        setRequestKind(stripMaterial.getRequestKind())
        setLoaderType(stripMaterial.getLoaderType())
        setSlotName(stripMaterial.getSlotName())
        setTrackingId(stripMaterial.getTrackingId())
        // Points the implementation's listener back at the wrapped material, so its callbacks
        // update that object rather than this wrapper.
        getMaterialImpl().setMaterialImplListener(stripMaterial)
    }

    fun getStripMaterial(): StripMaterial {
        return stripMaterial
    }

    /**
     * The platform name is read from the wrapped material's placement id, and the setter below
     * writes it back there.
     */
    override fun getPlatformName(): String? {
        return stripMaterial.getPlacementId()
    }

    override fun setPlatformName(placementId: String?) {
        stripMaterial.setPlacementId(placementId)
    }

    override fun isRefreshSuccess(): Boolean {
        return stripMaterial.isRefreshSuccess()
    }

    override fun showAsPopup() {
        showAsPopup(0)
    }

    override fun showAsPopup(gravity: Int) {
        showAsPopup(gravity, 0L)
    }

    override fun showAsPopup(gravity: Int, startDelay: Long) {
        showAsPopup(gravity, startDelay, 0L)
    }

    /**
     * The shorter overloads pass zeros down to this one. The wrapper is shown and the wrapped
     * material is marked shown only when a global popup display is registered; without one the
     * call does nothing.
     */
    override fun showAsPopup(gravity: Int, startDelay: Long, exitDuration: Long) {
        val popupDisplay = ArmadaManager.sPopupDisplay
        if (popupDisplay != null) {
            popupDisplay.showAsPopup(this, null)
            stripMaterial.onShown()
        }
    }

    override fun onShown() {
        stripMaterial.onShown()
    }

    override fun addStrip(viewGroup: ViewGroup) {
        stripMaterial.addStrip(viewGroup)
    }

    override fun resume() {
        stripMaterial.resume()
    }

    override fun pause() {
        stripMaterial.pause()
    }

    override fun setOnMaterialClickListener(listener: OnMaterialClickListener) {
        stripMaterial.setOnMaterialClickListener(listener)
    }

    override fun setRefreshListener(listener: StripRefreshListener) {
        stripMaterial.setRefreshListener(listener)
    }

}
