/*
 * App-wide create, init and destroy, plus a mutable exit popup material that is shown from its
 * account-config bean.
 */
package com.dorvitec.business.func.global

import com.gardavio.android.armada.api.IPopupMaterial
import com.dorvitec.business.base.AccountConfig

interface GlobalManager {
    var exitMaterial: IPopupMaterial?
    fun create()
    fun init()
    fun destroy()
    fun exitMaterialShow(exitMaterialBean: AccountConfig.MaterialBean)
}
