package com.gardavio.android.armada.api

interface IArmadaManager {
    fun isPopupShowing(): Boolean
    fun getSwitchConfigVersionTimestamp(): Long
    fun createEmbeddedSource(davinciId: Int, capacity: Int)
    fun createEmbeddedSource(davinciId: Int, capacity: Int, stripSize: StripSize?)
    fun createPopupSource(davinciId: Int)
    fun createPopupSource(davinciId: Int, stripSize: StripSize?)
    fun createStripSource(davinciId: Int)
    fun createIncentiveSource(davinciId: Int)
    fun createNotificationSource(davinciId: Int)
    fun setInternalSpace(davinciId: Int, internal: Boolean)
    fun isInternalSpace(davinciId: Int): Boolean
    fun setChoicePlacement(davinciId: Int, choicePlacement: ChoicePlacement)
    fun requestMaterial(davinciId: Int, callBack: LoadMaterialCallBack?)
    fun requestMaterial(davinciId: Int, callBack: LoadMaterialCallBack?, configVersion: Long, type: MaterialRequestType, bundle: Map<String, Any?>?)
    fun requestMaterial(davinciId: Int, callBack: LoadMaterialCallBack?, type: MaterialRequestType, bundle: Map<String, Any?>?)
    fun requestMaterial(davinciId: Int, callBack: LoadMaterialCallBack?, configVersion: Long)
    fun hasCache(davinciId: Int): Boolean
    fun fetchEmbeddedMaterial(davinciId: Int): List<IEmbeddedMaterial>?
    fun fetchEmbeddedMaterial(davinciId: Int, size: Int): List<IEmbeddedMaterial>?
    fun fetchPopupMaterial(davinciId: Int): IPopupMaterial?
    fun fetchStripMaterial(davinciId: Int): IStripMaterial?
    fun fetchNotificationMaterial(davinciId: Int): INotificationMaterial?
    fun fetchIncentiveMaterial(davinciId: Int): IIncentiveMaterial?
    fun depositMaterial(id: Long, material: IMaterial)
    fun withDrawMaterial(id: Long): IMaterial?
    fun finishRequest(davinciId: Int)
    fun startAutoCache(davinciId: Int)
    fun stopAutoCache(davinciId: Int)
    fun updateFunctionConfig(origin: Int): IFunctionConfig
    fun getCurrentFunctionConfig(origin: Int): IFunctionConfig
    fun setClickableView(davinciId: Int, views: List<MaterialViewElement>, clickable: Boolean)
    fun setClickableView(davinciId: Int, sourceName: String, views: List<MaterialViewElement>, clickable: Boolean)
    fun isFunctionEnabled(origin: Int, defaultValue: Boolean): Boolean
    fun forbidFunctionForMemory(): Boolean
    fun updateSwitches()
    fun forceUpdateSwitches()
    fun registerSwitchListener(davinciId: Int, listener: ISwitchListener)
    fun unregisterSwitchListener(davinciId: Int)
    fun setAppConfigSpaces(priorityIds: MutableList<Int>)
    fun setAppsConfig(config: String)
    fun getAppsConfig(timestamp: Int): String
    fun onSwitchUpdateEvent()
    fun addSwitchReferrerListener(listener: ISwitchReferrerListener)
    fun removeSwitchReferrerListener(listener: ISwitchReferrerListener)
    fun getMaterialErrorCode(davinciId: Int): MaterialErrorCode
    fun getMaterialConfigErrorCode(davinciId: Int): Int
    fun addRequestParam(davinciId: Int, params: MutableMap<String, String>)
    fun getSwitchConfigErrorCode(davinciId: Int): Int
    fun getFunctionConfigVersionTimestamp(origin: Int): Long
    fun getArmadaConfigVersionTimestamp(davinciId: Int): Long
    fun pendStartPopupActivity(davinciId: Int, needPend: Boolean)
    fun needPendStartPopupActivity(davinciId: Int): Boolean
    fun hasBackupMaterialConfig(davinciId: Int): Boolean
    fun setBackupMaterialConfig(davinciId: Int, config: String)
    fun setBackupFunctionConfig(origin: Int, config: String)
    fun setPopUpTemplate(davinciId: Int, template: String)
    fun isShowable(davinciId: Int): Boolean
    fun appendBlockData(blockData: MutableMap<String, Any>)
    fun setLauncherActivity(activityName: String)
    fun setLauncherSessionOrigin(origin: String)
    fun recordShouldShow(davinciId: Int)
    fun getSearchId(davinciId: Int): String
    fun sendSSPRequest(slotId: Int, mediationSlotId: Int, slotType: String, materialId: String?)
    fun sendSSPFill(slotId: Int, mediationSlotId: Int, slotType: String, materialId: String?)
    fun sendSSPEd(slotId: Int, mediationSlotId: Int, slotType: String, materialId: String)
    fun sendSSPClick(slotId: Int, mediationSlotId: Int, slotType: String, materialId: String)
}
