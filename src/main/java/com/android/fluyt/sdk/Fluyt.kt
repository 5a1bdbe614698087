/*
 * Fluyt is a singleton that starts the SDK and holds its state. initialize stores the application
 * context, preferences, main handler and data collectors, wraps the assist, starts a process-alive
 * tracking thread, then plugs in an Armada. pluginArmada copies everything callers registered
 * earlier onto the new armada manager: sources, clickable views, switch listeners, pending
 * material requests, auto-cache spaces and popup templates. Callers can therefore register before
 * an armada exists. Consent for personalized material lives in memory and in preferences, and the
 * in-memory value wins. initialize must run first, because pluginArmada does nothing while
 * hostContext is null and then dereferences assist with !!.
 */
package com.android.fluyt.sdk

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.text.TextUtils
import android.view.inputmethod.EditorInfo

import com.android.fluyt.api.IFluytAssist
import com.android.fluyt.api.IRDataCollector
import com.android.fluyt.function.FunctionConfigManager
import com.android.fluyt.utils.EmulatorDetector
import com.android.fluyt.utils.SharedPreferenceHelper
import com.android.fluyt.utils.TLog
import com.android.fluyt.utils.Utility
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaManager
import com.gardavio.android.armada.api.ISwitchListener
import com.gardavio.android.armada.api.LoadMaterialCallBack
import com.gardavio.android.armada.impl.ArmadaInitializer
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.counter_dp.CounterDPRecorder
import com.r_dp.RDPHelper

object Fluyt {

    @Retention(AnnotationRetention.RUNTIME)
    annotation class Consent

    const val CONSENT_UNKNOWN = -1
    const val CONSENT_NOT_ALLOWED = 0
    const val CONSENT_ALLOWED = 1

    /**
     * Every SharedPreferenceHelper created here uses this one file name, so a helper created
     * lazily by the consent accessors and the one created in initialize read the same store.
     */
    private val PREF_FILENAME = StringFog.decrypt("")

    /**
     * A set, so adding the same space twice still starts its auto cache only once when
     * pluginArmada copies these onto the manager.
     */
    private val mAutoCacheSpaces = HashSet<Int>()

    var hostContext: Context? = null
        private set

    var sPrefs: SharedPreferenceHelper? = null

    var assist: IFluytAssist? = null
        private set

    var fluytDataCollector: FluytDataCollector? = null

    var rDataCollector: IRDataCollector? = null

    private var sMainHandler: Handler? = null

    var appCreateTime = 0L

    var startInitializeTime = 0L
    var sProcessShortName: String? = null

    /**
     * These lists and maps are read only by pluginArmada, which copies them onto each armada
     * plugged in and never clears them, so a later pluginArmada call copies them again.
     */
    internal var mSourceInfoList = ArrayList<ArmadaSourceInfo>()
    internal var mArmadaClickInfoList = ArrayList<ArmadaClickInfo>()
    internal var mSwitchListeners = HashMap<Int, ISwitchListener>()
    /**
     * Each key here needs a matching entry in mInterruptTimes, because pluginArmada reads that
     * entry with !! and throws if it is missing.
     */
    internal var mPendingRequests = HashMap<Int, LoadMaterialCallBack>()
    internal var mInterruptTimes = HashMap<Int, Long>()
    internal var mPopUpTemplates = HashMap<Int, String>()

    /**
     * When this is not CONSENT_UNKNOWN, pluginArmada applies it through allowPersonalizedMaterial,
     * which also writes it to preferences and so overrides any stored status.
     */
    internal var mAllowPersonalizedMaterial = CONSENT_UNKNOWN

    /**
     * pluginArmada creates this space as an internal embedded source with count 1, and
     * recordFluytInit reports whether its function is enabled.
     */
    internal var PERSONAL_AD_TU = 3263
        private set

    private var aliveCheckStarted = false

    /**
     * The getter creates sPrefs if needed, so consent can be read before initialize. It returns
     * CONSENT_UNKNOWN when nothing is stored.
     */
    @Consent
    private val consentStatus: Int
        get() {
            if (Fluyt.sPrefs == null) {
                Fluyt.sPrefs = SharedPreferenceHelper(PREF_FILENAME)
            }
            return Fluyt.sPrefs!!.getInt(StringFog.decrypt(""), CONSENT_UNKNOWN)
        }

