/*
 * Enter-time popup whose bean, unless one is assigned, is read from the account config on every
 * access. A flag is set once onShowMaterial runs, and nothing here resets it.
 */
package com.dorvitec.business.func.material.enter

import com.dorvitec.business.base.AccountConfig
import com.dorvitec.business.func.material.AbstractWKBaseMaterial
import com.dorvitec.business.wwkk
import com.gardavio.android.armada.api.IPopupMaterial

/** The popup material shown when the app is entered; remembers whether one was shown. */
class EnterMaterial internal constructor() : AbstractWKBaseMaterial() {
    private var mShown = false

    override var material: AccountConfig.MaterialBean? = null
        get() = field ?: wwkk.account().getMaterial()?.enter

    fun isShownMaterial(): Boolean = mShown

    override fun onShowMaterial(material: IPopupMaterial) {
        mShown = true
    }
}
