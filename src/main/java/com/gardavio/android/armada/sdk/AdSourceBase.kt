/*
 * Turns one ad slot's stored material configuration, or a remote cache-group list, into an ordered
 * list of load groups backed by a flat list of loaders, and drives one load session at a time
 * through them. attachSession or replaceSession, or a late applyLoaderTypes, posts scheduleDisplay
 * onto a private background handler. That task rebuilds groups with reloadConfig, starts the
 * manager and starts the first group plus every backup group. Groups then call back through
 * notifyGroupChanged, loadNextGroup, loadNextOrCheck, notifyGroupRetry and onGroupAction.
 * reportState or evaluateCounts decide whether the session succeeds, finishes or fails, and
 * timeoutRunnable fails it if it is still loading after a group's timeout. The shared state is
 * session, groups, loaders, configVersion and configPending, and reloadConfig only ever runs
 * inside tasks posted to that one handler.
 */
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

/**
 * Bound to a single AdSlot for its whole life. Subclasses can react to each rebuilt configuration
 * through onConfigLoaded and can change the per-group threshold through groupThreshold.
 */
abstract class AdSourceBase protected constructor(var slot: AdSlot) {

    /**
     * Holds the adConfigId of the last local configuration that parsed successfully, and clearAll
     * resets it to 0. needsReloadPrivate and buildCoreGroups compare it with manager.versionOf, so
     * a mismatch blocks display and fetching. The remote cache-group path does not change it.
     */
    var configVersion = 0

    /**
     * Set from the head-bidding flag of the local config or from CacheGroupConfig.isEnabled() on
     * the remote path. While it is false, joinNames returns null and fetched materials get a null
     * placement id.
     */
    private var joinEnabled = false

    /**
     * Stays null until applyLoaderTypes or setLoaderTypes runs. attachSession and replaceSession
     * only schedule a display once it is non-null, and applyLoaderTypes only acts while it is
     * still null.
     */
    private var loaderTypes: Set<IMaterialLoaderType>? = null

    /**
     * The single current session. attachSession or replaceSession swap it only when the previous
     * one is no longer loading.
     */
    private var session: MaterialLoadSession? = null

    /**
     * Set to true when no config string exists, when parsing fails, or by clearAll, and any of
     * these makes needsReloadPrivate true. It is cleared by a successful local parse or by
     * applyLoaderTypes.
     */
    private var configPending = false

    /**
     * Guards startLoad so that manager.start runs once per request cycle. applyConfigAndShow,
     * retryDisplay and reportError reset it when they finish.
     */
    private var loadRequested = false

    /**
     * Forwarded to CacheScheduler each time refreshAutoCache runs.
     */
    private var paused = false

    /**
     * Nonce shared by the request and response statistics of one request. sendRequestInfo renews
     * it and sendResponseInfo reuses it.
     */
    private var sspId: String? = null

    /**
     * Stamped by sendRequestInfo. It stays 0 until the first request, and in that case
     * sendResponseInfo leaves responseTime unset.
     */
    private var requestStartTime: Long = 0L

    /**
     * Every loader referenced by the current groups, in build order. reloadConfig replaces the
     * whole list, and a CopyOnWriteArrayList keeps iteration in the counting helpers stable while
     * that happens.
     */
    var loaders = CopyOnWriteArrayList<AdLoader>()

    /**
     * Main groups first, then backup groups (refreshPending true). showFirstGroup, loadNextGroup
     * and getFirstAvailableItem depend on this order.
     */
    private var groups = ArrayList<AdLoadGroup>()

    private val pendingGroups = ArrayList<AdLoadGroup>()

    /**
     * Keeps the clickable view elements configured per loader. It is handed to each group's
     * fetchAds.
     */
    val elementBinder = ElementBinder()

    /**
     * Built with slot.adn. It is cleared whenever attachSession installs a new session and is
     * passed to fetchAds.
     */
    var dispatcher = RecentMaterialFilter(slot.adn)

    /**
     * Lists the type names of the configured loader types, and gives an empty array when none have
     * been set.
     */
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

    /**
     * Largest maxLatency across all loaders. The result is 0 when there are no loaders or none
     * reports a positive latency.
     */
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

    /**
     * Only StripMaterialLoader instances count here. Other loader kinds add nothing.
     */
    fun getCountGroupItems(): Int {
        var count = 0
        for (loader in loaders) {
            if (loader is StripMaterialLoader) {
                count += loader.availableCount
            }
        }
        return count
    }

    /**
     * Smallest positive maxRequestTime among strip loaders. For times 0, 300 and 120 the result is
     * 120, and with no positive time it stays Long.MAX_VALUE.
     */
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

