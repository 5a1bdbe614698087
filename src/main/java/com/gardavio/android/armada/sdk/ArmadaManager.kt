/*
 * Acts as the single coordinator of the material SDK: it holds the host and plugin contexts, the
 * platform list and one material source per slot index for each of five kinds (embedded, strip,
 * popup, incentive, notification). initialize must run first. It stores the contexts and settings,
 * starts ConfigLoadTask to prune the platform list in the background, and then schedules priority
 * sync, impression replay, session and lifecycle tracking. Once ConfigLoadTask finishes on the
 * main thread, every source gets the loader types that the remaining platforms offer, and sources
 * created later get them when they are built. Requests and fetches find the source by slot index,
 * check network and switches, and record outcomes through sDataCollect and ErrorCodeStore.
 */
package com.gardavio.android.armada.sdk

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Application
import android.app.PendingIntent
import android.content.ComponentCallbacks
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.text.format.Formatter
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.ChoicePlacement
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.IConfigAssist
import com.gardavio.android.armada.api.IEmbeddedMaterial
import com.gardavio.android.armada.api.IFunctionConfig
import com.gardavio.android.armada.api.IIncentiveMaterial
import com.gardavio.android.armada.api.IMaterial
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.api.INotificationMaterial
import com.gardavio.android.armada.api.IPopupMaterial
import com.gardavio.android.armada.api.IStripMaterial
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.api.ISwitchReferrerListener
import com.gardavio.android.armada.api.IUtility
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.api.MaterialTracker
import com.gardavio.android.armada.api.MaterialErrorCode
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.api.MaterialViewElement
import com.gardavio.android.armada.api.StripSize
import com.gardavio.android.armada.impl.ExceptionTrack
import com.gardavio.android.armada.impl.IFacebookEventLogger
import com.gardavio.android.armada.impl.IPlatform
import com.gardavio.android.armada.impl.IPopupDisplay
import com.gardavio.android.armada.sdk.config.FunctionConfig
import com.gardavio.android.armada.sdk.config.FunctionConfigUpdater
import com.gardavio.android.armada.sdk.impression.ImpressionDatabase
import com.gardavio.android.armada.sdk.impression.ImpressionMonitor
import com.gardavio.android.armada.sdk.impression.ImpressionState
import com.gardavio.android.armada.sdk.impression.ImpressionReporter
import com.gardavio.android.armada.sdk.policy.PolicyLimiter
import com.gardavio.android.armada.sdk.priority.PriorityManager
import com.gardavio.android.armada.sdk.switches.SwitchConfigManager
import com.gardavio.android.armada.sdk.switches.SwitchManager
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.ArmadaMaterialSettings
import com.gardavio.android.armada.utility.Clock
import com.gardavio.android.armada.utility.DeviceInfoUtils
import com.gardavio.android.armada.utility.SSPInfo
import org.json.JSONArray
import org.json.JSONException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import kotlin.math.max

/**
 * Implement of IArmadaManager.
 *
 * @see IArmadaManager
 */
class ArmadaManager private constructor(): IArmadaManager {

    /**
     * Configuration loading task.
     * */
    private inner class ConfigLoadTask: AsyncTask<IConfigAssist, Any, Any>() {

        /**
         * Runs off the main thread; only the first config assist passed to execute is used, and
         * the result is always null because onPostExecute reads shared state instead.
         */
        override fun doInBackground(vararg params: IConfigAssist): Any? {
            readAndApplyConfig(params[0])
            return null
        }

        /**
         * Reconciles mPlatforms with a JSON array of platform entries. Each entry names a platform
         * and an enabled flag. A matched platform is kept only if it is enabled and its
         * checkInitConfig accepts the entry. Every platform given to initialize must appear in the
         * array, or the names of the ones left over are thrown as an IllegalArgumentException.
         * With platforms A and B and the array [{A, enabled}, {B, disabled}], the list ends as
         * just A, provided A accepts its config.
         */
        private fun readAndApplyConfig(configAssist: IConfigAssist){
            var config: String? = null

            // Load configuration from configAssist
            sHostContext?.let { context ->
                config = configAssist.readConfig(context)
                (mPlatforms as MutableList<IPlatform>?)?.apply {
                    // A null or empty config leaves mPlatforms exactly as initialize set it, so
                    // every supplied platform stays active.
                    if (!TextUtils.isEmpty(config)) {
                        try {
                            val doc = JSONArray(config)
                            val newPlatforms = ArrayList<IPlatform>()
                            val existingPlatforms = ArrayList<IPlatform>()
                            for (i in 0 until doc.length()) {
                                val platformData = doc.getJSONObject(i)
                                // Entry fields are read with getString and getBoolean, so an entry
                                // that lacks either key raises JSONException and ends up in the
                                // catch below.
                                val platformName = platformData.getString(StringFog.decrypt(""))
                                val enabled =
                                    platformData.getBoolean(StringFog.decrypt(""))
                                if (!TextUtils.isEmpty(platformName)) {
                                    // Linear search over the current list; break stops at the
                                    // first platform with that name, so if two platforms share a
                                    // name only the first is ever matched.
                                    for (platform in this) {
                                        if (platform.getPlatformName() == platformName) {
                                            existingPlatforms.add(platform)
                                            if (enabled) {
                                                if (platform.checkInitConfig(
                                                        context,
                                                        platformData
                                                    )
                                                ) {
                                                    newPlatforms.add(platform)
                                                }
                                            }
                                            break
                                        }
                                    }
                                }
                            }
                            // Locks on the platform list itself, the same monitor that the
                            // sourceName variant of setClickableView takes when it copies the
                            // list, so that reader never sees the list half rebuilt.
                            synchronized(this) {
                                removeAll(existingPlatforms)
                                // Whatever is still in the list after removing the matched
                                // platforms was never named in the config, which the code treats
                                // as an error rather than silently dropping it.
                                if (isNotEmpty()) {
                                    var missed = StringFog.decrypt("")
                                    for (platform in this) {
                                        missed += platform.getPlatformName() + " "
                                    }
                                    throw IllegalArgumentException(missed)
                                }
                                // The list now holds only the enabled platforms that passed
                                // checkInitConfig, in config order; a platform that was disabled
                                // or rejected is gone for the rest of the process.
                                addAll(newPlatforms)
                            }
                        } catch (ignore: JSONException) {
                            // Any JSON parse or field error is rethrown as
                            // IllegalArgumentException, so a malformed config is not silently
                            // ignored.
                            throw IllegalArgumentException(StringFog.decrypt(""))
                        }
                    }
                }
            }
        }

        /**
         * Runs on the main thread after the background step. It pushes the fresh loader type sets
         * to every source created so far, because those sources were built while sInitConfigReady
         * was still false and got no types then.
         */
        override fun onPostExecute(result: Any?) {

            val embeddedTypes = getEmbeddedTypes()
            val stripTypes = getStripTypes()
            val popupTypes = getPopupTypes()
            val incentiveTypes = getIncentiveTypes()
            val notificationTypes = getNotificationTypes()

            mEmbeddedSources.forEach {
                it.value.applyLoaderTypes(embeddedTypes)
            }

            mStripSources.forEach {
                it.value.applyLoaderTypes(stripTypes)
            }

            mPopupSources.forEach {
                it.value.applyLoaderTypes(popupTypes)
            }

            mIncentiveSources.forEach {
                it.value.applyLoaderTypes(incentiveTypes)
            }
            mNotificationSources.forEach {
                it.value.applyLoaderTypes(notificationTypes)
            }

            // Set last so that create*Source calls after this point apply types themselves instead
            // of waiting for this method.
            sInitConfigReady = true
        }
    }

