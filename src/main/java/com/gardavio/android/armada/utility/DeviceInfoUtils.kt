/*
 * Collects device, network, telephony, settings and view state into plain values for the rest of
 * the SDK, and keeps a few results cached in private fields after their first lookup. Several
 * checks read system services, `Settings` keys or JSON fields whose names come from
 * `StringFog.decrypt`, so the keys are not visible in the code itself. Integer flags use 1 or 0
 * for a result and 2 when the value cannot be read. `digestHex` turns strings and signature bytes
 * into uppercase hex digests, `getOverlappingViews` looks for views stacked above an anchor view,
 * and `recordPlatformRequest` keeps per-placement request times in `ArmadaManager.sSettings`.
 */
package com.gardavio.android.armada.utility

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.KeyguardManager
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebViewDatabase

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.dvpt.DeviceProbe
import com.gardavio.android.armada.sdk.Armada
import com.gardavio.android.armada.sdk.ArmadaManager

import java.security.MessageDigest
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object DeviceInfoUtils {
    /**
     * Result of the first `isDomesticOperator` call. It stays null until then, and nothing in this
     * object resets it afterwards.
     */
    private var domesticOperator: Boolean? = null
    /**
     * Cached result of `findProcessName`. A null result is not cached, so the lookup runs again on
     * the next call; an empty string is cached and counts as the main process.
     */
    private var processName: String? = null
    /**
     * Single worker thread created in `init`, so tasks submitted here run one at a time in the
     * order they were submitted.
     */
    var singleExecutor: ExecutorService? = null
    private var webViewReady: Boolean? = null
    /**
     * Sorted lookup table for `Arrays.binarySearch` in `isDomesticOperator`. It must stay in
     * natural string order for the search to return correct results.
     */
    private val mccPrefixes: Array<String?>

    /**
     * Return values of `getNetworkGeneration`; `getNetworkTypeName` and `isOn2G` compare against
     * them.
     */
    const val UNKNOWN_NETWORK: Int = 0
    const val NETWORK_2G: Int = 1
    const val NETWORK_3G: Int = 2
    const val NETWORK_4G: Int = 3

    /**
     * Fixed pool of three worker threads created in `init`; tasks beyond three wait in its queue.
     */
    var threadPool: ExecutorService? = null

    /**
     * Returns 1 if any `Build` check matches a decrypted value, otherwise 0. In order: either
     * `FINGERPRINT` prefix, any of three `MODEL` substrings, a `MANUFACTURER` substring, `BRAND`
     * and `DEVICE` prefixes matching together, and finally an exact `PRODUCT` match. Example: a
     * model containing none of the substrings, with no brand/device pair and a different product,
     * falls through to `return 0`.
     */
    val emulatorFlag: Int
        get() {
            if (!Build.FINGERPRINT.startsWith(StringFog.decrypt(""))
                && !Build.FINGERPRINT.startsWith(StringFog.decrypt(""))
            ) {
                if (!Build.MODEL.contains(StringFog.decrypt(""))) {
                    if (!Build.MODEL.contains(StringFog.decrypt(""))) {
                        if (!Build.MODEL.contains(StringFog.decrypt(""))) {
                            if (!Build.MANUFACTURER.contains(StringFog.decrypt(""))) {
                                if (Build.BRAND.startsWith(
                                        StringFog.decrypt(""),
                                    )
                                    && Build.DEVICE.startsWith(
                                        StringFog.decrypt(""),
                                    )
                                ) {
                                    return 1
                                }

                                // Only an exact `PRODUCT` match skips this return and reaches the
                                // final `return 1`.
                                if (StringFog.decrypt("") != Build.PRODUCT) {
                                    return 0
                                }
                            }
                        }
                    }
                }
            }

            return 1
        }

    /**
     * Runs once, on first access to the object, so both executors exist before any caller can
     * reach them through this object.
     */
    init {
        mccPrefixes =
            arrayOf(
                StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""), StringFog.decrypt(""),
            )

        singleExecutor = Executors.newSingleThreadExecutor()

        threadPool = Executors.newFixedThreadPool(3)
    }

    /**
     * Builds a one-off hex digest from a random double, the current `Clock.now()` value, the SDK
     * token and `salt`, joined by decrypted separators. Because of `Math.random()`, two calls with
     * the same salt and timestamp still give different results. When `sUtility` is null, the text
     * "null" is appended in place of the token.
     */
    fun createNonce(salt: Int): String {
        val timestamp = Clock.now()
        val text =
            StringBuilder().append(
                Math.random()
                    .toString(),
            )
                .append(StringFog.decrypt(""))
                .append(timestamp.toString())
                .append(StringFog.decrypt(""))
                .append(ArmadaManager.sUtility?.token)
                .append(StringFog.decrypt(""))
                .append(salt)
                .toString()

        return digestHex(text.toByteArray(Charsets.UTF_8))
    }

    /**
     * Concatenating a nullable `String` in Kotlin writes "null" for a null value. So
     * `digestPair(null, "x")` hashes "null" plus the separator plus "x" rather than failing.
     */
    fun digestPair(
        first: String?,
        second: String?,
    ): String {
        val text = first + StringFog.decrypt("") + second
        return digestHex(text.toByteArray(Charsets.UTF_8))
    }

    /**
     * Hashes `input` with the `MessageDigest` algorithm named by the decrypted string and returns
     * two uppercase hex characters per digest byte. Returns "" if the algorithm is unavailable or
     * anything else throws. Example: byte -93 is masked to 163, which gives nibbles 10 and 3 and
     * the text "A3".
     */
    fun digestHex(input: ByteArray): String {
        val hex = "0123456789ABCDEF".toCharArray()
        try {
            val digest = MessageDigest.getInstance(StringFog.decrypt(""))
            digest.update(input)
            val result =
                digest
                    .digest()
            val hexArray = CharArray(2 * result.size)
            var index = 0
            var i = 0
            while (i < result.size) {
                // Masking with 0xff turns negative bytes into 0..255 before the shift, so `ushr 4`
                // always yields a nibble from 0 to 15.
                val b: Int = result[i].toInt() and 0xff
                // `index` is incremented before each write and the write goes to `index - 1`, so
                // the two characters for byte `i` land at positions `2i` and `2i+1`.
                index += 1
                hexArray[index - 1] = hex[b ushr 4 and 0x0F]
                index += 1
                hexArray[index - 1] = hex[b and 0x0F]
                i += 1
            }
            return String(hexArray)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }

    /**
     * Uses the SDK host context, not a caller context, and returns false before
     * `ArmadaManager.sHostContext` is set. A lookup failure such as `NameNotFoundException` is
     * caught and reported as not installed.
     */
    fun isPackageInstalled(packageName: String): Boolean {
        val context = ArmadaManager.sHostContext ?: return false
        return context.packageManager?.let {
            try {
                it.getPackageInfo(packageName, 0) != null
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        } ?: false
    }

    /**
     * Returns true on Wi-Fi; otherwise returns true unless the cellular generation is 2G. An
     * unknown generation therefore counts as true. A null context, a failed service cast or no
     * active network returns false.
     */
    @JvmStatic
    fun isWifiOrNot2G(c: Context?): Boolean {
        if (c == null) return false
        val cm =
            try {
                c.getSystemService(StringFog.decrypt(""))
                    as ConnectivityManager
            } catch (ex: Exception) {
                return false
            }
        val netInfo =
            try {
                cm.activeNetworkInfo ?: return false
            } catch (ex: Exception) {
                return false
            }
        if (netInfo.type == ConnectivityManager.TYPE_WIFI) {
            return true
        }
        return !isOn2G(c)
    }

    fun isOn2G(context: Context): Boolean = getNetworkGeneration(context) == NETWORK_2G

    /**
     * When there is no active network, the safe call yields null, which never equals `TYPE_WIFI`,
     * so the result is false. Exceptions from the service lookup or the network query also give
     * false.
     */
    @JvmStatic
    fun isWifiConnected(context: Context): Boolean {
        val cm =
            try {
                context.getSystemService(StringFog.decrypt("")) as ConnectivityManager
            } catch (t: Exception) {
                return false
            }

        try {
            return cm.activeNetworkInfo?.type == ConnectivityManager.TYPE_WIFI
        } catch (t: Exception) {
            return false
        }
    }

    /**
     * Maps `TelephonyManager.networkType` onto the constants above. `IWLAN` is grouped with LTE,
     * and any type not listed (for example `NETWORK_TYPE_NR` or `NETWORK_TYPE_UNKNOWN`) gives
     * `UNKNOWN_NETWORK`. Returns `UNKNOWN_NETWORK` if the service is not a `TelephonyManager`; an
     * exception from `networkType` is not caught here.
     */
    fun getNetworkGeneration(c: Context): Int {
        val telephonyManager = c.getSystemService(StringFog.decrypt(""))
            as? TelephonyManager ?: return UNKNOWN_NETWORK
        val networkType = telephonyManager.networkType
        return when (networkType) {
            TelephonyManager.NETWORK_TYPE_1xRTT,
            TelephonyManager.NETWORK_TYPE_CDMA,
            TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_IDEN,
            TelephonyManager.NETWORK_TYPE_GSM,
            -> NETWORK_2G

            TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_HSDPA,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            TelephonyManager.NETWORK_TYPE_TD_SCDMA,
            -> NETWORK_3G

            TelephonyManager.NETWORK_TYPE_LTE,
            TelephonyManager.NETWORK_TYPE_IWLAN,
            -> NETWORK_4G

            else ->
                return UNKNOWN_NETWORK
        }
    }

    /**
     * Wi-Fi is checked first, so a device on both Wi-Fi and cellular always gets the Wi-Fi label.
     * An unknown generation keeps the default label set just below.
     */
    fun getNetworkTypeName(context: Context): String {
        if (isWifiConnected(context)) {
            return StringFog.decrypt("")
        }
        var type = StringFog.decrypt("")
        when (DeviceInfoUtils.getNetworkGeneration(context)) {
            UNKNOWN_NETWORK -> {}
            NETWORK_2G -> type = StringFog.decrypt("")
            NETWORK_3G -> type = StringFog.decrypt("")
            NETWORK_4G -> type = StringFog.decrypt("")
        }
        return type
    }

    /**
     * Joins the language and the country with a decrypted separator and lowercases the result with
     * `Locale.US`, so the output does not depend on the device's own casing rules. An empty
     * country still leaves the separator at the end.
     */
    fun getLocaleTag(context: Context?): String {
        if (context == null) return ""
        val res =
            context.resources ?: return ""
        val cc = res.configuration
        val locale = cc.locale
        return (locale.language + StringFog.decrypt("") + locale.country)
            .lowercase(
                Locale.US,
            )
    }

    /**
     * Returns the country exactly as the configuration locale stores it, which may be empty; no
     * case change is made here, unlike `getLocaleTag`.
     */
    fun getCountryCode(context: Context?): String {
        if (context == null) return ""
        val res =
            context.resources ?: return ""
        val cc = res.configuration
        val locale = cc.locale
        return locale.country
    }

    /**
     * In debug mode this always returns a fixed decrypted value and skips telephony. Otherwise the
     * operator is read only when the SIM state is `SIM_STATE_READY`; any exception leaves the
     * result as "".
     */
    fun getSimOperator(context: Context?): String {
        if (context == null) return ""
        if (ArmadaManager.sDebugMode) {
            return StringFog.decrypt("")
        } else {
            var result = ""
            val tm =
                context.getSystemService(StringFog.decrypt(""))
                    as? TelephonyManager ?: return result
            try {
                // sim state
                if (tm.simState == TelephonyManager.SIM_STATE_READY) {
                    result = tm.simOperator
                }
            } catch (e: Exception) {
            }
            return result
        }
    }

    /**
     * Unlike `getSimOperator`, nothing here is wrapped in try/catch, so an exception from
     * `networkOperator` reaches the caller.
     */
    fun getNetworkOperator(context: Context): String {
        val tm =
            context.getSystemService(StringFog.decrypt(""))
                as? TelephonyManager ?: return ""
        return tm.networkOperator
    }

    /**
     * Never returns an empty operator when the SIM is not ready. An empty or unavailable operator
     * is replaced by a decrypted format string filled with the numeric SIM state, and any
     * exception gives a decrypted constant.
     */
    fun getSimOperatorOrDefault(context: Context): String {
        var result = ""
        val tm =
            context.getSystemService(StringFog.decrypt(""))
                as? TelephonyManager ?: return result
        try {
            val simState = tm.simState
            if (simState == TelephonyManager.SIM_STATE_READY) {
                result = tm.simOperator
            }

            if (TextUtils.isEmpty(result)) {
                result =
                    String.format(
                        Locale.US,
                        StringFog.decrypt(""),
                        simState,
                    )
            }
        } catch (e: Exception) {
            result = StringFog.decrypt("")
        }
        return result
    }

    /**
     * Returns -1 when there is no `TelephonyManager`, on API levels below 23 (where `phoneCount`
     * is missing), or when the call throws.
     */
    fun getPhoneCount(context: Context): Int {
        // 双卡双待
        val tm =
            context.getSystemService(StringFog.decrypt(""))
                as? TelephonyManager ?: return -1
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                return tm.phoneCount
            } catch (e: Exception) {
            }
        }
        return -1
    }

    /**
     * The `FrequencyController` gate is checked on every call, so a refused gate returns false
     * even after an earlier successful init. Initialization runs at most once while `webViewReady`
     * is null: `recordShow` is written before the attempt and `recordClick` only after all three
     * WebView singletons were obtained. A failed attempt therefore leaves a show with no click and
     * caches false.
     */
    @JvmStatic
    fun initWebViewSupport(context: Context): Boolean {
        val fc = FrequencyController.obtain(context)
        val allowInit = fc.shouldShow(StringFog.decrypt(""))
        if (!allowInit) {
            println(StringFog.decrypt(""))
            return false
        }

        if (webViewReady == null) {
            try {
                fc.recordShow(StringFog.decrypt(""))
                // 该类在满足所有条件下才会初始化 WebView
                WebViewDatabase.getInstance(context)
                CookieSyncManager.createInstance(context)
                CookieManager.getInstance()
                fc.recordClick(StringFog.decrypt(""))
                webViewReady = true
            } catch (t: Throwable) {
                println(t::class.java.toString() + " " + t.message)
                webViewReady = false
            }
        }

        if (ArmadaManager.sDebugMode) {
            AppLog.info(StringFog.decrypt(""), StringFog.decrypt("") + webViewReady)
        }

        return webViewReady ?: false
    }

    /**
     * Caches false before doing the lookup, so an empty or short operator result is also
     * remembered. Only operators of five or more characters are tested, using the first three as
     * the MCC; for example "12345" is searched as "123".
     */
    @JvmStatic
    fun isDomesticOperator(context: Context): Boolean {
        if (domesticOperator != null) {
            return domesticOperator!!
        }

        domesticOperator = false
        val operator = getSimOperator(context)
        if (!TextUtils.isEmpty(operator) && operator.length >= 5) {
            val mcc = operator.substring(0, 3)
            domesticOperator = Arrays.binarySearch(mccPrefixes, mcc) >= 0
        }
        return domesticOperator!!
    }

    /**
     * Returns null for an empty package name or when the lookup throws; the exception is only
     * printed.
     */
    private fun getPackageInfoSafe(
        ctx: Context,
        packageName: String,
    ): PackageInfo? {
        var info: PackageInfo? = null
        if (!TextUtils.isEmpty(packageName)) {
            val pm = ctx.packageManager
            try {
                info = pm.getPackageInfo(packageName, 0)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return info
    }

    /**
     * Reads a static int field of `AppOpsManager` and calls a method found by reflection, both
     * named by decrypted strings. It passes the app's uid and package name and compares the result
     * with `MODE_ALLOWED`. Below API 19, and whenever reflection throws, the answer defaults to
     * true.
     */
    fun isBackgroundAllowed(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val uid = context.applicationInfo.uid
            val packageName = context.applicationContext.packageName
            val appOpsManager =
                context.getSystemService(StringFog.decrypt(""))
                    as AppOpsManager

            try {
                val cls = Class.forName(AppOpsManager::class.java.name)
                val checkOpNoThrowMethod =
                    cls.getMethod(
                        StringFog.decrypt(""),
                        Int::class.javaPrimitiveType,
                        Int::class.javaPrimitiveType,
                        String::class.java,
                    )
                val opPostNotificationValue = cls.getDeclaredField(StringFog.decrypt(""))
                // The field is static, so the receiver argument passed to `get` is ignored by
                // reflection.
                val value = opPostNotificationValue.get(Int::class.javaPrimitiveType) as Int
                val result =
                    checkOpNoThrowMethod.invoke(
                        appOpsManager,
                        value,
                        uid,
                        packageName,
                    ) as Int
                return result == AppOpsManager.MODE_ALLOWED
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return true
    }

    /**
     * Returns null when there is no `ActivityManager` or the running-process list cannot be read,
     * and "" when no entry has the given pid. `isMainProcess` treats these two cases differently
     * when caching.
     */
    private fun findProcessName(
        context: Context,
        pid: Int,
    ): String? {
        val manager =
            context.getSystemService(StringFog.decrypt(""))
                as? ActivityManager ?: return null
        val appProcesses =
            try {
                manager.runningAppProcesses
            } catch (e: Exception) {
                null
            }
                ?: return null
        for (process in appProcesses) {
            if (process.pid == pid) {
                return process.processName
            }
        }
        return ""
    }

    /**
     * The process name is looked up once and then reused. An empty or missing name counts as the
     * main process; otherwise a name containing the decrypted marker means a secondary process.
     */
    fun isMainProcess(context: Context):
        Boolean {
        val pid = Process.myPid()
        if (processName == null) {
            processName = DeviceInfoUtils.findProcessName(context, pid)
        }
        return if (processName.isNullOrEmpty()) { // 没获取到进程名，当作在主进程处理
            true
        } else {
            !processName!!.contains(StringFog.decrypt(""))
        }
    }

    /**
     * Writes the current time in milliseconds, then the personalized-material flag when both
     * `sSettings` and `sUtility` are set, then one entry per `DeviceProbe` value. A probe
     * returning null is skipped, and a later key overwrites an earlier one with the same name.
     * Null context or map does nothing.
     */
    fun fillDeviceInfo(
        context: Context?,
        map: MutableMap<String, Any>?,
    ) {
        if (context == null || map == null) return

        val currentTime = System.currentTimeMillis()
        map[StringFog.decrypt("")] = currentTime
        if (ArmadaManager.sSettings != null && ArmadaManager.sUtility != null) {
            val adv = Armada().allowPersonalizedMaterial()
            map[StringFog.decrypt("")] = adv
        }
        DeviceProbe.values().forEach { dp ->
            dp.value(context)?.let { pv ->
                map[dp.key()] = pv
            }
        }
    }

    /**
     * Reads the decrypted key from `Settings.Global` on API 17 and above, and from
     * `Settings.System` before that. 2 is returned when the key is absent, which keeps "unknown"
     * apart from 0 and 1.
     */
    fun getGlobalFlagA(context: Context): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(
                context.contentResolver,
                StringFog.decrypt(""),
                2,
            )
        } else {
            return Settings.System.getInt(
                context.contentResolver,
                StringFog.decrypt(""),
                2,
            )
        }
    }

    /**
     * Same lookup pattern as `getGlobalFlagA`, with a different decrypted key and the same default
     * of 2.
     */
    fun getGlobalFlagB(context: Context): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(
                context.contentResolver,
                StringFog.decrypt(""),
                2,
            )
        } else {
            return Settings.System.getInt(
                context.contentResolver,
                StringFog.decrypt(""),
                2,
            )
        }
    }

    /**
     * Uses `Settings.Global` on API 17+, `Settings.Secure` on API 16, and returns 2 without
     * reading anything below API 16.
     */
    fun getAdbEnabledSetting(context: Context): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(
                context.contentResolver,
                StringFog.decrypt(""),
                2,
            )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return Settings.Secure.getInt(
                context.contentResolver,
                StringFog.decrypt(""),
                2,
            )
        } else {
            return 2
        }
    }

    /**
     * Uses `Settings.Global` on API 17+ and `Settings.Secure` below, with 2 as the default for an
     * absent key.
     */
    fun getSecureSetting(context: Context): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(
                context.contentResolver,
                StringFog.decrypt(""),
                2,
            )
        } else {
            return Settings.Secure.getInt(
                context.contentResolver,
                StringFog.decrypt(""),
                2,
            )
        }
    }

    /**
     * Returns 1 when the VPN network is connected or connecting, and 0 when it exists but is not.
     * Returns 2 below API 21, or when `getNetworkInfo` returns null: that null fails the `!!`
     * check, and the exception is swallowed by the empty catch.
     */
    fun isVpnConnected(context: Context): Int {
        try {
            val connectivityManager =
                context.applicationContext
                    .getSystemService(
                        StringFog.decrypt(""),
                    )
                        as ConnectivityManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val mNetworkInfo: NetworkInfo? =
                    connectivityManager.getNetworkInfo(
                        ConnectivityManager.TYPE_VPN,
                    )
                if (mNetworkInfo!!.isConnectedOrConnecting) {
                    return 1
                } else {
                    return 0
                }
            }
        } catch (e: Exception) {
        }
        return 2
    }

    /**
     * Returns the SSID only while the Wi-Fi network is connected or connecting. A null network
     * info, a failed service cast or any other exception falls through to the decrypted default.
     */
    fun getWifiSsid(context: Context): String {
        try {
            val connectivityManager =
                context.applicationContext
                    .getSystemService(
                        StringFog.decrypt(""),
                    )
                        as ConnectivityManager
            val mNetworkInfo: NetworkInfo? =
                connectivityManager.getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI,
                )
            if (mNetworkInfo!!.isConnectedOrConnecting) {
                val wifiManager =
                    context.applicationContext
                        .getSystemService(
                            StringFog.decrypt(""),
                        )
                            as WifiManager
                val info = wifiManager.connectionInfo
                return info.ssid
            }
        } catch (e: Exception) {
        }
        return StringFog.decrypt("")
    }

    /**
     * 1 when `getApplicationInfo` finds the decrypted package name, and 0 when the lookup throws
     * because the package is not installed.
     */
    fun hasPackageOne(context: Context): Int {
        try {
            val pck =
                context.applicationContext.packageManager.getApplicationInfo(
                    StringFog.decrypt(""),
                    0,
                )
            if (pck != null) {
                return 1
            } else {
                return 0
            }
        } catch (e: Exception) {
            return 0
        }
    }

    /**
     * Same check as `hasPackageOne`, for a second decrypted package name.
     */
    fun hasPackageTwo(context: Context): Int {
        try {
            val pck =
                context.applicationContext.packageManager.getApplicationInfo(
                    StringFog.decrypt(""),
                    0,
                )
            if (pck != null) {
                return 1
            } else {
                return 0
            }
        } catch (e: Exception) {
            return 0
        }
    }

    /**
     * Turns the boolean from `RootChecker.isSuspicious` into the 1/0 integer form used by the
     * other flag getters.
     */
    fun checkRootFlag(context: Context): Int {
        return if (RootChecker.isSuspicious(context)) 1 else 0
    }

    /**
     * Passing a null receiver to `registerReceiver` only returns the current sticky broadcast for
     * the filter and registers nothing, so there is nothing to unregister. Returns 1 only when
     * both decrypted boolean extras are true, 0 when either is false or no broadcast exists, and 2
     * on an exception.
     */
    fun getChargingState(context: Context): Int {
        try {
            val ifilter =
                IntentFilter(
                    StringFog.decrypt(""),
                )
            val batteryStatus = context.registerReceiver(null, ifilter)
            if (batteryStatus != null
                && batteryStatus.getBooleanExtra(StringFog.decrypt(""), false)
                && batteryStatus.getBooleanExtra(StringFog.decrypt(""), false)
            ) {
                return 1
            } else {
                return 0
            }
        } catch (t: Exception) {
            return 2
        }
    }

    /**
     * Hashes only the first signing certificate, using `digestHex`, so the result has the same
     * uppercase hex form as the nonces. Any failure, including a null signatures array hitting
     * `!!`, is caught by the outer `Throwable` handler and gives "".
     */
    fun getSignatureHash(context: Context): String {
        try {
            try {
                val packageInfo = context.packageManager
                    .getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
                if (packageInfo != null) {
                    val signatures = packageInfo.signatures
                    if (signatures!!.isNotEmpty()) {
                        val signature = signatures[0]
                        return digestHex(signature.toByteArray())
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        } catch (t: Throwable) {
        }
        return ""
    }

    /**
     * Returns false when the decrypted service name does not resolve to a `PowerManager`;
     * otherwise it returns the interactive state the platform reports.
     */
    fun isScreenOn(context: Context): Boolean {
        val pm =
            (
                context.getSystemService(
                    StringFog.decrypt(""),
                )
                    as? PowerManager ?: return false
            )
        return pm.isScreenOn
    }

    /**
     * True while the keyguard restricts input, according to `inKeyguardRestrictedInputMode`; false
     * when the service is unavailable.
     */
    fun isKeyguardLocked(context: Context): Boolean {
        val km =
            context.getSystemService(StringFog.decrypt(""))
                as? KeyguardManager ?: return false
        return km.inKeyguardRestrictedInputMode()
    }

    /**
     * Returns false below API 16 without calling `isKeyguardSecure`. The short-circuit `&&` keeps
     * the call from running on those versions.
     */
    fun isKeyguardSecure(context: Context): Boolean {
        val km =
            context.getSystemService(StringFog.decrypt(""))
                as? KeyguardManager ?: return false
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) && km.isKeyguardSecure
    }

    /**
     * Expects a JSON object whose decrypted field holds a string that is itself a JSON object, and
     * reads an int from that inner object. Example: an inner value that is non-numeric or missing
     * gives the fallback 0. Malformed outer or inner JSON is caught and also gives 0.
     */
    fun parseJsonInt(json: String): Int {
        try {
            val o = JSONObject(json)
            val s = o.optString(StringFog.decrypt(""))
            if (!TextUtils.isEmpty(s)) {
                val n = JSONObject(s)
                return n.optInt(StringFog.decrypt(""), /* fallback */ 0)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return 0
    }

    /**
     * Returns the visible views drawn after the anchor, at every ancestor level, whose bounds
     * overlap the anchor by more than one pixel in both width and height. The anchor's bounds are
     * taken once, and each sibling is compared with them. Example: anchor (0,0,100,100) against
     * sibling (99,0,200,100) overlaps by only 1 pixel in width, so the sibling is excluded.
     */
    fun getOverlappingViews(anchorView: View): ArrayList<ViewBounds> {
        val results = ArrayList<ViewBounds>()
        val siblings = collectSiblingViews(anchorView)

        val anchor = ViewBounds.fromView(anchorView)
        val overlapping = ArrayList<ViewBounds>()
        for (sibling in siblings) {
            val siblingRect =
                Rect(sibling.left, sibling.top, sibling.left + sibling.width, sibling.top + sibling.height)
            val anchorRect =
                Rect(anchor.left, anchor.top, anchor.left + anchor.width, anchor.top + anchor.height)
            // `Rect.intersect` replaces `siblingRect` with the overlap area when it returns true,
            // so the size check below measures the overlap, not the whole sibling.
            if (siblingRect.intersect(anchorRect)) {
                // 元素重叠
                if (siblingRect.height() > 1 && siblingRect.width() > 1) {
                    // 重叠区域的宽和高都要大于1像素
                    overlapping.add(sibling)
                }
            }
        }

        results.addAll(overlapping)
        return results
    }

    /**
     * A detached view or one whose parent is not a `ViewGroup` yields an empty list, so
     * `getOverlappingViews` returns nothing.
     */
    private fun collectSiblingViews(anchorView: View): ArrayList<ViewBounds> {
        val results = ArrayList<ViewBounds>()
        val parent = anchorView.parent
        if (parent is ViewGroup) {
            collectSiblingsInto(anchorView, parent, results)
        }
        return results
    }

    /**
     * At each level, adds the visible children that come after the current view in the parent's
     * child order, then repeats one level up, using the parent as the new anchor, until the parent
     * chain stops at a non-`ViewGroup`. Example: anchor at index 1 of four children gives
     * candidates at indices 2 and 3.
     */
    private fun collectSiblingsInto(
        anchorView: View,
        parent: ViewGroup,
        results: ArrayList<ViewBounds>,
    ) {
        val viewIndex = parent.indexOfChild(anchorView)

        // The last child, or a view not found in the parent, has no later siblings, so this level
        // is skipped but the walk up still continues.
        if (viewIndex >= 0 && viewIndex < parent.childCount - 1) {
            val childCount = parent.childCount
            for (i in viewIndex + 1 until childCount) {
                val childView = parent.getChildAt(i)
                // 只收集 index 比自己高的可见控件
                if (isViewVisible(childView)) {
                    results.add(ViewBounds.fromView(childView))
                }
            }
        }

        val nextParent = parent.parent
        if (nextParent is ViewGroup) {
            collectSiblingsInto(parent, nextParent, results)
        }
    }

    /**
     * Requires the view to be attached (checked on API 19+ only), shown up the parent chain, and
     * not fully transparent. Size is not checked here; zero-size views are removed later by the
     * overlap test.
     */
    fun isViewVisible(view: View): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!view.isAttachedToWindow) return false
        }
        if (!view.isShown) return false
        if (view.alpha == 0F) return false

        return true
    }

    /**
     * Checks the recent requests recorded for the given placement, stores the last ones
     * together with the current request time, and reports on them.
     *
     * @param placementId
     * @return A pair: whether at least 25 requests were made in the last 30 minutes, and
     * whether the last request was less than 15000 ms ago
     */
    fun recordPlatformRequest(placementId: String): Pair<Boolean, Boolean> {
        // Times are in wall-clock milliseconds, so both the 30-minute window and the 15000 ms
        // interval are relative to `System.currentTimeMillis()`.
        val currentTime = System.currentTimeMillis()
        val platformRequests = ArmadaManager.sSettings?.getPlatformRequests(placementId)

        val recentRequestTimes = ArrayList<Long>()
        var consecutiveCount = 0L
        var lastTime = -1L
        if (platformRequests != null) {
            try {
                val platformRequestTimes = JSONArray(platformRequests)
                // 被记录的超过30分钟(1000 * 60 * 30L)的部分清掉
                val needClearTime = currentTime - 1000 * 60 * 30L
                for (index in 0 until platformRequestTimes.length()) {
                    val t = platformRequestTimes.getLong(index)
                    if (t >= needClearTime) {
                        // 需要留下来的时间
                        recentRequestTimes.add(t)
                    }
                }

                if (recentRequestTimes.isNotEmpty()) {
                    // Ascending order puts the newest time last, so the interval check below and
                    // the `subList` that keeps the last 25 both use the most recent entries.
                    recentRequestTimes.sort()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        // Counts only earlier requests inside the window; the current request is not included.
        // Example: 25 stored recent times make the first flag true on this call.
        consecutiveCount = recentRequestTimes.size.toLong()
        if (recentRequestTimes.size > 0) {
            // Milliseconds since the newest earlier request. It stays -1 when none exist, and the
            // `> 0` test also treats a same-millisecond repeat as false.
            lastTime = currentTime - recentRequestTimes[recentRequestTimes.size - 1]
        }
        val valueJson = JSONArray()

        // At most 25 earlier times are written back, plus the current time appended after, so the
        // stored array holds up to 26 entries. Example: 30 recent times leave the newest 25 plus
        // now.
        if (recentRequestTimes.size > /* recent request limit */ 25) {
            // 在结尾选25个元素
            for (tt in recentRequestTimes.subList(
                recentRequestTimes.size - 25,
                recentRequestTimes.size,
            )
            ) {
                valueJson.put(tt)
            }
        } else {
            recentRequestTimes.forEach { t: Long ->
                valueJson.put(t)
            }
        }

        valueJson.put(currentTime)
        // If `sSettings` is null nothing is stored, so later calls keep reporting no earlier
        // requests.
        ArmadaManager.sSettings?.setPlatformRequests(placementId, valueJson.toString())
        return Pair(
            first = consecutiveCount >= /* recent request limit */ 25,
            second = lastTime > 0 && lastTime < /* request interval limit 15000ms */ 15000,
        )
    }
}
