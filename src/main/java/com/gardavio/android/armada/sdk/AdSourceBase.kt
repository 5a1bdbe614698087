package com.gardavio.android.armada.sdk

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.TestAutoCacheConfig
import com.gardavio.android.armada.core.BaseMaterial
import com.gardavio.android.armada.core.ElementBinder
import com.gardavio.android.armada.http.AdSpaceConfig
import com.gardavio.android.armada.impl.LoadImpl
import com.gardavio.android.armada.loader.AdLoader
import com.gardavio.android.armada.loader.EmbeddedMaterialLoader
import com.gardavio.android.armada.loader.PopupMaterialLoader
import com.gardavio.android.armada.loader.StripMaterialLoader
import com.gardavio.android.armada.loader.IncentiveMaterialLoader
import com.gardavio.android.armada.loader.NotificationMaterialLoader
import com.gardavio.android.armada.utility.Clock
import com.gardavio.android.armada.utility.DeviceInfoUtils
import com.gardavio.android.armada.utility.SSPInfo
import com.gardavio.android.armada.utility.cache.CacheGroupConfig
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.resource.ui.core.CoreHelper
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

abstract class AdSourceBase protected constructor(var slot: AdSlot) {

    var configVersion = 0

    private var joinEnabled = false

    private var loaderTypes: Set<IMaterialLoaderType>? = null

    private var session: MaterialLoadSession? = null

    private var configPending = false

    private var loadRequested = false

    private var paused = false

    private var sspId: String? = null

    private var requestStartTime: Long = 0L

    var loaders = CopyOnWriteArrayList<AdLoader>()

    private var groups = ArrayList<AdLoadGroup>()

    private val pendingGroups = ArrayList<AdLoadGroup>()

    val elementBinder = ElementBinder()

    var dispatcher = RecentMaterialFilter(slot.adn)

    fun loaderTypesJson(): JSONArray {
        val array = JSONArray()
        val types = loaderTypes
        if (types != null) {
            for (type in types) {
                array.put(type.getTypeName())
            }
        }
        return array
    }

    fun maxResponseTime(): Long {
        var max = 0L
        for (loader in loaders) {
            val latency = loader.maxLatency
            if (latency > max) {
                max = latency
            }
        }
        return max
    }

    fun getCountGroupItems(): Int {
        var count = 0
        for (loader in loaders) {
            if (loader is StripMaterialLoader) {
                count += loader.availableCount
            }
        }
        return count
    }

    fun getMinPositiveTimeout(): Long {
        var min = Long.MAX_VALUE
        for (loader in loaders) {
            if (loader is StripMaterialLoader) {
                val time = loader.maxRequestTime
                if (time > 0L && time < min) {
                    min = time
                }
            }
        }
        return min
    }

    fun joinNames(): String? {
        if (!joinEnabled) return null
        val names = ArrayList<String>()
        for (group in groups) {
            val code = group.buildCacheKey()
            if (!TextUtils.isEmpty(code)) {
                names.add(code!!)
            }
        }
        var joinResult = ""
        for (i in 0 until names.size) {
            joinResult += names[i]
            if (i < names.size - 1) {
                joinResult += separator
            }
        }
        return joinResult
    }

    fun applyLoaderTypes(types: Set<IMaterialLoaderType>) {
        val context = ArmadaManager.sHostContext
        if (loaderTypes == null && context != null) {
            loaderTypes = types
            handler.post { MaterialLoaderInitializer.initializeMaterialLoaders(context, this, types) }
            if (session?.isLoading == true) {
                scheduleDisplay(context)
            }
            configPending = false
        }
    }

    fun setLoaderTypes(types: Set<IMaterialLoaderType>) {
        loaderTypes = types
    }

    private fun needsReloadPrivate(): Boolean {
        val version = manager.versionOf(slot.slotId)
        return configPending || version > 0 && version != configVersion
    }

    fun createManager(): MaterialManager {
        return MaterialManager(this, ArmadaManager.sFunctionConfigUpdater)
    }

    // Work is serialized on a dedicated background thread.
    private val handler: Handler by lazy {
        val thread = HandlerThread(StringFog.decrypt(""))
        thread.start()
        Handler(thread.looper)
    }

    val manager: MaterialManager by lazy { createManager() }