    /**
     * Registered on the host Application in initialize, so low-memory signals reach the manager
     * even when no activity is tracking them.
     */
    class ComponentMemoryCallbacks: ComponentCallbacks {

        override fun onConfigurationChanged(newConfig: Configuration) {
            // Do nothing.
        }

        /**
         * First reports the manager's cached item total, then forwards the signal to
         * ExceptionTrack.
         */
        override fun onLowMemory() {
            getInstance().onLowMemory()
            ExceptionTrack.onLowMemory()
        }
    }

    companion object {

        /**
         * Slots in the four-element counts array that each source fills in recordCacheCount.
         */
        const val NATIVE_INDEX = 0
        const val BANNER_INDEX = 1
        const val INTERSTITIAL_INDEX = 2
        const val REWARD_INDEX = 3

        /**
         * CACHED_BANNER_COUNT is the item total above which onBannerAdCached refreshes a source;
         * LOADING_BANNER_COUNT caps concurrent banner loads in allowBannerAdLoad.
         */
        const val CACHED_BANNER_COUNT = 3 // 缓存Banner数量
        const val LOADING_BANNER_COUNT = 3 // 预加载Banner数量

        @JvmField
        var sHostContext: Context? = null

        @JvmField
        var sPluginContext: Context? = null

        @JvmField
        var sDebugMode = false

        @JvmField
        var sInitialized = false

        @JvmField
        var sSettings: IMaterialSettings? = null

        @JvmField
        var sDataCollect: IArmadaDataCollector? = null

        @JvmField
        var sUtility: IUtility? = null

        var sFBEventLogger: IFacebookEventLogger? = null

        @JvmField
        var sFunctionConfigUpdater: FunctionConfigUpdater? = null

        @JvmField
        var sPolicyControl: PolicyLimiter? = null

        /**
         * False until ConfigLoadTask's onPostExecute has run; create*Source checks it to decide
         * whether to apply loader types at once.
         */
        private var sInitConfigReady = false

        private var sMainHandler: Handler? = null

        @JvmField
        var sPopupDisplay: IPopupDisplay? = null

        var limitByType = false

        @JvmField
        var randomAutoCache = true

        /**
         * Upper bound in milliseconds for the random delay in syncPriorityData, which spreads the
         * first priority update over zero to six seconds.
         */
        private var SYNC_APP_PRIORITY_DELAY = 6 * 1000L
        private var PKG_WEBVIEW = StringFog.decrypt("")
        private var sWebViewVersionCode = 0
        private var sWebViewVersionName = ""

        /**
         * Created eagerly with the companion, so getInstance always returns the same object and
         * the private constructor keeps others from building one.
         */
        @JvmStatic
        private val instance = ArmadaManager()

        @JvmStatic
        fun getInstance() = instance
    }

    /**
     * Embedded sources accept a platform's embedded, strip and special strip types. Iterating a
     * copy of the list keeps this safe from ConcurrentModificationException if ConfigLoadTask
     * replaces the contents meanwhile, and the HashSet drops a type offered by more than one
     * platform.
     */
    private fun getEmbeddedTypes(): Set<IMaterialLoaderType> {
        val embeddedTypes = HashSet<IMaterialLoaderType>()
        mPlatforms?.apply {
            for (platform in ArrayList(this)){
                platform.getEmbeddedType()?.apply {
                    embeddedTypes.add(this)
                }
                platform.getStripType()?.apply {
                    embeddedTypes.add(this)
                }
                platform.getSpecialStripType()?.apply {
                    embeddedTypes.add(this)
                }
            }
        }

        return embeddedTypes
    }

    /**
     * Strip sources take only the strip and special strip types, a subset of what embedded sources
     * get.
     */
    private fun getStripTypes(): Set<IMaterialLoaderType> {
        val stripTypes = HashSet<IMaterialLoaderType>()
        mPlatforms?.apply {
            for (platform in ArrayList(this)){
                platform.getStripType()?.apply {
                    stripTypes.add(this)
                }
                platform.getSpecialStripType()?.apply {
                    stripTypes.add(this)
                }
            }
        }

        return stripTypes
    }

    /**
     * Popup sources take the widest set: embedded, both strip kinds, popup and incentive types.
     */
    private fun getPopupTypes(): Set<IMaterialLoaderType> {
        val popupTypes = HashSet<IMaterialLoaderType>()
        mPlatforms?.apply {
            for (platform in ArrayList(this)){
                platform.getEmbeddedType()?.apply {
                    popupTypes.add(this)
                }
                platform.getStripType()?.apply {
                    popupTypes.add(this)
                }
                platform.getSpecialStripType()?.apply {
                    popupTypes.add(this)
                }
                platform.getPopupType()?.apply {
                    popupTypes.add(this)
                }
                platform.getIncentiveType()?.apply {
                    popupTypes.add(this)
                }
            }
        }

        return popupTypes
    }

    /**
     * Incentive sources take only incentive types, and notification sources below take only
     * notification types; a platform returning null for a kind adds nothing.
     */
    private fun getIncentiveTypes(): Set<IMaterialLoaderType> {
        val incentiveTypes = HashSet<IMaterialLoaderType>()
        mPlatforms?.apply {
            for (platform in ArrayList(this)) {
                platform.getIncentiveType()?.apply {
                    incentiveTypes.add(this)
                }
            }
        }

        return incentiveTypes
    }

    private fun getNotificationTypes(): Set<IMaterialLoaderType> {
        val notificationTypes = HashSet<IMaterialLoaderType>()

        mPlatforms?.apply {
            for (platform in ArrayList(this)) {
                platform.getNotificationType()?.apply {
                    notificationTypes.add(this)
                }
            }
        }

        return notificationTypes
    }

    /**
     * 获取内插广告位列表
     * */
    fun getSwitchIds(): ArrayList<Int> {
        // Returns a copy, so callers can change the list without touching mInternalSpaces.
        return ArrayList<Int>().apply {
            addAll(mInternalSpaces)
        }
    }

    /**
     * Number of banner loads in flight; raised by allowBannerAdLoad and lowered by
     * onBannerAdFailed and onBannerAdCached.
     */
    private var mLoadingBannerCount = 0

    // 当前已经加载成功的广告
    private val mAdBank = ConcurrentHashMap<Long, IMaterial>()

    /**
     * Set once by initialize and then pruned in place by ConfigLoadTask, which casts it to
     * MutableList, so the list passed in must be mutable.
     */
    private var mPlatforms: List<IPlatform>? = null

    private var mPopupLifeCycleTracker: ActivityLifecycleTracker? = null

    /**
     * One listener per space; registering again for the same space replaces the earlier listener.
     */
    private val mSwitchListeners = HashMap<Int, ISwitchListener>()