    private fun setConsentStatus(@Consent status: Int) {
        if (Fluyt.sPrefs == null) {
            Fluyt.sPrefs = SharedPreferenceHelper(PREF_FILENAME)
        }
        Fluyt.sPrefs!!.setInt(StringFog.decrypt(""), status)
    }

    val isLSEnabled: Boolean
        get() = false

    /**
     * Needs sPrefs to exist: read before initialize, and before any consent access has created the
     * helper, it throws a NullPointerException.
     */
    val referrer: String?
        get() = Fluyt.sPrefs!!.getString(StringFog.decrypt(""))

    /**
     * These default objects answer every call until pluginArmada replaces both fields with the
     * plugged-in armada and its manager.
     */
    var armada: IArmada = EmptyArmada()


    var armadaManager: IArmadaManager = EmptyArmadaManager()

    internal fun addAutoCacheSpace(adSpace: Int) {
        mAutoCacheSpaces.add(adSpace)
    }

    internal fun removeAutoCacheSpace(adSpace: Int) {
        mAutoCacheSpaces.remove(adSpace)
    }

    @JvmStatic
    fun withApplicationOnCreate(application: Application) {
        try {
            // Only stores the wall-clock time at application creation; all other setup waits for
            // initialize.
            appCreateTime = System.currentTimeMillis()
        } catch (throwable: Throwable) {
            if (TLog.DBG) {
                throwable.printStackTrace()
            }
        }

    }

    @JvmStatic
    fun initialize(context: Context, assist: IFluytAssist) {
        startInitializeTime = System.currentTimeMillis()
        // The application context is kept, not the passed one, so an Activity is not held by this
        // singleton.
        hostContext = context.applicationContext
        sProcessShortName = Utility.getCurrentProcessShortName(context)
        sPrefs = SharedPreferenceHelper(PREF_FILENAME)
        sMainHandler = Handler(context.mainLooper)
        // A default collector sits here until the real RDataCollector is built below from
        // rDPAssist.
        rDataCollector = EmptyRDataCollector()
        // One HourlyDP instance is handed to both the assist wrapper and the data collector, so
        // both work on the same object.
        val dp = HourlyDP()
        Fluyt.assist = FluytAssistWrapper(assist)
        (Fluyt.assist as FluytAssistWrapper).setHourDP(dp)
        // The unwrapped assist receives initializeDP, while later code reads Fluyt.assist, which
        // is the wrapper.
        assist.initializeDP(hostContext!!)
        fluytDataCollector = FluytDataCollector(assist)
        fluytDataCollector!!.setHourDP(dp)
        val counterDPAssist = CounterDPAssist(assist, fluytDataCollector!!)
        CounterDPRecorder.init(hostContext, counterDPAssist)

        val rDPAssist = RDPAssist(assist, fluytDataCollector!!)
        RDPHelper.getInstance()!!.init(rDPAssist)

        rDataCollector = RDataCollector(rDPAssist)
        (rDataCollector as RDataCollector).registerRDataObservable(FirebaseRDP(assist))

        // Runs before pluginArmada, so the previous process's life figures are recorded and reset
        // early in startup.
        runAliveCheckThread()
        pluginArmada(Armada())

        // A preference flag makes the emulator check run only the first time the flag is missing.
        // The check runs on its own thread, and its result is not used here.
        if (!sPrefs!!.getBoolean(StringFog.decrypt(""), false)) {
            sPrefs!!.setBoolean(StringFog.decrypt(""), true)
            object : Thread() {
                override fun run() {
                    EmulatorDetector.isRunOnEmulator(context)
                }
            }.start()
        }
        // Runs after pluginArmada so the reported flags come from the real armada manager rather
        // than the default one.
        recordFluytInit()
    }