    fun applyConfigAndShow(config: String) {
        handler.post {
            saveConfig(config)
            if (hasSessionActive() && needsReloadPrivate()) {
                reloadConfig()
                val sHostContext = ArmadaManager.sHostContext
                if (!configPending && sHostContext != null) {
                    showFirstGroup(sHostContext)
                }
                else {
                    ErrorCodeStore.setRetryCount(slot.slotId, 8001)
                    session?.notifyFailed(false)
                    val materialTracker =
                        MaterialTracker.getMaterialTracker(slot.slotId)
                    if (materialTracker != null) {
                        materialTracker.setErrorTime(System.currentTimeMillis())
                        materialTracker.setErrorReason(StringFog.decrypt(""))
                        val sUtility = ArmadaManager.sUtility
                        if (sUtility != null && sUtility.optionalUsageEnabled()) {
                            val sDataCollect = ArmadaManager.sDataCollect
                            if (sDataCollect != null) {
                                sDataCollect.recordData(
                                    materialTracker.getDataPath(),
                                    materialTracker.toDataMap()
                                )
                            }
                        }

                    }
                }

            }
            loadRequested = false
        }
    }

    fun retryDisplay() {
        handler.post {
            if (hasSessionActive() && needsReloadPrivate()) {
                reloadConfig()
                val sHostContext = ArmadaManager.sHostContext
                if (!configPending && sHostContext != null) {
                    showFirstGroup(sHostContext)
                }
                else {
                    ErrorCodeStore.setRetryCount(slot.slotId, 8001)
                    session?.notifyFailed(false)
                    val materialTracker =
                        MaterialTracker.getMaterialTracker(slot.slotId)
                    if (materialTracker != null) {
                        materialTracker.setErrorTime(System.currentTimeMillis())
                        materialTracker.setErrorReason(StringFog.decrypt(""))
                        val sUtility = ArmadaManager.sUtility
                        if (sUtility != null && sUtility.optionalUsageEnabled()) {
                            val sDataCollect = ArmadaManager.sDataCollect
                            if (sDataCollect != null) {
                                sDataCollect.recordData(
                                    materialTracker.getDataPath(),
                                    materialTracker.toDataMap()
                                )
                            }
                        }

                    }
                }

            }
            loadRequested = false
        }
    }

    fun reportError(errorCode: Int) {
        handler.post {
            if (ArmadaManager.sDebugMode) {
                AppLog.info(
                    slot,
                    StringFog.decrypt(""))
            }
            if (hasSessionActive() && needsReloadPrivate()) {
                ErrorCodeStore.setRetryCount(slot.slotId, errorCode)
                session?.notifyFailed(false)
                val materialTracker =
                    MaterialTracker.getMaterialTracker(slot.slotId)
                if (materialTracker != null) {
                    materialTracker.setErrorTime(System.currentTimeMillis())
                    materialTracker.setErrorReason(StringFog.decrypt(""))
                    val sUtility = ArmadaManager.sUtility
                    if (sUtility != null && sUtility.optionalUsageEnabled()) {
                        val sDataCollect = ArmadaManager.sDataCollect
                        if (sDataCollect != null) {
                            sDataCollect.recordData(
                                materialTracker.getDataPath(),
                                materialTracker.toDataMap()
                            )
                        }
                    }
                }
            }
            loadRequested = false
        }
    }

    fun findOrCreateLoader(
        typeName: String,
        placementId: String?,
        index: Int,
        tag: String?
    ): AdLoader? {
        for (loader in loaders) {
            if (loader.matchesLoader(typeName, placementId)) {
                loader.updateIndex(index)
                loader.tag = tag
                return loader
            }
        }
        val types = loaderTypes
        if (types != null) {
            val sHostContext = ArmadaManager.sHostContext
            if (sHostContext != null) {
                for (type in types) {
                    if (type.getTypeName() == typeName && type.canWork()
                        && (!type.needPlacement() || !TextUtils.isEmpty(placementId))
                    ) {
                        MaterialLoaderInitializer.initializeLoader(sHostContext, type)
                        val impl = type.createLoadImpl(slot.slotId, placementId ?: "", slot.extraInfo)
                        val loader: AdLoader? = createLoader(type.getSourceType(), slot, impl, placementId, index)
                        if (loader != null) {
                            loader.tag = tag
                        }
                        return loader
                    }
                }
            }
        }
        return null
    }

    fun createLoader(
        sourceType: Int,
        adSlot: AdSlot,
        impl: LoadImpl,
        placementId: String?,
        index: Int
    ): AdLoader? {
        return when (sourceType) {
            1 -> EmbeddedMaterialLoader(adSlot, impl, placementId, index)
            2 -> PopupMaterialLoader(adSlot, impl, placementId, index)
            3 -> StripMaterialLoader(adSlot, impl, placementId, index)
            4 -> IncentiveMaterialLoader(adSlot, impl, placementId, index)
            5 -> NotificationMaterialLoader(adSlot, impl, placementId, index)
            else -> null
        }
    }