    // 内插前插插屏广告位配置
    private val mInternalSpaces = CopyOnWriteArraySet<Int>()

    /**
     * A HashSet, so adding the same listener twice still yields a single onReferrerUpdated call
     * per update.
     */
    private val mSwitchReferrerListeners = HashSet<ISwitchReferrerListener>()

    /**
     * Non-null only when the utility reported optional usage enabled during initialize.
     */
    internal var lifeRecorder: MaterialLifeRecorder? = null

    /**
     * Built on first use and requires sPluginContext to be set, so triggerAutoCache must not run
     * before initialize.
     */
    private val mAutoCacheHandler by lazy { AutoCacheHandler(sPluginContext!!) }

    /**
     * Per-slot request parameters stored by addRequestParam; the map stored is the caller's own
     * object.
     */
    private val mExtraParams = HashMap<Int, MutableMap<String, String>>()
    /**
     * Each source map is keyed by slot index and filled only by the matching create*Source call;
     * findAdsSource searches all five maps.
     */
    private val mEmbeddedSources = ConcurrentHashMap<Int, CachedAdSource>()

    private val mPopupSources = ConcurrentHashMap<Int, WrappedItemSource>()

    private val mStripSources = ConcurrentHashMap<Int, StripSource>()

    private val mIncentiveSources = ConcurrentHashMap<Int, FirstAdProvider>()

    private val mNotificationSources = ConcurrentHashMap<Int, SingleItemSource>()

    private val mAppsPriorityHelper = PriorityManager()

    /**
     * Convenience overload that supplies an ArmadaMaterialSettings built on the plugin context.
     */
    fun initialize(
        hostContext: Context, pluginContext: Context,
        platforms: List<IPlatform>, dataCollect: IArmadaDataCollector,
        utility: IUtility
    ) {

        initialize(
            hostContext, pluginContext,
            platforms, ArmadaMaterialSettings(pluginContext), dataCollect,
            utility
        )
    }

    /**
     * 初始化函数
     *
     * @param hostContext   Application Context
     * @param pluginContext Plugin Application Context
     * @param platforms      平台列表
     * @param settings      SharedSettings
     * @param dataCollect   数据收集类
     */
    fun initialize(
        hostContext: Context,
        pluginContext: Context, platforms: List<IPlatform>,
        settings: IMaterialSettings?, dataCollect: IArmadaDataCollector, utility: IUtility
    ) {

        // Makes initialize run once per process; later calls with different contexts or platforms
        // are ignored.
        if (sInitialized) {
            return
        }

        // The contexts and platform list must be stored before ConfigLoadTask starts, because its
        // background step reads sHostContext and mPlatforms.
        sHostContext = hostContext
        sPluginContext = pluginContext
        mPlatforms = platforms

        // Track memory
        (hostContext as? Application)?.apply {
            registerComponentCallbacks(ComponentMemoryCallbacks())

            // 获取Activity生命周期回调函数
            trackInterstitialActivity(this)
        }

        // 默认加载本地配置
        var localConfig = utility.getConfigAssist()
        // Without a config assist from the utility, config is read through AssetConfigReader.
        if (localConfig == null) {
            localConfig =
                AssetConfigReader()
        }

        // Runs asynchronously, so sources created right after initialize may briefly have no
        // loader types until onPostExecute fills them in.
        ConfigLoadTask().execute(localConfig)

        // sSettings must be non-null before the updater and limiter below, which dereference it
        // with !!.
        if (null != settings) {
            sSettings = settings
        } else {
            sSettings = ArmadaMaterialSettings(pluginContext)
        }


        sFunctionConfigUpdater = FunctionConfigUpdater(sSettings!!)
        sDataCollect = dataCollect
        sUtility = utility

        sPolicyControl = PolicyLimiter(hostContext, sSettings!!)
        sMainHandler = Handler(hostContext.mainLooper)

        // When the host's version code differs from the stored current one, the old value is moved
        // to last and the new one becomes current. For example, stored 12 with host 13 leaves last
        // 12 and current 13; an unchanged version writes nothing.
        if (!TextUtils.equals(
                sSettings?.getCurrentVersionCode(),
                utility.getVersionCode()
            )
        ) {
            sSettings!!.setLastVersionCode(sSettings?.getCurrentVersionCode())
            sSettings!!.setCurrentVersionCode(utility.getVersionCode())
        }

        // Must run after sSettings is set, since the version checks read and write it.
        checkArmadaVersion()

        // Switch config is checked before priority sync and impression replay are started.
        SwitchManager.checkSwitchConfig()
        syncPriorityData()

        initImpression(hostContext)
        initSessionTracker()
        initArmadaLifecycle()

        // The recorder is flushed once at startup before it is published through lifeRecorder.
        if (utility.optionalUsageEnabled()) {
            val recorder =
                MaterialLifeRecorder(sSettings!!, sDataCollect!!)
            recorder.flush()

            lifeRecorder = recorder
        }

        // Set only after every step above, so a throw partway through leaves the flag false and a
        // later call runs initialize again.
        sInitialized = true
    }

    /**
     * Replays impressions persisted by an earlier run. It opens the database, reports each stored
     * state with false as the second argument, then deletes all rows so none is reported twice.
     * The monitor is registered only when the host context is an Application.
     */
    private fun initImpression(hostContext: Context?) {
        ImpressionDatabase.getInstance().open(hostContext)
        if (hostContext is Application) {
            ImpressionMonitor.getInstance()
                .register(hostContext)
        }

        val impressions: List<ImpressionState> =
            ImpressionDatabase.getInstance().getAll()

        for (state in impressions) {
            ImpressionReporter.report(state, false)
        }

        ImpressionDatabase.getInstance().deleteAll()
    }

    private fun initSessionTracker() {
        if(sHostContext is Application) {
            SessionTracker.instance
                .register(sHostContext as Application)
        }
    }

    private fun initArmadaLifecycle() {
        if(sHostContext is Application) {
            ArmadaLifecycle.instance
                .register(sHostContext as Application)
        }
    }

    /**
     * The delay is Math.random() times 6000 and truncated, so for example 0.5 gives 3000 ms.
     * Without a main handler, which initialize creates, nothing is scheduled.
     */
    private fun syncPriorityData() {
        val delay = (Math.random() * SYNC_APP_PRIORITY_DELAY).toLong()
        sMainHandler?.postDelayed({
            mAppsPriorityHelper.startPriorityUpdate()
        }, delay)
    }

    private fun trackInterstitialActivity(application: Application) {
        mPopupLifeCycleTracker = ActivityLifecycleTracker()
        application.registerActivityLifecycleCallbacks(mPopupLifeCycleTracker)
    }

    /**
     * False when no lifecycle tracker exists, which happens when the host context was not an
     * Application.
     */
    override fun isPopupShowing(): Boolean {
        return mPopupLifeCycleTracker?.hasActiveTracker()?: false
    }

    /**
     * With no tracker every space is allowed; otherwise the tracker decides per space.
     */
    fun allowPopupMaterial(adSpaceId: Int): Boolean {
        return mPopupLifeCycleTracker?.isAllowed(adSpaceId)?: true
    }