    /**
     * Concatenates each group's non-empty cache key in group order, with the companion separator
     * between them. For keys "a", "" and "b" the result is "a" + separator + "b". It is "" when
     * joining is enabled but no group yields a key.
     */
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

    /**
     * Only the first call made while a host context exists takes effect. Loader initialization is
     * posted before scheduleDisplay posts its own task, so the serial handler initializes first. A
     * session that was already loading gets its display scheduled here, because attachSession
     * skipped that while the loader types were unknown.
     */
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

    /**
     * Stores the types without initializing loaders or scheduling a display. Because loaderTypes
     * is then non-null, a later applyLoaderTypes does nothing.
     */
    fun setLoaderTypes(types: Set<IMaterialLoaderType>) {
        loaderTypes = types
    }

    /**
     * The && binds tighter than ||, so the result is true when the config is pending, or when the
     * manager reports a positive version that differs from ours. Manager version 7 against
     * configVersion 5 gives true. Manager version 0 leaves only configPending deciding.
     */
    private fun needsReloadPrivate(): Boolean {
        val version = manager.versionOf(slot.slotId)
        return configPending || version > 0 && version != configVersion
    }

    /**
     * Called once, through the lazy manager property.
     */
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

    /**
     * Stores the new config on the handler thread. If a session is loading and a reload is needed,
     * it rebuilds the groups and either shows the first group or fails the session.
     */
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
                    // Reached when reloadConfig left the config pending or no host context exists.
                    // It stores retry count 8001 before the session is failed.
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
            // Runs whether or not anything was rebuilt, so the next startLoad calls manager.start
            // again.
            loadRequested = false
        }
    }

    /**
     * Same flow as applyConfigAndShow, but it rebuilds from the config already in settings instead
     * of saving a new one first.
     */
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

    /**
     * Fails the loading session with the caller's code only while a reload is still needed.
     * Otherwise it just resets loadRequested.
     */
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

    /**
     * An existing loader with the same type name and placement is reused, with its index and tag
     * refreshed. Otherwise the first loader type that matches by name, can work and has a
     * placement when it needs one is initialized and turned into a new loader. The result is null
     * when no type matches or the source type is unknown, and a new loader is not added to loaders
     * here.
     */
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

    /**
     * Maps source type 1 to embedded, 2 to popup, 3 to strip, 4 to incentive and 5 to notification
     * loaders. Any other value yields null, which findOrCreateLoader passes on.
     */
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

    /**
     * There are two sources. When the manager is remote-enabled, groups come from
     * CacheGroupConfig. Otherwise they come from the slot's stored material config, or from the
     * backup config when that is empty. Both paths build new groups first, then release the old
     * ones and swap the lists.
     */
    private fun reloadConfig() {
        if (manager.isRemoteEnabled()) {
            // Returns without touching the groups or loaders when the slot has no remote group
            // list.
            val list = CacheGroupConfig.forSlot(slot.slotId) ?: return
            val mainGroups = ArrayList<AdLoadGroup>()
            val backupGroups = ArrayList<AdLoadGroup>()
            val newLoaders = ArrayList<AdLoader>()
            for (groupConfig in list) {
                val groupLoaders = ArrayList<AdLoader>()
                val names = groupConfig.names
                if (names != null) {
                    for (index in names.indices) {
                        val name = names[index]
                        val key = CacheGroupConfig.keyOf(name)
                        // The placement comes from CacheGroupConfig.keyOf(name), with index 0 and
                        // no tag.
                        val loader = findOrCreateLoader(name, key, 0, null)
                        if (loader != null) {
                            // Notification is turned on only when cache groups are enabled and the
                            // group is not a priority group. The same condition becomes the
                            // group's recording flag below.
                            loader.setNotified(CacheGroupConfig.isEnabled() && !groupConfig.isPriority)
                            val ecpms = groupConfig.ecpms
                            if (ecpms != null) {
                                // The ecpms array is read in parallel with names, at the same
                                // index.
                                loader.setFallbackEcpm(ecpms[index])
                            }
                            val config: TestAutoCacheConfig? =
                                CacheGroupConfig.configMap()[slot.slotId]
                            if (config != null) {
                                // When a test auto-cache config exists for the slot, a loader
                                // stays enabled only if its type appears among the supported
                                // auto-cache types.
                                loader.enabled =
                                    config.getSupportAutoCacheTypes().contains(loader.getLoaderType())
                            }

                            groupLoaders.add(loader)
                        }
                    }

                    newLoaders.addAll(groupLoaders)
                    val group =
                        if (CacheGroupConfig.isEnabledFor(slot.slotId) && session?.requestType == MaterialRequestType.PRL) {
                            SequentialMaterialLoader(
                                slot, groupConfig.interval, groupConfig.limit,
                                this, groupLoaders, groupThreshold()
                            )
                        } else {
                            AdLoadGroup(
                                slot, groupConfig.groupType, groupConfig.interval, groupConfig.limit,
                                this, groupLoaders, groupThreshold(),
                                CacheGroupConfig.isEnabled() && !groupConfig.isPriority
                            )
                        }

                    // Priority groups are marked refreshPending and placed after every
                    // non-priority group.
                    group.refreshPending = groupConfig.isPriority
                    if (!groupConfig.isPriority) {
                        mainGroups.add(group)
                    }
                    else {
                        backupGroups.add(group)
                    }
                }
            }
            // The old groups are released only after every new group is built, so a config with no
            // usable groups still leaves a fresh, empty list.
            for (group in groups) {
                group.release()
            }
            groups = ArrayList<AdLoadGroup>()
            groups.addAll(mainGroups)
            groups.addAll(backupGroups)
            // Removing the new loaders from the old list first keeps reused loaders alive. Only
            // loaders that were dropped from the configuration get destroyAll.
            loaders.removeAll(newLoaders)
            for (loader in loaders) {
                loader.destroyAll()
            }
            loaders = CopyOnWriteArrayList(newLoaders)
            // The remote path passes null to the hook and leaves configVersion and configPending
            // as they were.
            onConfigLoaded(null)
            joinEnabled = CacheGroupConfig.isEnabled()
            return
        }
        val settings = manager.settings()
        var materialConfig: String? = settings?.getMaterialConfig(slot.slotId)
        val backupConfig: String? = settings?.getBackupMaterialConfig(slot.slotId)
        // The backup material config is used only when the primary string is empty, and the switch
        // is recorded as an event.
        if (TextUtils.isEmpty(materialConfig)) {
            recordEvent(StringFog.decrypt(""))
            materialConfig = backupConfig
        }
        val mainGroups = ArrayList<AdLoadGroup>()
        val backupGroups = ArrayList<AdLoadGroup>()
        val newLoaders = ArrayList<AdLoader>()
        if (!TextUtils.isEmpty(materialConfig)) {
            // A nonzero integer parsed from the config string is stored as the slot's retry count
            // before parsing starts. A zero leaves any earlier value in place.
            val retryCount = DeviceInfoUtils.parseJsonInt(materialConfig!!)
            if (retryCount != 0) {
                ErrorCodeStore.setRetryCount(slot.slotId, retryCount)
            }
            try {
                val gson = Gson()
                // Malformed JSON throws here and lands in the catch below, which clears
                // everything.
                var spaceConfig: AdSpaceConfig? = gson.fromJson<AdSpaceConfig>(materialConfig, AdSpaceConfig::class.java)
                var expTag: String? = null
                var headBidding = false
                if (spaceConfig != null) {
                    expTag = spaceConfig.expTag
                    headBidding = spaceConfig.enableHeadBidding
                }
                // Encoded configs carry their real content in data. expTag and headBidding have
                // already been taken from the outer object, so they survive the re-parse. If data
                // is empty or decoding returns null, the outer object is used as it is.
                if (spaceConfig != null && spaceConfig.enc) {
                    val encodedData: String? = spaceConfig.data
                    if (!TextUtils.isEmpty(encodedData)) {
                        val decoded = CoreHelper.get(encodedData!!)
                        if (decoded != null) {
                            // strip leading and trailing characters up to ' '
                            val length = decoded.length
                            var end = length - 1
                            var start = 0
                            var startFound = 0
                            // Works like String.trim on code points up to ' '. For " {}\n" (length
                            // 4), start moves to 1, end moves to 2, and subSequence(1, 3) gives
                            // "{}". An all-blank string ends with start at end + 1 and yields an
                            // empty string.
                            while (start <= end) {
                                val blank =
                                    decoded[if (startFound == 0) start else end] <= ' '
                                if (startFound == 0) {
                                    if (!blank) {
                                        startFound = 1
                                    }
                                    else {
                                        start++
                                    }
                                } else if (!blank) {
                                    break
                                } else {
                                    end--
                                }
                            }

                            spaceConfig = gson.fromJson<AdSpaceConfig>(
                                decoded.subSequence(start, end + 1)
                                    .toString(), AdSpaceConfig::class.java
                            )
                        }
                    }
                }
                val infoList: Array<AdSpaceConfig.InfoList>? = spaceConfig?.infoList
                val backupInfoList: Array<AdSpaceConfig.InfoList>? = spaceConfig?.backupInfoList
                // Without a parsed config or a main info list, an event is recorded and clearAll
                // leaves the slot pending with version 0.
                if (spaceConfig == null || infoList == null) {
                    if (spaceConfig != null) {
                        recordEvent(StringFog.decrypt(""))
                    }
                    else {
                        recordEvent(StringFog.decrypt(""))
                    }
                    clearAll()
                    return
                }

                // With 2 main and 3 backup entries, length is 5, and indices 2, 3 and 4 read
                // backup entries 0, 1 and 2.
                var length = infoList.size
                if (backupInfoList != null) {
                    length += backupInfoList.size
                }
                for (index in 0 until length) {
                    // entries past the main list come from the backup list
                    val isBackup: Boolean = index >= infoList.size
                    val info: AdSpaceConfig.InfoList =
                        if (isBackup && backupInfoList != null) backupInfoList[index - infoList.size] else infoList[index]
                    val followPriority = info.followPriority
                    val autoRefill = info.autoRefill
                    val timeout = info.timeout
                    val groupLoaders = ArrayList<AdLoader>()
                    val platforms = info.platformList
                    if (platforms != null) {
                        for (platformInfo in platforms) {
                            val platform = platformInfo.platform
                            if (platform != null) {
                                val platformId = platformInfo.platformId
                                // Duplicates are skipped only within the same group.
                                // findOrCreateLoader searches only the loaders from the previous
                                // build.
                                val found = groupLoaders.any { it.matchesLoader(platform, platformId) }
                                if (!found) {
                                    val loader = findOrCreateLoader(
                                        platform,
                                        platformId,
                                        spaceConfig!!.adConfigId,
                                        expTag
                                    )
                                    if (loader != null) {
                                        // A cacheTime of 0 or less keeps the loader's current
                                        // expiry.
                                        if (platformInfo.cacheTime > 0) {
                                            loader.setExpiryMinutes(
                                                platformInfo.cacheTime)
                                        }

                                        loader.setImpressionPolicy(platformInfo.interval, platformInfo.frequency)
                                        loader.setClickPolicy(platformInfo.clickInterval, platformInfo.clickFrequency)
                                        loader.setNoFillPolicy(platformInfo.noFillForbidTimes, platformInfo.noFillForbidHours)
                                        // clickAll stays null when no clickView list is given, and
                                        // then the binder is not touched for this loader. One
                                        // entry equal to the click-all key, ignoring case, makes
                                        // the whole view clickable and drops the collected
                                        // elements. Names that parseElement does not recognize are
                                        // skipped.
                                        var clickAll: Boolean? = null
                                        val elements = ArrayList<MaterialViewElement>()
                                        val clickViews = platformInfo.clickView
                                        if (clickViews != null && clickViews.isNotEmpty()) {
                                            clickAll = false
                                            for (clickView in clickViews) {
                                                if (AdSpaceConfig.PlatformList.getClickAllKey()
                                                        .equals(clickView, true)
                                                ) {
                                                    clickAll = true
                                                    elements.clear()
                                                    break
                                                }

                                                val elm = parseElement(clickView)
                                                if (elm != null) {
                                                    elements.add(elm)
                                                }
                                            }
                                        }

                                        if (clickAll != null) {
                                            elementBinder.bind(loader, elements, clickAll)
                                        }
                                        // Only main-group loaders take part in head bidding, and
                                        // only they receive the furionEcpm fallback.
                                        loader.setNotified(headBidding && !isBackup)
                                        if (headBidding && !isBackup) {
                                            loader.setFallbackEcpm(
                                                platformInfo.furionEcpm)
                                        }
                                        // The enabled flag comes straight from rbParticipator for
                                        // every platform entry.
                                        loader.enabled = platformInfo.rbParticipator
                                        groupLoaders.add(loader)
                                    }
                                }
                            }
                        }

                    }
                    newLoaders.addAll(groupLoaders)
                    val group =
                        if (spaceConfig.serialLoad && session?.requestType == MaterialRequestType.PRL) {
                            SequentialMaterialLoader(
                                slot, autoRefill, timeout, this,
                                groupLoaders, groupThreshold()
                            )
                        } else {
                            val recording = headBidding && !isBackup
                            AdLoadGroup(
                                slot, followPriority, autoRefill, timeout,
                                this, groupLoaders, groupThreshold(), recording
                            )
                        }

                    // Backup entries become refreshPending groups. showFirstGroup starts them at
                    // once and reportState treats them as the fallback.
                    group.refreshPending = isBackup
                    if (!isBackup) {
                        mainGroups.add(group)
                    }
                    else {
                        backupGroups.add(group)
                    }
                }

                // These are committed only after every entry has been built, so an exception
                // partway through leaves the earlier version and groups until the catch runs
                // clearAll.
                configVersion = spaceConfig.adConfigId
                joinEnabled = headBidding
                recordEvent(StringFog.decrypt(""))
                for (group in groups) {
                    group.release()
                }
                groups = ArrayList<AdLoadGroup>()
                groups.addAll(mainGroups)
                groups.addAll(backupGroups)
                loaders.removeAll(newLoaders)
                for (loader in loaders) {
                    loader.destroyAll()
                }
                loaders = CopyOnWriteArrayList(newLoaders)
                onConfigLoaded(spaceConfig)
                // This is the only place a local config clears the pending flag.
                configPending = false
            } catch (e2: Throwable) {
                // Any Throwable ends in clearAll, which sets configPending and configVersion 0, so
                // the next needsReloadPrivate is true.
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
            // With no config string at all, the existing groups and loaders stay as they are and
            // only the pending flag is raised.
            configPending = true
            recordEvent(StringFog.decrypt(""))
        }
    }

    /**
     * Sends the event name together with the slot id. Internal slots go through recordInternalData
     * and others through recordData, and nothing is sent when no data collector is set.
     */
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

    /**
     * Leaves the slot with no loaders or groups, version 0 and the pending flag set, so display
     * stays blocked until a config parses.
     */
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

    /**
     * A null config is stored as an empty JSON object, "{}". The auto-cache schedule is then
     * rebuilt from whatever is now stored.
     */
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

    /**
     * Matches the configured key names exactly and with case. The click-all key, by contrast, is
     * compared ignoring case. An unmatched name returns null and is skipped by the caller.
     */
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

    /**
     * Remote-enabled managers are never started here. Repeated calls within one request cycle are
     * ignored until loadRequested is reset.
     */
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

    /**
     * Reschedules auto-caching only when the state actually changes, so repeated pauses do
     * nothing.
     */
    fun pause() {
        if (!paused) {
            paused = true
            refreshAutoCache()
        }
    }

    /**
     * Like pause, this only acts on an actual change of state.
     */
    fun resume() {
        if (paused) {
            paused = false
            refreshAutoCache()
        }
    }

    /**
     * A test auto-cache config for the slot takes precedence. Otherwise the schedule is built from
     * the stored material config, parse errors are printed and ignored, and nothing happens
     * without a host context.
     */
    fun refreshAutoCache() {
        val sHostContext = ArmadaManager.sHostContext
        if (sHostContext != null) {
            if (CacheGroupConfig.isAutoCacheTestEnabled() && CacheGroupConfig.configMap()
                    .containsKey(slot.slotId)
            ) {
                val config: TestAutoCacheConfig? = CacheGroupConfig.configMap()[slot.slotId]
                if (config != null) {
                    val schedule = AutoCacheSchedule(config)
                    CacheScheduler.getInstance()
                        .setCacheConfig(sHostContext, slot.slotId, schedule, paused)
                }
            }
            else {
                val settings = manager.settings()
                val materialConfig: String? = settings?.getMaterialConfig(slot.slotId)
                if (!TextUtils.isEmpty(materialConfig)) {
                    try {
                        val spaceConfig = Gson().fromJson<AdSpaceConfig>(materialConfig, AdSpaceConfig::class.java)
                        val schedule = AutoCacheSchedule(spaceConfig)
                        CacheScheduler.getInstance()
                            .setCacheConfig(sHostContext, slot.slotId, schedule, paused)
                    } catch (e1: Throwable) {
                        e1.printStackTrace()
                    }

                }
            }

        }
    }

    /**
     * If the previous session is still loading, it stays and only takes over the new callback, so
     * callers must use the returned session. Otherwise the previous one is cancelled, the new one
     * starts its timer after delay, and the recent-material filter is cleared.
     */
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

    /**
     * Ignored while the current session is loading. Unlike attachSession, it neither starts the
     * new session's timer nor clears the dispatcher.
     */
    fun replaceSession(
        context: Context,
        session: MaterialLoadSession
    ) {
        val current = this.session
        if (current != null) {
            if (current.isLoading) {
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


    /**
     * After the rebuild and start, the first group is shown only when no reload is still needed.
     * Otherwise the session waits for applyConfigAndShow, retryDisplay, reportError or its own
     * timer.
     */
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


    /**
     * The session is first told how many groups exist. The first group in the list is started,
     * followed by every backup group, and an event is sent if the first group already holds items.
     * With no groups the session fails.
     */
    private fun showFirstGroup(context: Context) {
        if (ArmadaManager.sDebugMode) {
            AppLog.info(slot, StringFog.decrypt(""))
        }

        session?.onResponse(groups.size)
        if (groups.isNotEmpty()) {
            sendRequestInfo()
            val first = groups[0]
            val firstVisible = session?.isVisible ?: false
            val firstRequestType: MaterialRequestType = session?.requestType ?: MaterialRequestType.RT
            first.startLoad(context, firstVisible, firstRequestType, session?.params)
            session?.addMoreCount()
            for (group in groups) {
                if (group.refreshPending) {
                    val visible = session?.isVisible ?: false
                    val requestType: MaterialRequestType = session?.requestType ?: MaterialRequestType.RT
                    group.startLoad(context, visible, requestType, session?.params)
                }
            }
            if (first.itemCount > 0) {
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

            // An existing retry count, for example one parsed from the config, is kept. 8003 is
            // stored only when none has been set.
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

    /**
     * Creates a new nonce when none exists yet or when renew is true, and otherwise returns the
     * stored one.
     */
    private fun resolveSspId(renew: Boolean): String {
        var id = sspId
        if (id == null || renew) {
            id = DeviceInfoUtils.createNonce(slot.slotId)
            sspId = id
        }
        return id
    }

    /**
     * Starts the response timer and forces a fresh nonce, which sendResponseInfo will reuse.
     */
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

    /**
     * The adn field of the info carries the delivered count here, not the slot's adn. Response
     * time is measured from the last request, if one was sent.
     */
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

    /**
     * Only the current, still-loading session with at least one group resumes loading. Calls for
     * any other session are ignored.
     */
    fun onSessionChanged(changed: MaterialLoadSession) {
        val current = session
        if (changed === current && current != null && current.isLoading && groups.isNotEmpty()) {
            for (group in groups) {
                group.resumeLoading()
            }
        }
    }

    /**
     * Any pending timeout is cancelled first. Slots with adn above 1 are judged by counts instead.
     * Otherwise a cached main group means success, a cached backup group means backup success once
     * no main group is loading, and with nothing loading the session fails. FBD is used when every
     * loader reports loading and NF otherwise, and an empty loader list also gives FBD.
     */
    private fun reportState(retry: Boolean) {
        handler.removeCallbacks(timeoutRunnable)
        if (slot.adn > 1) {
            evaluateCounts(retry)
            return
        }

        var allLoading = 0
        var mainReady = 0
        var mainLoading = 0
        var mainGroup: AdLoadGroup? = null
        var backupReady = 0
        var backupGroup: AdLoadGroup? = null
        var backupLoading = 0
        // Later matches overwrite earlier ones, so with main groups A and B both cached, B is the
        // one reported.
        for (group in groups) {
            if (group.refreshPending) {
                if (group.hasCachedItem()) {
                    backupGroup = group
                    backupReady = 1
                }
                else if (group.loading) {
                    backupLoading = 1
                }

            }
            else if (group.hasCachedItem()) {
                mainGroup = group
                mainReady = 1
            }
            else if (group.loading) {
                mainLoading = 1
            }

        }
        if (mainReady != 0) {
            if (ArmadaManager.sDebugMode) {
                AppLog.error(
                    slot,
                    StringFog.decrypt("")
                )
            }

            val current = session
            if (current != null) {
                val indexOf = groups.indexOf(mainGroup)
                val itemCount = mainGroup?.itemCount ?: 0
                val lastIndex = mainGroup?.lastIndex ?: -1
                val lastName = mainGroup?.lastName ?: ""
                current.completeSuccess(retry, false, indexOf, itemCount, lastIndex, lastName)
            }

            sendResponseInfo(1)
        }
        else {
            if (mainLoading == 0 && backupReady != 0) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.error(
                        slot,
                        StringFog.decrypt("")
                    )
                }

                val current = session
                if (current != null) {
                    val indexOf = groups.indexOf(backupGroup)
                    val itemCount = backupGroup?.itemCount ?: 0
                    val lastIndex = backupGroup?.lastIndex ?: -1
                    val lastName = backupGroup?.lastName ?: ""
                    current.completeSuccess(retry, true, indexOf, itemCount, lastIndex, lastName)
                }

                sendResponseInfo(1)
            }
            else {
                if (mainLoading == 0 && backupLoading == 0) {
                    if (ArmadaManager.sDebugMode) {
                        AppLog.error(
                            slot,
                            StringFog.decrypt("")
                        )
                    }

                    // FBD only when every loader reports isLoading, otherwise NF
                    allLoading = 1
                    for (loader in loaders) {
                        if (!loader.isLoading()) {
                            allLoading = 0
                            break
                        }
                    }

                    if (allLoading == 0) {
                        ErrorCodeStore.setErrorCode(slot.slotId, MaterialErrorCode.NF)
                    }
                    else {
                        ErrorCodeStore.setErrorCode(
                            slot.slotId,
                            MaterialErrorCode.FBD
                        )
                    }

                    session?.notifyFailed(retry)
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

    /**
     * Counts available materials across all groups. A total above slot.adn finishes at once and
     * reports adn. A total of 0 or less fails only once nothing is loading. Any other total waits
     * for loading to stop. For adn 3, a total of 4 finishes immediately, while a total of 3 with a
     * group still loading waits.
     */
    fun evaluateCounts(retry: Boolean) {
        var backupLoading = false
        var mainLoading = false
        var backupCount = 0
        var mainCount = 0
        for (group in groups) {
            if (group.refreshPending) {
                backupCount += group.countAvailable()
                backupLoading = backupLoading or group.loading
            }
            else {
                mainCount += group.countAvailable()
                mainLoading = mainLoading or group.loading
            }

        }
        val total = backupCount + mainCount
        if (total > slot.adn) {
            session?.notifyFinished()
            sendResponseInfo(slot.adn)
            return
        }

        if (total <= 0) {
            if (backupLoading || mainLoading) {
                return
            }

            session?.notifyFailed(retry)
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
            if (backupLoading || mainLoading) {
                return
            }

            session?.notifyFinished()
            sendResponseInfo(total)
        }

    }

    /**
     * Forwards a group's progress only for groups in the current list and only while the session
     * is loading.
     */
    fun notifyGroupChanged(group: AdLoadGroup) {
        val indexOf = groups.indexOf(group)
        if (indexOf >= 0 && session?.isLoading == true) {
            session?.recordResult(
                group.refreshPending,
                indexOf,
                group.itemCount,
                group.currentIndex,
                group.currentName
            )
        }

    }

    /**
     * Groups that are no longer in the list, or a session that is not loading, are ignored.
     */
    fun notifyGroupRetry(group: AdLoadGroup, retry: Boolean) {
        if (groups.indexOf(group) >= 0 && session?.isLoading == true) {
            reportState(retry)
        }

    }

    /**
     * Advances only from main groups. When the next group is a main group that has not started, it
     * is started. Otherwise the timeout is armed with this group's timeoutSeconds, so 5 seconds
     * gives 5000 ms, and the same happens when this is the last group.
     */
    fun loadNextGroup(group: AdLoadGroup) {
        var indexOf = groups.indexOf(group)
        val sHostContext = ArmadaManager.sHostContext
        val current = session
        if (indexOf < 0 || current == null || !current.isLoading || group.refreshPending || sHostContext == null
        ) {
            return
        }

        if (indexOf < groups.size - 1) {
            indexOf++
            val next = groups[indexOf]
            if (!next.refreshPending && !next.hasStarted()) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.info(
                        slot,
                        StringFog.decrypt("")
                    )
                }

                next.startLoad(sHostContext, current.isVisible, current.requestType, current.params)
                current.addMoreCount()
                return
            }

            handler.postDelayed(timeoutRunnable, group.timeoutSeconds * 1000L)
            return
        }

        handler.postDelayed(timeoutRunnable, group.timeoutSeconds * 1000L)
    }

    /**
     * Unlike loadNextGroup, this also accepts backup groups and evaluates the state immediately
     * instead of arming the timeout when nothing new starts.
     */
    fun loadNextOrCheck(group: AdLoadGroup, retry: Boolean) {
        val indexOf = groups.indexOf(group)
        val sHostContext = ArmadaManager.sHostContext
        val current = session
        if (indexOf < 0 || current == null || !current.isLoading || sHostContext == null
        ) {
            return
        }

        var nextStarted = 0
        if (indexOf < groups.size - 1) {
            val next = groups[indexOf + 1]
            if (!next.refreshPending && !next.hasStarted()) {
                if (ArmadaManager.sDebugMode) {
                    AppLog.info(
                        slot,
                        StringFog.decrypt("")
                    )
                }

                next.startLoad(sHostContext, current.isVisible, current.requestType, current.params)
                current.addMoreCount()
                nextStarted = 1
            }

        }
        if (nextStarted == 0) {
            reportState(retry)
        }

    }

    /**
     * A backup group's non-retry action is forwarded only when no main group is still loading.
     * Every other action is forwarded directly.
     */
    fun onGroupAction(group: AdLoadGroup, retry: Boolean) {
        val indexOf = groups.indexOf(group)
        val current = session
        if (indexOf < 0 || current == null || !current.isLoading) {
            return
        }

        if (group.refreshPending && !retry) {
            var mainLoading = 0
            for (other in groups) {
                if (!other.refreshPending && other.loading) {
                    mainLoading = 1
                    break
                }

            }

            if (mainLoading == 0) {
                current.notifyMoreMaterial()
            }

            return
        }

        current.notifyMoreMaterial()
    }

    /**
     * Groups are searched in list order, so main groups are taken from before backups.
     */
    fun getFirstAvailableItem(): BaseMaterial? {
        for (group in groups) {
            val material = group.takeFirstAd()
            if (material != null) {
                return material
            }

        }

        return null
    }

    fun hasPreloadedGroup(): Boolean {
        for (group in groups) {
            if (group.hasCachedItem()) {
                return true
            }

        }

        return false
    }

    /**
     * Returns materials only when the manager's version is 0 or equals configVersion, and
     * otherwise an empty list. Each group is asked for the remaining amount, so with maxCount 3
     * and a first group returning 2, the next is asked for 1. The snapshot protects the loop if
     * groups is replaced meanwhile.
     */
    protected fun buildCoreGroups(context: Context, maxCount: Int): List<BaseMaterial> {
        val list = ArrayList<BaseMaterial>()
        val version = manager.versionOf(slot.slotId)
        if (version == 0 || version == configVersion) {
            val snapshot = ArrayList(groups)
            val size = snapshot.size
            for (index in 0 until size) {
                val group = snapshot[index]
                val materials = group.fetchAds(context, maxCount - list.size, elementBinder, dispatcher)
                for (material in materials) {
                    // Marks each material with whether it came from a backup group, with the total
                    // number of groups and with the index of its group.
                    material.setCached(group.refreshPending)
                    material.setFillCount(size)
                    material.setShowCount(index)
                }

                list.addAll(materials)
                if (list.size >= maxCount) {
                    break
                }

            }

        }
        else if (ArmadaManager.sDebugMode) {
            AppLog.error(
                slot,
                StringFog.decrypt("") + configVersion + StringFog.decrypt(
                    ""
                ) + version + StringFog.decrypt("")
            )
        }

        val joinedNames = joinNames()
        for (material in list) {
            material.setPlacementId(joinedNames)
        }

        return list
    }

    /**
     * Cancels the session and clears every loader's callback. The session reference itself is
     * kept.
     */
    fun resetSession() {
        val current = session
        if (current != null) {
            session?.cancel()
            for (loader in loaders) {
                loader.postCallback(null)
            }

        }

    }

    /**
     * Adds up maxPreloadCount over all loaders, whatever their type.
     */
    fun getCountTotal(): Int {
        var total = 0
        for (loader in loaders) {
            total += loader.maxPreloadCount
        }
        return total
    }

    /**
     * counts must hold at least four entries, at index 0 for embedded, 1 for strip, 2 for popup
     * and 3 for incentive. Notification loaders are not counted.
     */
    fun accumulateCounts(counts: IntArray) {
        for (loader in loaders) {
            val available: Int = loader.availableCount
            if (loader is EmbeddedMaterialLoader) {
                counts[0] += available
            }
            else if (loader is StripMaterialLoader) {
                counts[1] += available
            }
            else if (loader is PopupMaterialLoader) {
                counts[2] += available
            }
            else if (loader is IncentiveMaterialLoader) {
                counts[3] += available
            }

        }
    }

    /**
     * Destroys the strip loader with the smallest positive maxRequestTime, and does nothing when
     * no strip loader has one.
     */
    fun refreshFirstTimed() {
        var minTime: Long = Long.MAX_VALUE
        var loader: AdLoader? = null
        for (candidate in loaders) {
            if (candidate is StripMaterialLoader) {
                val time: Long = candidate.maxRequestTime
                if (time > 0L && time < minTime) {
                    minTime = time
                    loader = candidate
                }
            }
        }

        loader?.destroyAll()
    }

    /**
     * Receives the parsed local config, or null after a remote rebuild.
     */
    open fun onConfigLoaded(config: AdSpaceConfig?) {}

    /**
     * Passed to every group that reloadConfig builds. The default is 1.
     */
    protected open fun groupThreshold(): Int {
        return 1
    }

    companion object {
        /**
         * Placed between cache keys by joinNames.
         */
        private var separator: String = StringFog.decrypt("")
    }
}