    // Fails the session if it is still loading once a group's timeout has elapsed.
    private val timeoutRunnable = Runnable {
        val current = session
        if (current != null && current.isLoading) {
            if (ArmadaManager.sDebugMode) {
                AppLog.warn(slot, StringFog.decrypt(""))
            }
            reportState(false)
            val latest = session
            if (latest != null && latest.isLoading) {
                ErrorCodeStore.setErrorCode(
                    slot.slotId,
                    MaterialErrorCode.NF
                )
                session?.notifyFailed(false)
                val materialTracker =
                    MaterialTracker.getMaterialTracker(slot.slotId)
                if (materialTracker != null) {
                    materialTracker.setErrorTime(System.currentTimeMillis())
                    materialTracker.setErrorReason(StringFog.decrypt(""))
                    val sUtility = ArmadaManager.sUtility
                    if (sUtility != null && sUtility.optionalUsageEnabled()) {
                        val sDataCollect = ArmadaManager.sDataCollect
                        if (sDataCollect != null) {
                            sDataCollect.recordData(
                                materialTracker.getDataPath(),
                                materialTracker.toDataMap()
                            )
                        }
                    }
                }
            }
        }
    }

    private fun reloadConfig() {
        if (manager.isRemoteEnabled()) {
            val list = CacheGroupConfig.forSlot(slot.slotId) ?: return
            val t1List = ArrayList<AdLoadGroup>()
            val t2List = ArrayList<AdLoadGroup>()
            val list2 = ArrayList<AdLoader>()
            for (a1 in list) {
                val list3 = ArrayList<AdLoader>()
                val ss = a1.names
                if (ss != null) {
                    for (i1 in ss.indices) {
                        val name = ss[i1]
                        val key = CacheGroupConfig.keyOf(name)
                        val d1 = findOrCreateLoader(name, key, 0, null)
                        if (d1 != null) {
                            d1.setNotified(CacheGroupConfig.isEnabled() && !a1.isPriority)
                            val ds = a1.ecpms
                            if (ds != null) {
                                d1.setFallbackEcpm(ds[i1])
                            }
                            val config: TestAutoCacheConfig? =
                                CacheGroupConfig.configMap()[slot.slotId]
                            if (config != null) {
                                d1.enabled =
                                    config.getSupportAutoCacheTypes().contains(d1.getLoaderType())
                            }

                            list3.add(d1)
                        }
                    }

                    list2.addAll(list3)
                    val t1 =
                        if (CacheGroupConfig.isEnabledFor(slot.slotId) && session?.requestType == MaterialRequestType.PRL) {
                            SequentialMaterialLoader(
                                slot, a1.interval, a1.limit,
                                this, list3, defaultKind()
                            )
                        } else {
                            AdLoadGroup(
                                slot, a1.groupType, a1.interval, a1.limit,
                                this, list3, defaultKind(),
                                CacheGroupConfig.isEnabled() && !a1.isPriority
                            )
                        }

                    t1.refreshPending = a1.isPriority
                    if (!a1.isPriority) {
                        t1List.add(t1)
                    }
                    else {
                        t2List.add(t1)
                    }
                }
            }
            for (t1 in groups) {
                t1.release()
            }
            groups = ArrayList<AdLoadGroup>()
            groups.addAll(t1List)
            groups.addAll(t2List)
            loaders.removeAll(list2)
            for (d1 in loaders) {
                d1.destroyAll()
            }
            loaders = CopyOnWriteArrayList(list2)
            onConfigLoaded(null)
            joinEnabled = CacheGroupConfig.isEnabled()
            return
        }
        val settings = manager.settings()
        var materialConfig: String? = settings?.getMaterialConfig(slot.slotId)
        val settings1 = manager.settings()
        val s: String? = settings1?.getBackupMaterialConfig(slot.slotId)
        if (TextUtils.isEmpty(materialConfig)) {
            recordEvent(StringFog.decrypt(""))
            materialConfig = s
        }
        val list = ArrayList<AdLoadGroup>()
        val list1 = ArrayList<AdLoadGroup>()
        val list2 = ArrayList<AdLoader>()
        if (!TextUtils.isEmpty(materialConfig)) {
            val b1 = DeviceInfoUtils.parseJsonInt(materialConfig!!)
            if (b1 != 0) {
                ErrorCodeStore.setRetryCount(slot.slotId, b1)
            }
            try {
                val gson = Gson()
                var a1: AdSpaceConfig? = gson.fromJson<AdSpaceConfig>(materialConfig, AdSpaceConfig::class.java)
                var s1: String? = null
                var d1 = false
                if (a1 != null) {
                    s1 = a1.expTag
                    d1 = a1.enableHeadBidding
                }
                if (a1 != null && a1.enc) {
                    val s2: String? = a1.data
                    if (!TextUtils.isEmpty(s2)) {
                        val s3 = CoreHelper.get(s2!!)
                        if (s3 != null) {
                            // strip leading and trailing characters up to ' '
                            val length = s3.length
                            var i1 = length - 1
                            var i2 = 0
                            var i3 = 0
                            while (i2 <= i1) {
                                val i4 =
                                    if (s3[if (i3 == 0) i2 else i1] <= ' ') true else false
                                if (i3 == 0) {
                                    if (i4 == false) {
                                        i3 = 1
                                    }
                                    else {
                                        i2++
                                    }
                                } else if (i4 == false) {
                                    break
                                } else {
                                    i1--
                                }
                            }

                            a1 = gson.fromJson<AdSpaceConfig>(
                                s3.subSequence(i2, i1 + 1)
                                    .toString(), AdSpaceConfig::class.java
                            )
                        }
                    }
                }
                val aS: Array<AdSpaceConfig.InfoList>? = a1?.infoList
                val aS1: Array<AdSpaceConfig.InfoList>? = a1?.backupInfoList
                if (a1 == null || aS == null) {
                    if (a1 != null) {
                        recordEvent(StringFog.decrypt(""))
                    }
                    else {
                        recordEvent(StringFog.decrypt(""))
                    }
                    clearAll()
                    return
                }

                var length = aS.size
                if (aS1 != null) {
                    length += aS1.size
                }
                for (i2 in 0 until length) {
                    // entries past the main list come from the backup list
                    val z: Boolean = i2 >= aS.size
                    val a_: AdSpaceConfig.InfoList =
                        if (z && aS1 != null) aS1[i2 - aS.size] else aS[i2]
                    val a2 = a_.followPriority
                    val b2 = a_.autoRefill
                    val c1 = a_.timeout
                    val list3 = ArrayList<AdLoader>()
                    val bs = a_.platformList
                    if (bs != null) {
                        for (b3 in bs) {
                            val s2b = b3.platform
                            if (s2b != null) {
                                val s3b = b3.platformId
                                val found = list3.any { it.matchesLoader(s2b, s3b) }
                                if (!found) {
                                    val d2 = findOrCreateLoader(
                                        s2b,
                                        s3b,
                                        a1!!.adConfigId,
                                        s1
                                    )
                                    if (d2 != null) {
                                        if (b3.cacheTime > 0) {
                                            d2.setExpiryMinutes(
                                                b3.cacheTime)
                                        }

                                        d2.setImpressionPolicy(b3.interval, b3.frequency)
                                        d2.setClickPolicy(b3.clickInterval, b3.clickFrequency)
                                        d2.setNoFillPolicy(b3.noFillForbidTimes, b3.noFillForbidHours)
                                        var b4: Boolean? = null
                                        val list4 = ArrayList<MaterialViewElement>()
                                        val ss = b3.clickView
                                        if (ss != null && ss.isNotEmpty()) {
                                            b4 = false
                                            for (s4 in ss) {
                                                if (AdSpaceConfig.PlatformList.getClickAllKey()
                                                        .equals(s4, true)
                                                ) {
                                                    b4 = true
                                                    list4.clear()
                                                    break
                                                }

                                                val elm = parseElement(s4)
                                                if (elm != null) {
                                                    list4.add(elm)
                                                }
                                            }
                                        }

                                        if (b4 != null) {
                                            elementBinder.bind(d2, list4, b4)
                                        }
                                        d2.setNotified(d1 && !z)
                                        if (d1 && !z) {
                                            d2.setFallbackEcpm(
                                                b3.furionEcpm)
                                        }
                                        d2.enabled = b3.rbParticipator
                                        list3.add(d2)
                                    }
                                }
                            }
                        }

                    }
                    list2.addAll(list3)
                    val t1 =
                        if (a1.serialLoad && session?.requestType == MaterialRequestType.PRL) {
                            SequentialMaterialLoader(
                                slot, b2, c1, this,
                                list3, defaultKind()
                            )
                        } else {
                            val z1 = d1 && !z
                            AdLoadGroup(
                                slot, a2, b2, c1,
                                this, list3, defaultKind(), z1
                            )
                        }

                    t1.refreshPending = z
                    if (!z) {
                        list.add(t1)
                    }
                    else {
                        list1.add(t1)
                    }
                }

                configVersion = a1.adConfigId
                joinEnabled = d1
                recordEvent(StringFog.decrypt(""))
                for (t1 in groups) {
                    t1.release()
                }
                groups = ArrayList<AdLoadGroup>()
                groups.addAll(list)
                groups.addAll(list1)
                loaders.removeAll(list2)
                for (d2 in loaders) {
                    d2.destroyAll()
                }
                loaders = CopyOnWriteArrayList(list2)
                onConfigLoaded(a1)
                configPending = false
            } catch (e2: Throwable) {
                e2.printStackTrace()
                if (ArmadaManager.sDebugMode) {
                    AppLog.warn(
                        slot,
                        StringFog.decrypt("") + e2.message
                    )
                }
                clearAll()
                recordEvent(StringFog.decrypt(""))
            }

        }
        else {
            configPending = true
            recordEvent(StringFog.decrypt(""))
        }
    }