    /**
     * Takes the later of the two stored timestamps, treating missing settings as 0.
     */
    override fun getSwitchConfigVersionTimestamp(): Long {
        return max(
            (sSettings?.getSwitchConfigVersionTimestamp() ?: 0).toLong(),
            (sSettings?.getSwitchConfigConfigTimestamp() ?: 0).toLong()
        )
    }

    /**
     * A stored last version below 544, or none read as 0, clears the stored config; the version is
     * then always written as 620.
     */
    private fun checkArmadaVersion() {
        if ((sSettings?.getLastArmadaVersionCode() ?: 0) < 544) {
            sSettings?.clearArmadaConfig()
        }

        sSettings?.setArmadaVersionCode(620)
    }

    override fun createEmbeddedSource(slotIndex: Int, capacity: Int) {
        createEmbeddedSource(slotIndex, capacity, null)
    }

    /**
     * Idempotent per slot: a second call for the same index keeps the first source and ignores the
     * new capacity and extra. Capacity goes to the slot through setAdn.
     */
    override fun createEmbeddedSource(slotIndex: Int, capacity: Int, extra: StripSize?) {
        if (!mEmbeddedSources.containsKey(slotIndex)) {
            val slotConfig = AdSlot(slotIndex)

            extra?.apply {
                slotConfig.setExtra(this)
            }

            slotConfig.setAdn(capacity)
            val embeddedSource =
                CachedAdSource(slotConfig)

            // Before config is ready the source gets no types here; onPostExecute supplies them
            // later.
            if (sInitConfigReady) {
                embeddedSource.applyLoaderTypes(getEmbeddedTypes())
            }

            mEmbeddedSources[slotIndex] = embeddedSource
            // Auto caching starts as soon as the source is registered, even if it has no loader
            // types yet.
            embeddedSource.refreshAutoCache()
        }
    }

    override fun createPopupSource(slotIndex: Int) {
        createPopupSource(slotIndex, null)
    }

    /**
     * Same pattern as the embedded case, but the popup type set is used and no capacity is set on
     * the slot.
     */
    override fun createPopupSource(slotIndex: Int, extra: StripSize?) {
        if (!mPopupSources.containsKey(slotIndex)) {

            val slotConfig = AdSlot(slotIndex)
            val popupSource =
                WrappedItemSource(slotConfig)

            extra?.apply {
                slotConfig.setExtra(this)
            }

            if (sInitConfigReady) {
                popupSource.applyLoaderTypes(getPopupTypes())
            }

            mPopupSources[slotIndex] = popupSource
            popupSource.refreshAutoCache()
        }
    }

    override fun createStripSource(slotIndex: Int) {
        if (!mStripSources.containsKey(slotIndex)) {

            val slotConfig = AdSlot(slotIndex)
            val stripSource =
                StripSource(slotConfig)

            if (sInitConfigReady) {
                stripSource.applyLoaderTypes(getStripTypes())
            }

            mStripSources[slotIndex] = stripSource
            stripSource.refreshAutoCache()
        }
    }

    override fun createIncentiveSource(slotIndex: Int) {
        if (!mIncentiveSources.containsKey(slotIndex)) {
            val slotConfig = AdSlot(slotIndex)
            val incentiveSource = FirstAdProvider(slotConfig)

            if (sInitConfigReady) {
                incentiveSource.applyLoaderTypes(getIncentiveTypes())
            }

            mIncentiveSources[slotIndex] = incentiveSource
            incentiveSource.refreshAutoCache()
        }
    }

    /**
     * Unlike the other kinds, a notification source is registered without a refreshAutoCache call.
     */
    override fun createNotificationSource(slotIndex: Int) {
        if(!mNotificationSources.containsKey(slotIndex)){
            val slotConfig = AdSlot(slotIndex)
            val notificationSource = SingleItemSource(slotConfig)

            if (sInitConfigReady) {
                notificationSource.applyLoaderTypes(getNotificationTypes())
            }

            mNotificationSources[slotIndex] = notificationSource
        }
    }

    /**
     * Does nothing when no source of any kind exists for the slot, so the internal set only ever
     * names slots that had a source when this was called.
     */
    override fun setInternalSpace(slotIndex: Int, internal: Boolean) {
        findAdsSource(slotIndex)?.run {
            slot.setInternal(internal)

            if (internal) {
                mInternalSpaces.add(slotIndex)
            } else {
                mInternalSpaces.remove(slotIndex)
            }
        }
    }

    override fun isInternalSpace(slotIndex: Int): Boolean {
        return mInternalSpaces.contains(slotIndex)
    }

    override fun setChoicePlacement(slotIndex: Int, choicePlacement: ChoicePlacement) {
        findAdsSource(slotIndex)?.run {
            slot.setChoicePlacement(choicePlacement)
        }
    }

    /**
     * Checks the maps in a fixed order and lets each later hit override, so if one index exists in
     * several maps the winner is notification, then incentive, popup, strip, embedded. For
     * example, slot 5 present as both embedded and popup returns the popup source.
     */
    fun findAdsSource(slotIndex: Int): AdSourceBase? {
        var source: AdSourceBase? = mEmbeddedSources[slotIndex]

        if (mStripSources.containsKey(slotIndex)) {
            source = mStripSources[slotIndex]
        }

        if (mPopupSources.containsKey(slotIndex)) {
            source = mPopupSources[slotIndex]
        }

        if (mIncentiveSources.containsKey(slotIndex)) {
            source = mIncentiveSources[slotIndex]
        }

        if (mNotificationSources.containsKey(slotIndex)) {
            source = mNotificationSources[slotIndex]
        }

        return source
    }

    private fun findEmbeddedSource(slotIndex: Int): CachedAdSource? {
        return mEmbeddedSources[slotIndex]
    }

    private fun findPopupSource(slotIndex: Int): WrappedItemSource? {
        return mPopupSources[slotIndex]
    }

    private fun findStripSource(slotIndex: Int): StripSource? {
        return mStripSources[slotIndex]
    }

    private fun findIncentiveSource(slotIndex: Int): FirstAdProvider? {
        return mIncentiveSources[slotIndex]
    }

    private fun findNotificationSource(slotIndex: Int): SingleItemSource? {
        return mNotificationSources[slotIndex]
    }

    /**
     * Defaults the config version to 0 and the request type to RT through the overloads below.
     */
    override fun requestMaterial(slotIndex: Int, callBack: LoadMaterialCallBack?) {
        requestMaterial(slotIndex, callBack, 0)
    }