    private fun recordFluytInit() {
        val initExtras = HashMap<String, Any>()
        // The booleans are stored as strings, for example true becomes "true". The consent value
        // at 164 is stored as armada returns it.
        initExtras[StringFog.decrypt("")] = armadaManager.isFunctionEnabled(PERSONAL_AD_TU, false).toString()
        initExtras[StringFog.decrypt("")] = armadaManager.isFunctionEnabled(3241, false).toString()
        initExtras[StringFog.decrypt("")] = armadaManager.isFunctionEnabled(3221, false).toString()
        initExtras[StringFog.decrypt("")] = armadaManager.forbidFunctionForMemory().toString()
        initExtras[StringFog.decrypt("")] = armada.allowPersonalizedMaterial()
        initExtras[StringFog.decrypt("")] = (assist != null).toString()
        if (fluytDataCollector != null) {
            fluytDataCollector!!.record(StringFog.decrypt(""), initExtras)
        }
    }

    @JvmStatic
    fun enableLS(enable: Boolean) {
    }

    @JvmStatic
    fun isShowAppLS(forceUpdate: Boolean): Boolean {
        return false
    }

    val isShowAppLS: Boolean
        get() = false

    fun isLSAutoOn(): Boolean {
        return false
    }

    @JvmStatic
    fun destroy() {
        // EMPTY IMPL.
    }

    @JvmStatic
    fun onWindowShown() {
        // EMPTY IMPL.
    }

    @JvmStatic
    fun onWindowHidden() {
        // EMPTY IMPL.
    }

    @JvmStatic
    fun fluytShown(): Boolean {
        return false
    }

    @JvmStatic
    fun onStart(info: EditorInfo) {
        // EMPTY IMPL.
    }

    @JvmStatic
    fun onFinish(info: EditorInfo) {
        // EMPTY IMPL.
    }

    /**
     * Does nothing while hostContext is null. Each call initializes newArmada and copies all state
     * registered so far onto it.
     */
    fun pluginArmada(newArmada: IArmada) {
        if (hostContext != null) {
            ArmadaInitializer.initialize(newArmada, hostContext!!, hostContext!!,
                    ArmadaDataCollector(assist!!, fluytDataCollector!!),
                    ArmadaUtility(assist!!))

            armada = newArmada
            armadaManager = armada.armadaManager
            armada.setDebugMode(assist!!.debugMode())

            // apply user consent status first...
            if (mAllowPersonalizedMaterial != CONSENT_UNKNOWN) {
                // External consent takes priority and is also persisted. The branch below only
                // applies the stored status without writing it back, and leaves the armada
                // untouched when that status is unknown.
                allowPersonalizedMaterial(mAllowPersonalizedMaterial == CONSENT_ALLOWED)
            } else {
                // External has no operation, use self status...
                val status = consentStatus
                if (status != CONSENT_UNKNOWN) {
                    armada.allowPersonalizedMaterial(status == CONSENT_ALLOWED)
                }
            }

            for (sourceInfo in mSourceInfoList) {
                // sourceType selects the creator: 1 is embedded, with count and optional size; 2
                // is popup, with optional size; 3 is strip; 4 is incentive. Any other value
                // creates nothing, but the space is still marked internal or not at 259.
                when (sourceInfo.sourceType) {
                    1 -> if (sourceInfo.size != null) {
                        armadaManager.createEmbeddedSource(sourceInfo.space, sourceInfo.count, sourceInfo.size)
                    } else {
                        armadaManager.createEmbeddedSource(sourceInfo.space, sourceInfo.count)
                    }

                    2 -> if (sourceInfo.size != null) {
                        armadaManager.createPopupSource(sourceInfo.space, sourceInfo.size)
                    } else {
                        armadaManager.createPopupSource(sourceInfo.space)
                    }

                    3 -> armadaManager.createStripSource(sourceInfo.space)

                    4 -> armadaManager.createIncentiveSource(sourceInfo.space)

                    else -> {
                    }
                }
                armadaManager.setInternalSpace(sourceInfo.space, sourceInfo.internal)
            }

            // Setup internal ad spaces...
            armadaManager.createEmbeddedSource(3221, 1)
            armadaManager.setInternalSpace(3221, true)
            armadaManager.createEmbeddedSource(3241, 1)
            armadaManager.setInternalSpace(3241, true)
            armadaManager.createEmbeddedSource(PERSONAL_AD_TU, 1)
            armadaManager.setInternalSpace(PERSONAL_AD_TU, true)

            for (adSpace in mAutoCacheSpaces) {
                newArmada.armadaManager.startAutoCache(adSpace)
            }

            for (info in mArmadaClickInfoList) {
                // A null or empty loaderType selects the overload without a loader type. elements
                // must be non-null in both branches, or !! throws.
                if (TextUtils.isEmpty(info.loaderType)) {
                    newArmada.armadaManager.setClickableView(info.adSpace,
                            info.elements!!, info.canClickWholeView)
                } else {
                    newArmada.armadaManager.setClickableView(info.adSpace, info.loaderType!!,
                            info.elements!!, info.canClickWholeView)
                }
            }

            // Add switch listeners...
            for ((key, value) in mSwitchListeners) {
                newArmada.armadaManager.registerSwitchListener(key, value)
            }

            // Update switches for listeners...
            newArmada.armadaManager.updateSwitches()

            // try to request pending space after armada manager initialize...
            for ((adSpace, callBack) in mPendingRequests) {
                // Each pending request is re-issued with its stored interrupt time. Because the
                // map is not cleared, plugging in another armada requests the same spaces again.
                newArmada.armadaManager.requestMaterial(adSpace, callBack, mInterruptTimes[adSpace]!!)
            }

            // finally, set the backup material or function configs...
            val backupMaterials = assist!!.backupMaterialConfigs
            // A null or empty map from the assist is skipped. Otherwise each entry is passed to
            // the manager by key.
            if (backupMaterials != null && !backupMaterials.isEmpty()) {
                for ((key, value) in backupMaterials) {
                    newArmada.armadaManager.setBackupMaterialConfig(key, value)
                }
            }

            val backupFunctions = assist!!.backupFunctionConfigs
            if (backupFunctions != null && !backupFunctions.isEmpty()) {
                for ((key, value) in backupFunctions) {
                    newArmada.armadaManager.setBackupFunctionConfig(key, value)
                }
            }

            for ((key, value) in mPopUpTemplates) {
                newArmada.armadaManager.setPopUpTemplate(key, value)
            }
        }
    }