    private fun recordEvent(event: String) {
        val map = HashMap<String, Any>()
        map[StringFog.decrypt(
            ""
        )] = event
        map[StringFog.decrypt("")] = slot.slotId
        if (slot.isInternal) {
            val sDataCollect = ArmadaManager.sDataCollect
            if (sDataCollect != null) {
                sDataCollect.recordInternalData(
                    StringFog.decrypt(
                        ""
                    ), map
                )
            }

        }
        else {
            val sDataCollect = ArmadaManager.sDataCollect
            if (sDataCollect != null) {
                sDataCollect.recordData(
                    StringFog.decrypt(
                        ""
                    ), map
                )
            }
        }

    }

    private fun clearAll() {
        for (loader in loaders) {
            loader.destroyAll()
        }
        loaders.clear()
        for (group in groups) {
            group.release()
        }
        groups.clear()
        configVersion = 0
        configPending = true
    }

    private fun saveConfig(config: String?) {
        var value = config
        if (value == null) {
            value = JSONObject().toString()
        }
        val settings = manager.settings()
        if (settings != null) {
            settings.setMaterialConfig(slot.slotId, value)
        }
        refreshAutoCache()
        if (ArmadaManager.sDebugMode) {
            AppLog.info(
                slot,
                StringFog.decrypt("") + value
            )
        }
    }