    /**
     * Central request path. It records the request, clears the slot's error code, creates a
     * tracker if none exists and builds a session. It then rejects AT and RF types, fails with NT
     * on a poor network, fails with MM when switches forbid loading or memory is low, and
     * otherwise attaches the session to the slot's source. A slot without a source fails with TU.
     */
    override fun requestMaterial(
        slotIndex: Int, callBack: LoadMaterialCallBack?,
        configVersion: Long, type: MaterialRequestType, bundle: Map<String, Any?>?
    ) {

        val data = HashMap<String, Any>()
        data[StringFog.decrypt("")] = slotIndex
        sDataCollect?.recordData(StringFog.decrypt(""), data)

        // Clearing first means a later getMaterialErrorCode reflects only this request's outcome.
        ErrorCodeStore.clear(slotIndex)
        if (MaterialTracker.getMaterialTracker(slotIndex) == null) {
            MaterialTracker.addMaterialTracker(MaterialTracker().apply { materialSpace = slotIndex; requestTime = System.currentTimeMillis() })
        }

        val loadSession = MaterialLoadSession(
            slotIndex
        )

        loadSession.callback = callBack
        loadSession.requestType = type

        // Null values are dropped while copying, so a bundle of a to 1 and b to null adds only a
        // to 1.
        bundle?.apply {
            loadSession.params.putAll(mapNotNull { (k, v) -> v?.let { k to it } })
        }

        // These two types are rejected only after the error code was cleared and the tracker
        // created.
        if (MaterialRequestType.AT == type || MaterialRequestType.RF == type) {
            throw IllegalArgumentException(StringFog.decrypt(""))
        }

        // Here the session is notified of failure after the tracker records the error; in the
        // forbidden branch below the order is reversed.
        if (!DeviceInfoUtils.isWifiOrNot2G(sHostContext)) {
            ErrorCodeStore.setErrorCode(
                slotIndex,
                MaterialErrorCode.NT
            )

            MaterialTracker.getMaterialTracker(slotIndex)?.also {
                it.setErrorTime(System.currentTimeMillis())
                it.setErrorReason(StringFog.decrypt(""))
                if (sUtility?.optionalUsageEnabled() == true) {
                    sDataCollect?.recordData(it.getDataPath(), it.toDataMap())
                }
            }

            loadSession.notifyFailed(false)
            return
        }

        // The tracker records the error data only when optional usage is enabled, but the error
        // code is set either way.
        if (SwitchManager.isForbidden()) {
            ErrorCodeStore.setErrorCode(
                slotIndex,
                MaterialErrorCode.MM
            )

            loadSession.notifyFailed(false)

            MaterialTracker.getMaterialTracker(slotIndex)?.also {
                it.setErrorTime(System.currentTimeMillis())
                it.setErrorReason(StringFog.decrypt(""))
                if (sUtility?.optionalUsageEnabled() == true) {
                    sDataCollect?.recordData(it.getDataPath(), it.toDataMap())
                }
            }
            return
        }

        // Memory stats are reported only on API 16 or later, yet the low-memory check below runs
        // on any level where the system service exists.
        val activityManager =
            sHostContext?.getSystemService(StringFog.decrypt("")) as ActivityManager?
        if (null != activityManager) {
            val memoryInfo = ActivityManager.MemoryInfo()
            activityManager.getMemoryInfo(memoryInfo)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                val params = HashMap<String, Any>()
                params[StringFog.decrypt("")] =
                    Formatter.formatFileSize(
                        sHostContext,
                        memoryInfo.availMem
                    )
                params[StringFog.decrypt("")] =
                    Formatter.formatFileSize(
                        sHostContext,
                        memoryInfo.totalMem
                    )
                params[StringFog.decrypt("")] = memoryInfo.lowMemory
                sDataCollect?.recordData(StringFog.decrypt(""), params)
            }
            // On low memory the callback is called directly rather than through the session's
            // notifyFailed.
            if (memoryInfo.lowMemory) {
                ErrorCodeStore.setErrorCode(
                    slotIndex,
                    MaterialErrorCode.MM
                )
                callBack?.onFailed()
                return
            }
        }