    /**
     * Formats a key together with a process name, so each process keeps its own life and
     * plugin-timing values in the shared preferences file.
     */
    internal fun getPrefKey(key: String, processName: String?): String {
        return String.format(StringFog.decrypt(""), key, processName)
    }

    private fun recordLastProcessLife(processName: String?) {
        // Returns without recording when the first stored value reads 0, which is the value
        // resetProcessLife does not zero, so nothing is reported until a start has been stored.
        if (sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName)) == 0L) {
            return
        }
        val aliveExtras = HashMap<String, Any>()
        // The four stored longs from the previous process are read before resetProcessLife
        // overwrites them, so the event describes the last run.
        aliveExtras[StringFog.decrypt("")] = sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName))
        aliveExtras[StringFog.decrypt("")] = sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName))
        aliveExtras[StringFog.decrypt("")] = sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName))
        aliveExtras[StringFog.decrypt("")] = sPrefs!!.getLong(getPrefKey(StringFog.decrypt(""), processName))
        if (fluytDataCollector != null) {
            fluytDataCollector!!.record(StringFog.decrypt(""), aliveExtras)
        }
    }

    private fun resetProcessLife(processName: String?) {
        // The first key gets this process's start time, and the other three are zeroed, so
        // counters from an earlier run never leak into this one.
        sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), processName), sProcessStartTime)
        sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), processName), 0)
        sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), processName), 0)
        sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), processName), 0)
    }

    fun setPluginLoadTime(pluginName: String) {
        val pluginKey = getPrefKey(String.format(StringFog.decrypt(""), pluginName), sProcessShortName)
        // Stores milliseconds since this process's start time, per plugin name and process. For
        // example, start 5000 and now 7500 stores 2500.
        sPrefs!!.setLong(pluginKey, SystemClock.elapsedRealtime() - sProcessStartTime)
    }

    /**
     * disable [SystemClock.uptimeMillis].
     * use [SystemClock.elapsedRealtime] instead.
     */
    var sProcessStartTime = SystemClock.elapsedRealtime()

    /**
     * Captured when Fluyt is first loaded, like sProcessStartTime above.
     */
    var sProcessId = android.os.Process.myPid()

    private fun runAliveCheckThread() {
        // The flag keeps a second initialize call from recording and resetting again or starting
        // another loop thread.
        if (aliveCheckStarted) {
            return
        }
        aliveCheckStarted = true
        recordLastProcessLife(sProcessShortName)
        resetProcessLife(sProcessShortName)

        Thread(Runnable {
            var begin = SystemClock.elapsedRealtime()
            while (true) {
                val aliveTime = SystemClock.elapsedRealtime()
                // Each pass overwrites the stored alive time with milliseconds since process
                // start.
                sPrefs!!.setLong(getPrefKey(StringFog.decrypt(""), sProcessShortName), aliveTime - sProcessStartTime)
                // A gap of more than 180000 ms between passes is longer than any sleep below, so
                // it counts as a stall. The gap is added to one counter and 1 to another. For
                // example, a 200000 ms gap adds 200000 and 1.
                if (aliveTime - begin > 3 * 60 * 1000) {
                    sPrefs!!.addLong(
                            getPrefKey(StringFog.decrypt(""), sProcessShortName), aliveTime - begin)
                    sPrefs!!.addLong(
                            getPrefKey(StringFog.decrypt(""), sProcessShortName), 1L)
                }
                begin = aliveTime
                try {
                    // The interval backs off with process age: 100 ms for the first 10 s, 1 s
                    // until 1 min, 5 s until 5 min, then 60 s. At 30 s of age the loop sleeps 1 s.
                    if (aliveTime - sProcessStartTime < 10000) {
                        Thread.sleep(100)
                    } else if (aliveTime - sProcessStartTime < 60 * 1000) {
                        Thread.sleep(1000)
                    } else if (aliveTime - sProcessStartTime < 60 * 1000 * 5) {
                        Thread.sleep(5000)
                    } else {
                        Thread.sleep(60 * 1000)
                    }
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                }

            }
        }).start()
    }

    /**
     * This method and the three below pass the ad space straight to FunctionConfigManager.
     */
    @JvmStatic
    fun addFunctionConfigAdSpace(adSpace: Int?) {
        FunctionConfigManager.instance.addAdSpace(adSpace)
    }

    @JvmStatic
    fun removeFunctionConfigAdSpace(adSpace: Int?) {
        FunctionConfigManager.instance.removeAdSpace(adSpace)
    }

    @JvmStatic
    fun onMaterialShow(adSpace: Int?) {
        FunctionConfigManager.instance.onMaterialShow(adSpace)
    }

    @JvmStatic
    fun isFunctionalShowable(adSpace: Int?): Boolean {
        // adSpace is unwrapped with !!, so a null space throws instead of returning false.
        return FunctionConfigManager.instance.isShowable(adSpace!!)
    }

    @JvmStatic
    fun isFunctionalShowable(adSpace: Int?, forceUpdate: Boolean): Boolean {
        return FunctionConfigManager.instance.isShowable(adSpace!!, forceUpdate)
    }

    @JvmStatic
    fun allowPersonalizedMaterial(allow: Boolean) {
        // Consent is persisted first, so a later pluginArmada call applies it through
        // consentStatus even if the armada here is still the default one.
        setConsentStatus(if (allow) CONSENT_ALLOWED else CONSENT_NOT_ALLOWED)
        armada.allowPersonalizedMaterial(allow)
    }

    @JvmStatic
    fun resetDefaultSetting() {
    }

    @JvmStatic
    fun removeRecommendApp(appPackage: String) {
    }

    @JvmStatic
    fun recordRecommendApp(appPackage: String) {
    }

    @JvmStatic
    fun addBlackRecommendApp(appPackage: String) {
    }

    @JvmStatic
    fun appendRExtras(extras: Map<String, Any>) {
    }

}
