/*
 * Implements the whole IArmadaManager contract as no-ops. Every setter, request and listener call
 * is dropped. Every query answers with false, zero, null, an empty string or a new default
 * FunctionConfig, and isFunctionEnabled returns its default. Because nothing is stored, a value
 * set through one method never shows up in a later read, and no callback or listener is ever
 * invoked.
 */
package com.android.fluyt.sdk

import com.gardavio.android.armada.api.ChoicePlacement
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IFunctionConfig
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.INotificationMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.api.ISwitchReferrerListener
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.StripSize
import com.gardavio.android.armada.sdk.config.FunctionConfig

// the armada manager before an armada is plugged in: no sources, no materials, no configs
class EmptyArmadaManager : IArmadaManager {
    /**
     * No popup is ever shown, so a caller waiting for one to close goes on at once.
     */
    override fun isPopupShowing(): Boolean = false
    /**
     * Zero here and in the other timestamp getters below, since no config version is ever loaded.
     */
    override fun getSwitchConfigVersionTimestamp(): Long = 0
    /**
     * Source creation stores nothing, so later requests and fetches for the same davinciId still
     * find no source.
     */
    override fun createEmbeddedSource(davinciId: Int, capacity: Int) {}
    override fun createEmbeddedSource(davinciId: Int, capacity: Int, stripSize: StripSize?) {}
    override fun createPopupSource(davinciId: Int) {}
    override fun createPopupSource(davinciId: Int, stripSize: StripSize?) {}
    override fun createStripSource(davinciId: Int) {}
    override fun createIncentiveSource(davinciId: Int) {}
    override fun createNotificationSource(davinciId: Int) {}
    /**
     * The internal flag is dropped, so isInternalSpace answers false even right after
     * setInternalSpace(id, true).
     */
    override fun setInternalSpace(davinciId: Int, internal: Boolean) {}
    override fun isInternalSpace(davinciId: Int): Boolean = false
    override fun setChoicePlacement(davinciId: Int, choicePlacement: ChoicePlacement) {}
    /**
     * None of the four requestMaterial overloads calls the callback, so a caller that waits only
     * on LoadMaterialCallBack never hears back.
     */
    override fun requestMaterial(davinciId: Int, callBack: LoadMaterialCallBack?) {}
    override fun requestMaterial(davinciId: Int, callBack: LoadMaterialCallBack?, configVersion: Long, type: MaterialRequestType, bundle: Map<String, Any?>?) {}
    override fun requestMaterial(davinciId: Int, callBack: LoadMaterialCallBack?, type: MaterialRequestType, bundle: Map<String, Any?>?) {}
    override fun requestMaterial(davinciId: Int, callBack: LoadMaterialCallBack?, configVersion: Long) {}
    /**
     * With no cache, every fetch below returns null, including the embedded fetch with a size.
     */
    override fun hasCache(davinciId: Int): Boolean = false
    override fun fetchEmbeddedMaterial(davinciId: Int): List<IEmbeddedMaterial>? = null
    override fun fetchEmbeddedMaterial(davinciId: Int, size: Int): List<IEmbeddedMaterial>? = null
    override fun fetchPopupMaterial(davinciId: Int): IPopupMaterial? = null
    override fun fetchStripMaterial(davinciId: Int): IStripMaterial? = null
    override fun fetchNotificationMaterial(davinciId: Int): INotificationMaterial? = null
    override fun fetchIncentiveMaterial(davinciId: Int): IIncentiveMaterial? = null
    /**
     * Deposited materials are not kept, so withDrawMaterial returns null for any id, even one just
     * deposited.
     */
    override fun depositMaterial(id: Long, material: IMaterial) {}
    override fun withDrawMaterial(id: Long): IMaterial? = null
    override fun finishRequest(davinciId: Int) {}
    /**
     * Auto-caching neither starts nor stops, and no background work is scheduled.
     */
    override fun startAutoCache(davinciId: Int) {}
    override fun stopAutoCache(davinciId: Int) {}
    /**
     * Both config getters build a new FunctionConfig on each call, so callers always get a
     * non-null config, but changes to it are not shared.
     */
    override fun updateFunctionConfig(origin: Int): IFunctionConfig = FunctionConfig()
    override fun getCurrentFunctionConfig(origin: Int): IFunctionConfig = FunctionConfig()
    /**
     * Clickable-view settings are dropped for both overloads.
     */
    override fun setClickableView(davinciId: Int, views: List<MaterialViewElement>, clickable: Boolean) {}
    override fun setClickableView(davinciId: Int, sourceName: String, views: List<MaterialViewElement>, clickable: Boolean) {}
    /**
     * Returns the caller's default unchanged, so a function's on or off state comes entirely from
     * that default.
     */
    override fun isFunctionEnabled(origin: Int, defaultValue: Boolean): Boolean = defaultValue
    /**
     * Functions are never blocked for memory.
     */
    override fun forbidFunctionForMemory(): Boolean = false
    /**
     * Switch updates and both kinds of listener are neither kept nor called, so ISwitchListener
     * and ISwitchReferrerListener callbacks never fire.
     */
    override fun updateSwitches() {}
    override fun forceUpdateSwitches() {}
    override fun registerSwitchListener(davinciId: Int, listener: ISwitchListener) {}
    override fun unregisterSwitchListener(davinciId: Int) {}
    /**
     * Config spaces and the apps config are not kept; getAppsConfig answers with an empty string
     * for any timestamp.
     */
    override fun setAppConfigSpaces(priorityIds: MutableList<Int>) {}
    override fun setAppsConfig(config: String) {}
    override fun getAppsConfig(timestamp: Int): String = ""
    override fun onSwitchUpdateEvent() {}
    override fun addSwitchReferrerListener(listener: ISwitchReferrerListener) {}
    override fun removeSwitchReferrerListener(listener: ISwitchReferrerListener) {}
    /**
     * Always MaterialErrorCode.N; the material-config and switch-config error codes below are
     * always 0.
     */
    override fun getMaterialErrorCode(davinciId: Int): MaterialErrorCode = MaterialErrorCode.N
    override fun getMaterialConfigErrorCode(davinciId: Int): Int = 0
    /**
     * Extra request params are dropped, because no request is ever sent.
     */
    override fun addRequestParam(davinciId: Int, params: MutableMap<String, String>) {}
    override fun getSwitchConfigErrorCode(davinciId: Int): Int = 0
    override fun getFunctionConfigVersionTimestamp(origin: Int): Long = 0
    override fun getArmadaConfigVersionTimestamp(davinciId: Int): Long = 0
    /**
     * Pend flags are not kept, so needPendStartPopupActivity is false even after
     * pendStartPopupActivity(id, true).
     */
    override fun pendStartPopupActivity(davinciId: Int, needPend: Boolean) {}
    override fun needPendStartPopupActivity(davinciId: Int): Boolean = false
    /**
     * Backup material and function configs and popup templates are dropped, so
     * hasBackupMaterialConfig stays false after setBackupMaterialConfig.
     */
    override fun hasBackupMaterialConfig(davinciId: Int): Boolean = false
    override fun setBackupMaterialConfig(davinciId: Int, config: String) {}
    override fun setBackupFunctionConfig(origin: Int, config: String) {}
    override fun setPopUpTemplate(davinciId: Int, template: String) {}
    /**
     * No ad space is ever showable.
     */
    override fun isShowable(davinciId: Int): Boolean = false
    /**
     * Block data, the launcher activity, the launcher session origin and should-show records are
     * all ignored.
     */
    override fun appendBlockData(blockData: MutableMap<String, Any>) {}
    override fun setLauncherActivity(activityName: String) {}
    override fun setLauncherSessionOrigin(origin: String) {}
    override fun recordShouldShow(davinciId: Int) {}
    /**
     * The search id is an empty string for every ad space.
     */
    override fun getSearchId(davinciId: Int): String = ""
    /**
     * sendSSPRequest, sendSSPFill, sendSSPEd and sendSSPClick send nothing.
     */
    override fun sendSSPRequest(slotId: Int, mediationSlotId: Int, slotType: String, materialId: String?) {}
    override fun sendSSPFill(slotId: Int, mediationSlotId: Int, slotType: String, materialId: String?) {}
    override fun sendSSPEd(slotId: Int, mediationSlotId: Int, slotType: String, materialId: String) {}
    override fun sendSSPClick(slotId: Int, mediationSlotId: Int, slotType: String, materialId: String) {}
}