        // If sHostContext is null the session is never attached and no failure is reported.
        val source = findAdsSource(slotIndex)
        if (source != null) {
            sHostContext?.also {
                source.attachSession(it, loadSession, configVersion)
            }
        } else {

            if (sDebugMode) {
                AppLog.error(
                    AdSlot(
                        slotIndex
                    ), StringFog.decrypt("")
                )
            }

            loadSession.putData(StringFog.decrypt(""), true)
            ErrorCodeStore.setErrorCode(
                slotIndex,
                MaterialErrorCode.TU
            )

            loadSession.notifyFailed(false)
        }
    }

    override fun requestMaterial(
        slotIndex: Int,
        callBack: LoadMaterialCallBack?,
        type: MaterialRequestType,
        bundle: Map<String, Any?>?
    ) {

        requestMaterial(slotIndex, callBack, 0, type, bundle)
    }

    override fun requestMaterial(
        slotIndex: Int, callBack: LoadMaterialCallBack?,
        configVersion: Long
    ) {

        requestMaterial(slotIndex, callBack, configVersion, MaterialRequestType.RT, null)
    }

    // AutoCache Logic
    fun triggerAutoCache(context: Context, slotIndex: Int) {
        // Hands the slot to the lazily created auto cache handler; the context argument is not
        // passed on.
        mAutoCacheHandler.scheduleRequest(
            slotIndex
        )
    }

    /**
     * Records the access even when the slot has no source; a missing source reports false.
     */
    override fun hasCache(slotIndex: Int): Boolean {

        CacheStateRecorder.recordAccess(slotIndex)

        val source = findAdsSource(slotIndex)
        return (source?.hasPreloadedGroup())?: false
    }

    /**
     * Returns null when there is no host context, the network is neither Wi-Fi nor better than 2G,
     * or the slot has no embedded source. After taking ads it asks CacheScheduler to refill the
     * slot.
     */
    override fun fetchEmbeddedMaterial(slotIndex: Int): List<IEmbeddedMaterial>? {
        sHostContext?.also {

            if(!DeviceInfoUtils.isWifiOrNot2G(it)){
                return null
            }

            val source = findEmbeddedSource(slotIndex)

            if (source != null) {
                val ads = source.loadAds(it)
                if (sDebugMode) {
                    AppLog.info(source.slot, StringFog.decrypt(""))
                }

                CacheScheduler.getInstance().runAutoCache(it, slotIndex)

                // The source's ads are copied into a new list, so the caller cannot change the
                // collection the source returned.
                return ArrayList<IEmbeddedMaterial>().apply {
                    addAll(ads)
                }
            }
        }

        return null
    }

    /**
     * Same flow as the overload above, but passes widgetSize to loadAds.
     */
    override fun fetchEmbeddedMaterial(
        slotIndex: Int,
        widgetSize: Int
    ): List<IEmbeddedMaterial>? {
        sHostContext?.let { it ->

            if(!DeviceInfoUtils.isWifiOrNot2G(it)){
                return null
            }

            val source = findEmbeddedSource(slotIndex)
            if (source != null) {
                val ads = source.loadAds(it, widgetSize)
                if (sDebugMode) {
                    AppLog.info(
                        AdSlot(
                            slotIndex
                        ), StringFog.decrypt("")
                    )
                }

                CacheScheduler.getInstance().runAutoCache(it, slotIndex)

                return ArrayList<IEmbeddedMaterial>().apply {
                    addAll(ads)
                }
            }
        }
        return null
    }

    /**
     * Takes one popup item from the slot's source and triggers auto cache; null for the same
     * reasons as the embedded fetch.
     */
    override fun fetchPopupMaterial(slotIndex: Int): IPopupMaterial? {
        sHostContext?.let { it ->

            if(!DeviceInfoUtils.isWifiOrNot2G(it)){
                return null
            }

            val source = findPopupSource(slotIndex)
            if (source != null) {
                val ad = source.postDisplay(it)
                if (sDebugMode) {
                    AppLog.info(
                        AdSlot(
                            slotIndex
                        ), StringFog.decrypt("")
                    )
                }

                CacheScheduler.getInstance().runAutoCache(it, slotIndex)

                return ad
            }
        }

        return null
    }

    /**
     * Strip counterpart of fetchPopupMaterial, using the strip map only.
     */
    override fun fetchStripMaterial(slotIndex: Int): IStripMaterial? {
        sHostContext?.let { it ->

            if(!DeviceInfoUtils.isWifiOrNot2G(it)){
                return null
            }

            val source = findStripSource(slotIndex)

            if (source != null) {
                val ad = source.postDisplay(it)
                if (sDebugMode) {
                    AppLog.info(
                        AdSlot(
                            slotIndex
                        ), StringFog.decrypt("")
                    )
                }

                CacheScheduler.getInstance().runAutoCache(it, slotIndex)

                return ad
            }
        }

        return null
    }

    /**
     * Notification counterpart; only the notification map is consulted, even if another kind has a
     * source at this index.
     */
    override fun fetchNotificationMaterial(slotIndex: Int): INotificationMaterial? {
        sHostContext?.let { context ->

            if (!DeviceInfoUtils.isWifiOrNot2G(context)) {
                return null
            }

            val source = findNotificationSource(slotIndex)

            if (source != null) {
                val material = source.postDisplay(context)
                if (sDebugMode) {
                    AppLog.info(
                        AdSlot(
                            slotIndex
                        ), StringFog.decrypt("")
                    )
                }

                CacheScheduler.getInstance().runAutoCache(context, slotIndex)

                return material
            }
        }

        return null
    }

    /**
     * Incentive counterpart of the fetch methods, using the incentive map only.
     */
    override fun fetchIncentiveMaterial(slotIndex: Int): IIncentiveMaterial? {
        sHostContext?.let { it ->

            if(!DeviceInfoUtils.isWifiOrNot2G(it)){
                return null
            }

            val source = findIncentiveSource(slotIndex)

            if (source != null) {
                val ad = source.postDisplay(it)
                if (sDebugMode) {
                    AppLog.info(
                        AdSlot(
                            slotIndex
                        ), StringFog.decrypt("")
                    )
                }

                CacheScheduler.getInstance().runAutoCache(it, slotIndex)

                return ad
            }
        }

        return null
    }

    /**
     * A second deposit under the same id replaces the first.
     */
    override fun depositMaterial(id: Long, material: IMaterial) {
        mAdBank[id] = material
    }

    /**
     * Removes on read, so each deposited material can be withdrawn at most once; a second call
     * returns null.
     */
    override fun withDrawMaterial(id: Long): IMaterial? {
        return mAdBank.remove(id)
    }

    override fun finishRequest(slotIndex: Int) {
        val source = findAdsSource(slotIndex)
        source?.resetSession()
    }

    override fun startAutoCache(slotIndex: Int) {
        val source = findAdsSource(slotIndex)
        source?.pause()
    }

    override fun stopAutoCache(slotIndex: Int) {
        val source = findAdsSource(slotIndex)
        source?.resume()
    }

    /**
     * Falls back to a default FunctionConfig when the updater is missing or returns nothing, so
     * callers never get null.
     */
    override fun updateFunctionConfig(origin: Int): IFunctionConfig {
        val newConfig = sFunctionConfigUpdater?.fetchFunctionConfig(origin)
        return newConfig ?: FunctionConfig()
    }

    override fun getCurrentFunctionConfig(origin: Int): IFunctionConfig {
        val config = sFunctionConfigUpdater?.loadCachedConfig(origin)
        return config ?: FunctionConfig()
    }

    /**
     * Throws IllegalStateException when the space has no source of any kind.
     */
    override fun setClickableView(spaceId: Int, views: List<MaterialViewElement>, clickable: Boolean) {
        findAdsSource(spaceId)?.run {
            elementBinder.setClickableViews(views, clickable)
        }
            ?:throw IllegalStateException(StringFog.decrypt(""))
    }

    /**
     * Applies the views only for a platform whose embedded type name equals sourceName. If none
     * matches, nothing happens and nothing is thrown; if one matches but the slot has no source,
     * IllegalStateException is thrown.
     */
    override fun setClickableView(
        slotIndex: Int,
        sourceName: String,
        views: List<MaterialViewElement>,
        clickable: Boolean
    ) {

        mPlatforms?.apply {
            // The copy is taken while holding the list's monitor, the lock ConfigLoadTask takes
            // while rebuilding the list.
            for (platform in synchronized(this) { ArrayList(this) }) {
                platform.getEmbeddedType()?.let { embeddedType ->
                    if (embeddedType.getTypeName() == sourceName) {
                        findAdsSource(slotIndex)?.run {
                            elementBinder.setClickableViews(embeddedType, views, clickable)
                        } ?: throw IllegalStateException(StringFog.decrypt(""))
                    }
                }
            }
        }
    }

    /**
     * Sums getCountTotal over every source of all five kinds and records the total as one value.
     */
    fun onLowMemory() {
        var countTotal = 0
        mEmbeddedSources.forEach {
            countTotal += it.value.getCountTotal()
        }

        mStripSources.forEach {
            countTotal += it.value.getCountTotal()
        }

        mPopupSources.forEach {
            countTotal += it.value.getCountTotal()
        }

        mIncentiveSources.forEach {
            countTotal += it.value.getCountTotal()
        }

        mNotificationSources.forEach {
            countTotal += it.value.getCountTotal()
        }

        sDataCollect?.recordData(StringFog.decrypt(""), countTotal)
    }

    /**
     * @return true if banner ad can be started loading, false otherwise.
     */
    fun allowBannerAdLoad(): Boolean {
        // Check and increment together reserve a slot. With three loads in flight a fourth call
        // returns false until onBannerAdFailed or onBannerAdCached lowers the count.
        return if (mLoadingBannerCount < LOADING_BANNER_COUNT) {
            mLoadingBannerCount++
            true
        } else {
            false
        }
    }

    /**
     * 加载失败，减少Banner加载数量
     */
    fun onBannerAdFailed() {
        mLoadingBannerCount--
    }

    /**
     * 缓存成功，减少Banner加载数量，并且在缓存数量较多时清理缓存
     */
    fun onBannerAdCached() {
        // Only embedded, strip and popup sources take part. The source with the smallest
        // getMinPositiveTimeout wins, and a tie keeps the first one found because the comparison
        // is strict.
        mLoadingBannerCount--
        var maxStay = Long.MAX_VALUE
        var src: AdSourceBase? = null
        var counts = 0
        mEmbeddedSources.values.forEach {
            counts += it.getCountGroupItems()
            val count = it.getMinPositiveTimeout()
            // If every source reports Long.MAX_VALUE, src stays null and the refresh below is
            // skipped.
            if (count < maxStay) {
                maxStay = count
                src = it
            }
        }

        mStripSources.values.forEach {
            counts += it.getCountGroupItems()
            val count = it.getMinPositiveTimeout()
            if (count < maxStay) {
                maxStay = count
                src = it
            }
        }

        mPopupSources.values.forEach {
            counts += it.getCountGroupItems()
            val count = it.getMinPositiveTimeout()
            if (count < maxStay) {
                maxStay = count
                src = it
            }
        }

        // For example, group item counts of 2, 1 and 1 total 4, which exceeds 3, so the chosen
        // source refreshes its first timed item; a total of exactly 3 leaves everything in place.
        if (counts > CACHED_BANNER_COUNT) {
            src?.refreshFirstTimed()
        }
    }

    /**
     * Stored switch 2 forces off and 3 forces on; any other value uses defaultValue. Without
     * settings the answer is false whatever the default.
     */
    override fun isFunctionEnabled(origin: Int, defaultValue: Boolean): Boolean {
        sSettings?.apply {
            return when (getSwitch(origin)) {
                2 -> false
                3 -> true
                else -> defaultValue
            }
        }

        return false
    }

    override fun forbidFunctionForMemory(): Boolean {
        return SwitchManager.isForbidden()
    }

    /**
     * Needs both contexts and settings and must run in the main process. Otherwise it returns
     * before fetching or scheduling anything.
     */
    override fun updateSwitches() {
        val hostContext = sHostContext
        val pluginContext = sPluginContext
        val settings = sSettings

        if (hostContext == null || pluginContext == null || settings == null) {
            return
        }

        if (!DeviceInfoUtils.isMainProcess(pluginContext)) {
            return
        }

        // 任一内插广告位尚无开关状态时，立即拉取开关配置
        var isFullUpdate = false
        // return@forEach only skips to the next id, so the loop runs to the end, but once any id
        // has switch 0 the flag stays true.
        getSwitchIds().forEach {
            if (settings.getSwitch(it) == 0) {
                isFullUpdate = true
                return@forEach
            }
        }

        if (isFullUpdate) {
            if (sDebugMode) {
                AppLog.warn(StringFog.decrypt(""))
            }

            SwitchConfigManager.fetchSwitchConfigNow()
        }

        // The broadcast is limited to the host package, so only a receiver there gets the alarm.
        val intent = Intent()
        intent.setPackage(hostContext.packageName)

        intent.action = StringFog.decrypt("")
        // A fixed request code with FLAG_UPDATE_CURRENT yields a matching PendingIntent on every
        // call, so repeat calls replace the alarm instead of adding a new one.
        val pendingIntent = PendingIntent.getBroadcast(
            sPluginContext,
            StringFog.decrypt("").hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val alarmManager = pluginContext.getSystemService(StringFog.decrypt("")) as AlarmManager?

        try {
            // An inexact hourly RTC alarm starting now; RTC does not wake the device. Any
            // exception from scheduling is only printed.
            alarmManager?.setInexactRepeating(
                AlarmManager.RTC,
                Clock.currentTime(),
                AlarmManager.INTERVAL_HOUR,
                pendingIntent
            )

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun forceUpdateSwitches() {
        SwitchConfigManager.fetchSwitchConfigNow()
    }

    /**
     * Listeners are fired by onSwitchOn and onSwitchOff for the same space id.
     */
    override fun registerSwitchListener(spaceId: Int, listener: ISwitchListener) {
        mSwitchListeners[spaceId] = listener
    }

    override fun unregisterSwitchListener(spaceId: Int) {
        mSwitchListeners.remove(spaceId)
    }

    override fun setAppConfigSpaces(priorityIds: MutableList<Int>) {
        mAppsPriorityHelper.setPriorityIds(priorityIds)
    }

    override fun setAppsConfig(config: String) {
    }

    override fun getAppsConfig(timestamp: Int): String {
        return mAppsPriorityHelper.getPriorityOrRefresh(timestamp)
    }

    override fun onSwitchUpdateEvent() {
        val context = sPluginContext?: return

        if (!DeviceInfoUtils.isMainProcess(context)) {
            return
        }

        SwitchConfigManager.fetchSwitchConfigIfEnabled()
    }

    override fun addSwitchReferrerListener(listener: ISwitchReferrerListener) {
        mSwitchReferrerListeners.add(listener)
    }

    override fun removeSwitchReferrerListener(listener: ISwitchReferrerListener) {
        mSwitchReferrerListeners.remove(listener)
    }

    override fun getMaterialErrorCode(slotIndex: Int): MaterialErrorCode {
        return ErrorCodeStore.getErrorCode(slotIndex)
    }

    override fun getMaterialConfigErrorCode(slotIndex: Int): Int {
        return ErrorCodeStore.getRetryCount(slotIndex)
    }

    /**
     * Replaces any earlier map for the slot, and later changes the caller makes to that map show
     * through getExtraParams.
     */
    override fun addRequestParam(slotIndex: Int, params: MutableMap<String, String>) {
        mExtraParams[slotIndex] = params
    }

    fun getExtraParams(slotIndex: Int): Map<String, String>? {
        return mExtraParams[slotIndex]
    }

    fun onSwitchOn(spaceId: Int) {
        mSwitchListeners[spaceId]?.onSwitchChanged(true)
    }

    fun onSwitchOff(spaceId: Int) {
        mSwitchListeners[spaceId]?.onSwitchChanged(false)
    }

    fun onSwitchReferrerUpdated(referrer: String?, lineItemsBlocked: String?) {
        mSwitchReferrerListeners.forEach {
            it.onReferrerUpdated(referrer, lineItemsBlocked)
        }
    }

    /**
     * Each source adds its counts into the shared four-element array at NATIVE, BANNER,
     * INTERSTITIAL and REWARD index. The totals go into params, then on API 21 and above the
     * WebView package version.
     */
    fun recordCacheCount(params: HashMap<String, Any>) {

        val counts = IntArray(4)
        // IntArray already starts zeroed; this loop leaves it the same.
        for (j in counts.indices) {
            counts[j] = 0
        }

        mEmbeddedSources.values.forEach {
            it.accumulateCounts(counts)
        }

        mStripSources.values.forEach {
            it.accumulateCounts(counts)
        }

        mPopupSources.values.forEach {
            it.accumulateCounts(counts)
        }

        mIncentiveSources.values.forEach {
            it.accumulateCounts(counts)
        }

        mNotificationSources.values.forEach {
            it.accumulateCounts(counts)
        }

        // The counts are written before any early return below, so they are present even if the
        // WebView lookup is skipped.
        params.apply {
            put(StringFog.decrypt(""), counts[NATIVE_INDEX])
            put(StringFog.decrypt(""), counts[BANNER_INDEX])
            put(StringFog.decrypt(""), counts[INTERSTITIAL_INDEX])
            put(StringFog.decrypt(""), counts[REWARD_INDEX])

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The WebView version is looked up once and cached in the companion; it is looked
                // up again only while the code is 0 or the name is empty.
                if (sWebViewVersionCode == 0 || TextUtils.isEmpty(sWebViewVersionName)) {
                    // These returns leave recordCacheCount entirely, so params then carries the
                    // counts but no WebView keys.
                    val hostContext = sHostContext ?: return
                    val packageManager = hostContext.packageManager ?: return
                    try {
                        val pi = packageManager.getPackageInfo(PKG_WEBVIEW, 0)
                        if (null != pi) {
                            sWebViewVersionCode = pi.versionCode
                            sWebViewVersionName = pi.versionName
                        }
                    } catch (e: PackageManager.NameNotFoundException) {
                        e.printStackTrace()
                    }
                }

                put(StringFog.decrypt(""), sWebViewVersionCode)
                put(StringFog.decrypt(""), sWebViewVersionName)
            }
        }
    }

    /**
     * Without settings the result is 8004. For switch 2 or 3 the stored code comes back as is;
     * otherwise a stored 0 is reported as 8001 and any other stored code is returned unchanged.
     */
    override fun getSwitchConfigErrorCode(slotIndex: Int): Int {
        val settings = sSettings?:return 8004

        return when (settings.getSwitch(slotIndex)) {
            2, 3 -> settings.getSwitchConfigErrorCode()
            else -> {
                if (settings.getSwitchConfigErrorCode() == 0) {
                    8001
                } else {
                    settings.getSwitchConfigErrorCode()
                }
            }
        }
    }

    /**
     * Like the switch timestamp, this takes the later of the version and config timestamps for the
     * origin, and 0 without settings.
     */
    override fun getFunctionConfigVersionTimestamp(origin: Int): Long {
        val settings = sSettings?:return 0

        return max(
            settings.getFunctionConfigVersionTimestamp(origin),
            settings.getFunctionConfigConfigTimestamp(origin)
        )
    }

    override fun getArmadaConfigVersionTimestamp(spaceId: Int): Long {
        val settings = sSettings?:return 0

        return max(
            settings.getMaterialConfigVersionTimestamp(spaceId),
            settings.getMaterialConfigConfigTimestamp(spaceId)
        )
    }

    override fun pendStartPopupActivity(adSpace: Int, needPend: Boolean) {
    }

    override fun needPendStartPopupActivity(adSpace: Int): Boolean {
        return false
    }

    /**
     * False when settings are missing or the stored backup config is null or empty.
     */
    override fun hasBackupMaterialConfig(spaceId: Int): Boolean {
        return !TextUtils.isEmpty(sSettings?.getBackupMaterialConfig(spaceId))
    }

    override fun setBackupMaterialConfig(spaceId: Int, config: String) {
        sSettings?.setBackupMaterialConfig(spaceId, config)
    }

    override fun setBackupFunctionConfig(origin: Int, config: String) {
        sSettings?.setBackupFunctionConfig(origin, config)
    }

    /**
     * Only popup sources take a template; for any other slot this does nothing.
     */
    override fun setPopUpTemplate(spaceId: Int, template: String) {
        mPopupSources[spaceId]?.slot?.setTemplate(template)
    }

    override fun isShowable(i: Int): Boolean {
        return SessionTracker.instance.refreshSession()
    }

    override fun appendBlockData(blockData: MutableMap<String, Any>) {
        SessionTracker.instance.fillReport(blockData)
    }

    override fun setLauncherActivity(activityName: String) {
        SessionTracker.instance.updateSessionId(activityName)
    }

    override fun setLauncherSessionOrigin(origin: String) {
        SessionTracker.instance.updatePageName(origin)
    }

    /**
     * Reports whether a slot could have shown material. When the last error is N and the slot has
     * cache, the first available item supplies the slot name, loader type name and key time.
     * Otherwise a recorded cache status of 0 is derived from the error code. The hasCache call
     * here also records an access for the slot.
     */
    override fun recordShouldShow(i: Int) {
        var adAllianceName: String = StringFog.decrypt("")
        var adAllianceSlot: String = ""
        val errorCode = ErrorCodeStore.getErrorCode(i)
        var mtrAvailable = hasCache(i)
        var adAllianceSDKStatus =
            CacheStateRecorder.cacheStatusOf(i).getCacheStatus()

        var ddl = 0L

        // If the source or its first available item is missing, name, slot and ddl keep their
        // initial values.
        if (errorCode == MaterialErrorCode.N && mtrAvailable) {
            findAdsSource(i)?.run {
                getFirstAvailableItem()?.apply {
                    getSlotName()?.apply {
                        adAllianceName = this
                    }

                    ddl = CacheStateRecorder.keyTime(
                        i,
                        getLoaderType()?.getTypeName() ?: "",
                        getSlotName() ?: ""
                    )

                    adAllianceSlot = getLoaderType()?.getTypeName() ?: ""
                }
            }

        } else {
            // A nonzero recorded status wins; only 0 is replaced. NF maps to no fill, CFG to no
            // config, N, NT and MM to no request, and anything else to none.
            if (adAllianceSDKStatus == 0) {
                adAllianceSDKStatus = when (errorCode) {
                    MaterialErrorCode.NF -> {
                        CacheStateRecorder.CacheStatus.CACHE_STATUS_FAIL_NO_FILL.getCacheStatus()
                    }
                    MaterialErrorCode.CFG -> {
                        CacheStateRecorder.CacheStatus.CACHE_STATUS_NO_CONFIG.getCacheStatus()
                    }
                    MaterialErrorCode.N, MaterialErrorCode.NT, MaterialErrorCode.MM -> {
                        CacheStateRecorder.CacheStatus.CACHE_STATUS_FAIL_NO_REQUEST.getCacheStatus()
                    }
                    else -> {
                        CacheStateRecorder.CacheStatus.CACHE_STATUS_NONE.getCacheStatus()
                    }
                }
            }
        }


        // Every key is written on each call, with empty strings and 0 when no item was found, so
        // the record always has the same fields.
        val params = HashMap<String, Any>()
        params[StringFog.decrypt("")] = i

        params[StringFog.decrypt("")] = adAllianceSDKStatus
        params[StringFog.decrypt("")] = adAllianceSlot
        params[StringFog.decrypt("")] = adAllianceName

        params[StringFog.decrypt("")] = ddl
        params[StringFog.decrypt("")] = errorCode.errorCode
        sDataCollect?.recordData(StringFog.decrypt(""), params)

    }

    override fun getSearchId(i: Int): String {
        return DeviceInfoUtils.createNonce(i)
    }

    /**
     * The four SSP methods differ only in the stat type constant; each builds an SSPInfo with null
     * for the last two arguments and sends it right away.
     */
    override fun sendSSPRequest(
        slotId: Int,
        mediationSlotId: Int,
        slotType: String,
        materialId: String?
    ) {
        SSPInfo(SSPInfo.SSP_STAT_TYPE_REQUEST, mediationSlotId, slotId, slotType, materialId, null, null).sendSSP()
    }

    override fun sendSSPFill(
        slotId: Int,
        mediationSlotId: Int,
        slotType: String,
        materialId: String?
    ) {
        SSPInfo(SSPInfo.SSP_STAT_TYPE_FILLED, mediationSlotId, slotId, slotType, materialId, null, null).sendSSP()
    }

    override fun sendSSPEd(
        slotId: Int,
        mediationSlotId: Int,
        slotType: String,
        materialId: String
    ) {
        SSPInfo(SSPInfo.SSP_STAT_TYPE_ED, mediationSlotId, slotId, slotType, materialId, null, null).sendSSP()
    }

    override fun sendSSPClick(
        slotId: Int,
        mediationSlotId: Int,
        slotType: String,
        materialId: String
    ) {
        SSPInfo(SSPInfo.SSP_STAT_TYPE_CLICK, mediationSlotId, slotId, slotType, materialId, null, null).sendSSP()
    }
}