    private fun parseElement(name: String): MaterialViewElement? {
        if (name == AdSpaceConfig.PlatformList.getCtaKey()) {
            return MaterialViewElement.CTA
        }
        if (name == AdSpaceConfig.PlatformList.getMediaViewKey()) {
            return MaterialViewElement.MV
        }
        if (name == AdSpaceConfig.PlatformList.getTitleKey()) {
            return MaterialViewElement.TT
        }
        if (name == AdSpaceConfig.PlatformList.getDescriptionKey()) {
            return MaterialViewElement.DCRT
        }
        if (name == AdSpaceConfig.PlatformList.getIconKey()) {
            return MaterialViewElement.IC
        }

        return null
    }

    protected fun startLoad() {
        if (manager.isRemoteEnabled()) {
            return
        }
        if (loadRequested) {
            return
        }
        loadRequested = true
        manager.start()
    }

    fun pause() {
        if (!paused) {
            paused = true
            refreshAutoCache()
        }
    }

    fun resume() {
        if (paused) {
            paused = false
            refreshAutoCache()
        }
    }

    fun refreshAutoCache() {
        val sHostContext = ArmadaManager.sHostContext
        if (sHostContext != null) {
            if (CacheGroupConfig.isAutoCacheTestEnabled() && CacheGroupConfig.configMap()
                    .containsKey(slot.slotId)
            ) {
                val config: TestAutoCacheConfig? = CacheGroupConfig.configMap()[slot.slotId]
                if (config != null) {
                    val f1 = AutoCacheSchedule(config)
                    CacheScheduler.getInstance()
                        .setCacheConfig(sHostContext, slot.slotId, f1, paused)
                }
            }
            else {
                val settings = manager.settings()
                val materialConfig: String? = settings?.getMaterialConfig(slot.slotId)
                if (!TextUtils.isEmpty(materialConfig)) {
                    try {
                        val a1 = Gson().fromJson<AdSpaceConfig>(materialConfig, AdSpaceConfig::class.java)
                        val f1 = AutoCacheSchedule(a1)
                        CacheScheduler.getInstance()
                            .setCacheConfig(sHostContext, slot.slotId, f1, paused)
                    } catch (e1: Throwable) {
                        e1.printStackTrace()
                    }

                }
            }

        }
    }

    @JvmOverloads
    fun attachSession(
        context: Context,
        session: MaterialLoadSession,
        delay: Long = 0
    ): MaterialLoadSession {
        var current = session
        val previous = this.session
        if (previous != null) {
            if (previous.isLoading) {
                previous.callback = current.callback
                if (ArmadaManager.sDebugMode) {
                    AppLog.info(
                        slot,
                        StringFog.decrypt("")
                    )
                }

                current = previous
            } else {
                previous.cancel()
                current.startTimer(delay)
                this.session = current
                dispatcher.clear()
            }

        } else {
            current.startTimer(delay)
            this.session = current
            dispatcher.clear()
        }

        if (loaderTypes != null) {
            scheduleDisplay(context)
        }

        return current
    }

    fun replaceSession(
        context: Context,
        session: MaterialLoadSession
    ) {
        val i31 = this.session
        if (i31 != null) {
            if (i31.isLoading) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.info(
                        slot,
                        StringFog.decrypt("")
                    )
                }
                return
            }

            this.session?.cancel()
            this.session = session
        } else {
            this.session = session
        }

        if (loaderTypes != null) {
            scheduleDisplay(context)
        }

    }


    private fun scheduleDisplay(context: Context) {
        handler.post {
            reloadConfig()
            startLoad()
            if (needsReloadPrivate()) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.info(
                        slot,
                        StringFog.decrypt("")
                    )
                }
            }
            else {
                showFirstGroup(context)
            }

        }
    }

    private fun hasSessionActive(): Boolean {
        return session?.isLoading == true
    }


    private fun showFirstGroup(context: Context) {
        if (ArmadaManager.sDebugMode) {
            AppLog.info(slot, StringFog.decrypt(""))
        }

        session?.onResponse(groups.size)
        if (groups.isNotEmpty()) {
            sendRequestInfo()
            val t1 = groups[0]
            val z = session?.isVisible ?: false
            val tp: MaterialRequestType = session?.requestType ?: MaterialRequestType.RT
            t1.startLoad(context, z, tp, session?.params)
            session?.addMoreCount()
            for (t2 in groups) {
                if (t2.refreshPending) {
                    val z1 = session?.isVisible ?: false
                    val tp1: MaterialRequestType = session?.requestType ?: MaterialRequestType.RT
                    t2.startLoad(context, z1, tp1, session?.params)
                }
            }
            if (t1.itemCount > 0) {
                val map = hashMapOf<String, Any>(
                    StringFog.decrypt(
                        ""
                    ) to slot.slotId
                )
                val sDataCollect = ArmadaManager.sDataCollect
                if (sDataCollect != null) {
                    sDataCollect.recordData(
                        StringFog.decrypt(
                            ""
                        ), map
                    )
                }

            }

        } else {
            if (ArmadaManager.sDebugMode) {
                AppLog.error(
                    slot,
                    StringFog.decrypt("")
                )
            }

            if (ErrorCodeStore.getRetryCount(slot.slotId) == 0) {
                ErrorCodeStore.setRetryCount(
                    slot.slotId,
                    8003
                )
            }

            session?.notifyFailed(false)
            val materialTracker =
                MaterialTracker.getMaterialTracker(slot.slotId)
            if (materialTracker != null) {
                materialTracker.setErrorTime(System.currentTimeMillis())
                materialTracker.setErrorReason(StringFog.decrypt(""))
                val sUtility = ArmadaManager.sUtility
                if (sUtility != null && sUtility.optionalUsageEnabled()) {
                    val sDataCollect = ArmadaManager.sDataCollect
                    if (sDataCollect != null) {
                        sDataCollect.recordData(
                            materialTracker.getDataPath(),
                            materialTracker.toDataMap()
                        )
                    }
                }

            }
        }

    }

    private fun resolveSspId(renew: Boolean): String {
        var id = sspId
        if (id == null || renew) {
            id = DeviceInfoUtils.createNonce(slot.slotId)
            sspId = id
        }
        return id
    }

    private fun sendRequestInfo() {
        requestStartTime = Clock.now()
        val info = SSPInfo(
            SSPInfo.SSP_STAT_TYPE_REQUEST,
            slot.slotId,
            0,
            resolveSspId(true),
            StringFog.decrypt(""),
            null,
            null
        )
        info.adn = slot.adn
        info.sendSSP()
    }

    private fun sendResponseInfo(adCount: Int) {
        val info = SSPInfo(
            SSPInfo.SSP_STAT_TYPE_FILLED,
            slot.slotId,
            0,
            resolveSspId(false),
            StringFog.decrypt(""),
            null,
            null
        )
        info.adn = adCount
        if (requestStartTime > 0L) {
            info.responseTime = Clock.now() - requestStartTime
        }
        info.sendSSP()
    }

    fun onSessionChanged(changed: MaterialLoadSession) {
        val current = session
        if (changed === current && current != null && current.isLoading && groups.isNotEmpty()) {
            for (group in groups) {
                group.resumeLoading()
            }
        }
    }

    private fun reportState(z: Boolean) {
        handler.removeCallbacks(timeoutRunnable)
        if (slot.adn > 1) {
            evaluateCounts(z)
            return
        }

        var i1 = 0
        var i2 = 0
        var i3 = 0
        var t1: AdLoadGroup? = null
        var i4 = 0
        var t2: AdLoadGroup? = null
        var i5 = 0
        for (t3 in groups) {
            if (t3.refreshPending) {
                if (t3.hasCachedItem()) {
                    t2 = t3
                    i4 = 1
                }
                else if (t3.loading) {
                    i5 = 1
                }

            }
            else if (t3.hasCachedItem()) {
                t1 = t3
                i2 = 1
            }
            else if (t3.loading) {
                i3 = 1
            }

        }
        if (i2 != 0) {
            if (ArmadaManager.sDebugMode) {
                AppLog.error(
                    slot,
                    StringFog.decrypt("")
                )
            }

            val i31 = session
            if (i31 != null) {
                val indexOf = groups.indexOf(t1)
                val i6 = t1?.itemCount ?: 0
                val i7 = t1?.lastIndex ?: -1
                val s = t1?.lastName ?: ""
                i31.completeSuccess(z, false, indexOf, i6, i7, s)
            }

            sendResponseInfo(1)
        }
        else {
            if (i3 == 0 && i4 != 0) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.error(
                        slot,
                        StringFog.decrypt("")
                    )
                }

                val i31 = session
                if (i31 != null) {
                    val indexOf = groups.indexOf(t2)
                    val i6 = t2?.itemCount ?: 0
                    val i7 = t2?.lastIndex ?: -1
                    val s = t2?.lastName ?: ""
                    i31.completeSuccess(z, true, indexOf, i6, i7, s)
                }

                sendResponseInfo(1)
            }
            else {
                if (i3 == 0 && i5 == 0) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.error(
                            slot,
                            StringFog.decrypt("")
                        )
                    }

                    // FBD only when every loader reports isLoading, otherwise NF
                    i1 = 1
                    for (d1 in loaders) {
                        if (!d1.isLoading()) {
                            i1 = 0
                            break
                        }
                    }

                    if (i1 == 0) {
                        ErrorCodeStore.setErrorCode(slot.slotId, MaterialErrorCode.NF)
                    }
                    else {
                        ErrorCodeStore.setErrorCode(
                            slot.slotId,
                            MaterialErrorCode.FBD
                        )
                    }

                    session?.notifyFailed(z)
                    val materialTracker =
                        MaterialTracker.getMaterialTracker(slot.slotId)
                    if (materialTracker != null) {
                        materialTracker.setErrorTime(System.currentTimeMillis())
                        materialTracker.setErrorReason(StringFog.decrypt(""))
                        val sUtility = ArmadaManager.sUtility
                        if (sUtility != null && sUtility.optionalUsageEnabled()) {
                            val sDataCollect = ArmadaManager.sDataCollect
                            if (sDataCollect != null) {
                                sDataCollect.recordData(
                                    materialTracker.getDataPath(),
                                    materialTracker.toDataMap()
                                )
                            }
                        }

                    }
                }

            }

        }

    }

    fun evaluateCounts(z: Boolean) {
        var z2 = false
        var z1 = false
        var i1 = 0
        var i2 = 0
        for (t1 in groups) {
            if (t1.refreshPending) {
                i1 += t1.countAvailable()
                z2 = z2 or t1.loading
            }
            else {
                i2 += t1.countAvailable()
                z1 = z1 or t1.loading
            }

        }
        val i3 = i1 + i2
        if (i3 > slot.adn) {
            session?.notifyFinished()
            sendResponseInfo(slot.adn)
            return
        }

        if (i3 <= 0) {
            if (z2 || z1) {
                return
            }

            session?.notifyFailed(z)
            val materialTracker =
                MaterialTracker.getMaterialTracker(slot.slotId)
            if (materialTracker != null) {
                materialTracker.setErrorTime(System.currentTimeMillis())
                materialTracker.setErrorReason(StringFog.decrypt(""))
                val sUtility = ArmadaManager.sUtility
                if (sUtility != null && sUtility.optionalUsageEnabled()) {
                    val sDataCollect = ArmadaManager.sDataCollect
                    if (sDataCollect != null) {
                        sDataCollect.recordData(
                            materialTracker.getDataPath(),
                            materialTracker.toDataMap()
                        )
                    }
                }

            }
        }
        else {
            if (z2 || z1) {
                return
            }

            session?.notifyFinished()
            sendResponseInfo(i3)
        }

    }

    fun notifyGroupChanged(t1: AdLoadGroup) {
        val indexOf = groups.indexOf(t1)
        if (indexOf >= 0 && session?.isLoading == true) {
            session?.recordResult(
                t1.refreshPending,
                indexOf,
                t1.itemCount,
                t1.currentIndex,
                t1.currentName
            )
        }

    }

    fun notifyGroupRetry(t1: AdLoadGroup, z: Boolean) {
        if (groups.indexOf(t1) >= 0 && session?.isLoading == true) {
            reportState(z)
        }

    }

    fun loadNextGroup(t1: AdLoadGroup) {
        var indexOf = groups.indexOf(t1)
        val sHostContext = ArmadaManager.sHostContext
        val i31 = session
        if (indexOf < 0 || i31 == null || !i31.isLoading || t1.refreshPending || sHostContext == null
        ) {
            return
        }

        if (indexOf < groups.size - 1) {
            indexOf++
            val t2 = groups[indexOf]
            if (!t2.refreshPending && !t2.hasStarted()) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.info(
                        slot,
                        StringFog.decrypt("")
                    )
                }

                t2.startLoad(sHostContext, i31.isVisible, i31.requestType, i31.params)
                i31.addMoreCount()
                return
            }

            handler.postDelayed(timeoutRunnable, t1.timeoutSeconds * 1000L)
            return
        }

        handler.postDelayed(timeoutRunnable, t1.timeoutSeconds * 1000L)
    }

    fun loadNextOrCheck(t1: AdLoadGroup, z: Boolean) {
        val indexOf = groups.indexOf(t1)
        val sHostContext = ArmadaManager.sHostContext
        val i31 = session
        if (indexOf < 0 || i31 == null || !i31.isLoading || sHostContext == null
        ) {
            return
        }

        var i1 = 0
        if (indexOf < groups.size - 1) {
            val t2 = groups[indexOf + 1]
            if (!t2.refreshPending && !t2.hasStarted()) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.info(
                        slot,
                        StringFog.decrypt("")
                    )
                }

                t2.startLoad(sHostContext, i31.isVisible, i31.requestType, i31.params)
                i31.addMoreCount()
                i1 = 1
            }

        }
        if (i1 == 0) {
            reportState(z)
        }

    }

    fun onGroupAction(t1: AdLoadGroup, z: Boolean) {
        val indexOf = groups.indexOf(t1)
        val i31 = session
        if (indexOf < 0 || i31 == null || !i31.isLoading) {
            return
        }

        if (t1.refreshPending && !z) {
            var i1 = 0
            for (t2 in groups) {
                if (!t2.refreshPending && t2.loading) {
                    i1 = 1
                    break
                }

            }

            if (i1 == 0) {
                i31.notifyMoreMaterial()
            }

            return
        }

        i31.notifyMoreMaterial()
    }

    fun getFirstAvailableItem(): BaseMaterial? {
        for (t1 in groups) {
            val g1 = t1.takeFirstAd()
            if (g1 != null) {
                return g1
            }

        }

        return null
    }

    fun hasPreloadedGroup(): Boolean {
        for (t1 in groups) {
            if (t1.hasCachedItem()) {
                return true
            }

        }

        return false
    }

    protected fun buildCoreGroups(context: Context, i1: Int): List<BaseMaterial> {
        val list = ArrayList<BaseMaterial>()
        val a1 = manager.versionOf(slot.slotId)
        if (a1 == 0 || a1 == configVersion) {
            val list1 = ArrayList(groups)
            val size = list1.size
            for (i2 in 0 until size) {
                val t1 = list1[i2]
                val list2 = t1.fetchAds(context, i1 - list.size, elementBinder, dispatcher)
                for (g1 in list2) {
                    g1.setCached(t1.refreshPending)
                    g1.setFillCount(size)
                    g1.setShowCount(i2)
                }

                list.addAll(list2)
                if (list.size >= i1) {
                    break
                }

            }

        }
        else if (ArmadaManager.sDebugMode) {
            AppLog.error(
                slot,
                StringFog.decrypt("") + configVersion + StringFog.decrypt(
                    ""
                ) + a1 + StringFog.decrypt("")
            )
        }

        val s = joinNames()
        for (g1 in list) {
            g1.setPlacementId(s)
        }

        return list
    }

    fun resetSession() {
        val i31 = session
        if (i31 != null) {
            session?.cancel()
            for (d1 in loaders) {
                d1.postCallback(null)
            }

        }

    }

    fun getCountTotal(): Int {
        var i1 = 0
        for (d1 in loaders) {
            val maxPreloadCount: Int = d1.maxPreloadCount
            i1 += maxPreloadCount
        }
        return i1
    }

    fun accumulateCounts(counts: IntArray) {
        for (d1 in loaders) {
            val r: Int = d1.availableCount
            if (d1 is EmbeddedMaterialLoader) {
                counts[0] += r
            }
            else if (d1 is StripMaterialLoader) {
                counts[1] += r
            }
            else if (d1 is PopupMaterialLoader) {
                counts[2] += r
            }
            else if (d1 is IncentiveMaterialLoader) {
                counts[3] += r
            }

        }
    }

    fun refreshFirstTimed() {
        var l1: Long = Long.MAX_VALUE
        var d1: AdLoader? = null
        for (d2 in loaders) {
            if (d2 is StripMaterialLoader) {
                val t1: Long = d2.maxRequestTime
                if (t1 > 0L && t1 < l1) {
                    l1 = t1
                    d1 = d2
                }
            }
        }

        d1?.destroyAll()
    }

    open fun onConfigLoaded(config: AdSpaceConfig?) {}

    protected open fun defaultKind(): Int {
        return 1
    }

    companion object {
        private var separator: String = StringFog.decrypt("")
    }
}
