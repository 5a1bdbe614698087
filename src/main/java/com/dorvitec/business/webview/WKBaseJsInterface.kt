/*
 * Exposes app, device, locale, display and network details to page scripts in a WebView, and lets
 * them read and write shared-preference strings and start native actions: launching apps, copying
 * text, showing toasts, opening URLs, running experiment lookups and reporting statistics. Each
 * method of the class carries @JavascriptInterface, so scripts can call it once the object is
 * registered with a WebView. The class keeps no state of its own beyond the Context it is given,
 * and most methods pass straight through to Utils, ServerLocator, SharePreUtils, OtherUtils or
 * wwkk. Structured results go back as JSON strings, since this bridge passes only primitives and
 * strings. The companion parses JSON from the page into maps for record and starts the activities
 * that launchApp resolves.
 */
package com.dorvitec.business.webview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.webkit.JavascriptInterface
import android.widget.Toast

import com.beauty.shooting.girl.StringFog
import com.safedk.android.utils.Logger
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.OtherUtils
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk

import org.json.JSONException
import org.json.JSONObject

/**
 * Js 调用实现类接口
 */
class WKBaseJsInterface(private val mContext: Context) {

    @JavascriptInterface
    fun getAppName(): String {
        // Resolves the label resource of the application info into a string for the current
        // locale.
        return mContext.getString(mContext.applicationInfo.labelRes)
    }

    @JavascriptInterface
    fun getAppVersion(): Int {
        return try {
            // Uses the integer versionCode of this package; flags 0 asks for no extra package
            // details.
            mContext.packageManager.getPackageInfo(mContext.packageName, 0).versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            // Returns -1 instead of failing, so scripts can treat a negative value as an unknown
            // version.
            e.printStackTrace()
            -1
        }
    }

    @JavascriptInterface
    fun getChannelCode(): String {
        return wwkk.channelCode
    }

    @JavascriptInterface
    fun getWwkkToken(): String {
        return wwkk.getToken()
    }

    /**
     * 获取国家/地区代号
     */
    @JavascriptInterface
    fun getCountryCode(): String {
        // Reads the primary locale of the current configuration. For a zh_CN locale this returns
        // CN; a locale with no country gives an empty string.
        val resources = mContext.resources
        if (resources != null) {
            val locale = resources.configuration.locale
            return locale.country
        }
        return ""
    }

    @JavascriptInterface
    fun getDeviceInfo(): String {
        // Builds a flat JSON object of Build fields, with the SDK details nested as one child
        // object, and returns it as a string.
        val res = JSONObject()
        try {
            res.put(StringFog.decrypt(""), Build.ID)
            res.put(StringFog.decrypt(""), Build.DISPLAY)
            res.put(StringFog.decrypt(""), Build.PRODUCT)
            res.put(StringFog.decrypt(""), Build.DEVICE)
            res.put(StringFog.decrypt(""), Build.BOARD)
            res.put(StringFog.decrypt(""), Build.CPU_ABI)
            res.put(StringFog.decrypt(""), Build.MANUFACTURER)
            res.put(StringFog.decrypt(""), Build.BRAND)
            res.put(StringFog.decrypt(""), Build.MODEL)

            res.put(StringFog.decrypt(""), Build.TYPE)
            res.put(StringFog.decrypt(""), Build.USER)
            res.put(StringFog.decrypt(""), Build.HOST)
            res.put(StringFog.decrypt(""), Build.TIME)

            val version = JSONObject()
            version.put(StringFog.decrypt(""), Build.VERSION.SDK_INT)
            version.put(StringFog.decrypt(""), Build.VERSION.INCREMENTAL)
            version.put(StringFog.decrypt(""), Build.VERSION.RELEASE)
            version.put(StringFog.decrypt(""), Build.VERSION.CODENAME)

            // Attaches the version object as a nested value, so scripts read those fields one
            // level down.
            res.put(StringFog.decrypt(""), version)
        } catch (e: JSONException) {
            // If any put fails, the fields already added are still returned.
            e.printStackTrace()
        }

        return res.toString()
    }

    @JavascriptInterface
    fun getDisplayMetrics(): String {
        val res = JSONObject()
        try {
            // Puts the fixed density constants next to the live metrics, so scripts can compare
            // densityDpi against them without hard-coding values.
            res.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_LOW)
            res.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_DEFAULT)
            res.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_HIGH)
            res.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_XHIGH)
            res.put(StringFog.decrypt(""), DisplayMetrics.DENSITY_MEDIUM)

            // Live metrics of this Context's resources; float fields are widened to Double before
            // they go into the JSON.
            val dm = mContext.resources.displayMetrics
            res.put(StringFog.decrypt(""), dm.widthPixels)
            res.put(StringFog.decrypt(""), dm.heightPixels)
            res.put(StringFog.decrypt(""), dm.density.toDouble())
            res.put(StringFog.decrypt(""), dm.densityDpi)
            res.put(StringFog.decrypt(""), dm.scaledDensity.toDouble())
            res.put(StringFog.decrypt(""), dm.xdpi.toDouble())
            res.put(StringFog.decrypt(""), dm.ydpi.toDouble())
            res.put(StringFog.decrypt(""), dm.scaledDensity.toDouble())
            res.put(StringFog.decrypt(""), dm.scaledDensity.toDouble())
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return res.toString()
    }

    @JavascriptInterface
    fun getIdentifier(): String {
        return Utils.getIdentifier(mContext)
    }

    /**
     * 获取本地信息
     * multi_zh_CN
     */
    @JavascriptInterface
    fun getLocaleString(): String {
        // Each part of the chain is null-checked, and an empty string is the fallback when any
        // part is missing.
        val resources = mContext.resources
        if (resources != null && resources.configuration != null) {
            val locale = resources.configuration.locale
            if (locale != null) {
                // Locale.toString joins language and country with an underscore, such as zh_CN.
                val localeString = locale.toString()
                if (localeString != null) {
                    return localeString
                }
            }
        }

        return ""
    }


    @JavascriptInterface
    fun getMncNetwork(): String {
        return Utils.getMncNetwork(mContext)
    }

    @JavascriptInterface
    fun getNetworkType(): String {
        return Utils.getNetworkType()
    }

    @JavascriptInterface
    fun getPackageName(): String {
        return mContext.packageName
    }

    @JavascriptInterface
    fun getPlatform(): String {
        return StringFog.decrypt("")
    }

    @JavascriptInterface
    fun isWifi(): Boolean {
        return Utils.isWifi()
    }

    @JavascriptInterface
    fun getRegion(): String {
        // Returns the name of the region that ServerLocator reports for the argument true.
        return ServerLocator.getServerRegion(true).name
    }

    @JavascriptInterface
    fun getServerAddress(): String {
        return ServerLocator.getServerAddress()
    }

    @JavascriptInterface
    fun getCDNServerAddress(): String {
        return ServerLocator.CDNServerAddress
    }

    @JavascriptInterface
    fun getExperimentMark(): String {
        return wwkk.abtest().getExperimentMark()
    }

    @JavascriptInterface
    fun getKey(name: String): String {
        // Falls back to an empty string both when the key is absent and when the stored value is
        // null, so scripts never receive null.
        return SharePreUtils.getInstance().getString(name, "") ?: ""
    }


    @JavascriptInterface
    fun setKey(name: String, key: String) {
        // Overwrites any earlier value stored under the same name.
        SharePreUtils.getInstance().putString(name, key)
    }

    /**
     * JvmOverloads also generates a one-argument form for Java callers; that form looks the name
     * up in this app's own package.
     */
    @JvmOverloads
    @JavascriptInterface
    fun getNativeString(name: String, packageName: String? = mContext.packageName): String {
        return try {
            // getIdentifier returns 0 when no resource matches, and getString(0) then throws
            // NotFoundException, which this method turns into an empty string.
            mContext.resources.getString(mContext.resources.getIdentifier(name, StringFog.decrypt(""), packageName))
        } catch (e: Resources.NotFoundException) {
            ""
        }
    }

    @JavascriptInterface
    fun launchApp(packageName: String): Boolean {
        if (mContext == null) return false
        // Returns false when the package is not installed or has no launchable activity.
        val intent = mContext.packageManager.getLaunchIntentForPackage(packageName) ?: return false
        try {
            // Any exception while starting the activity is printed and reported to the script as
            // false.
            startActivitySafely(mContext,intent)
            return true
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    @JavascriptInterface
    fun pasteBoard(data: String) {
        // A safe cast: if the service lookup gives no ClipboardManager, the copy is silently
        // skipped.
        val clipboard = mContext.getSystemService(StringFog.decrypt("")) as? ClipboardManager
        val clip = ClipData.newPlainText(StringFog.decrypt(""), data)
        clipboard?.setPrimaryClip(clip)
    }

    @JavascriptInterface
    fun showToast(msg: String) {
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * h5 数据统计上报
     * @param
     * stage 大阶段
     * action JSON 格式的统计参数
     */
    @JavascriptInterface
    fun record(stage: String, action: String) {
        // Parses the JSON action into a map of parameters; text that is not JSON is still
        // recorded, under one fixed key, by parseJsonToUsageMap.
        wwkk.dp().record(stage, parseJsonToUsageMap(action).toMutableMap());
    }

    /**
     * h5 数据统计上报
     * @param
     * stage 大阶段
     * action 小阶段
     * label 标签
     */
    @JavascriptInterface
    fun record(stage: String, action: String, label: String) {
        // Builds a one-entry map, so record with ("a", "b", "c") sends stage a with {b=c}.
        val data: MutableMap<String, Any> = HashMap()
        data[action] = label
        wwkk.dp().record(stage, data);
    }


    @JavascriptInterface
    fun openInNewTab(url: String) {
        // Delegates to the WebView helper of wwkk to open the URL.
        wwkk.webview().open(url);
    }

    @JavascriptInterface
    fun starToGooglePlay(packageName: String){
        try {
            // Uses the application context from wwkk instead of mContext; any failure is printed
            // and otherwise ignored.
            OtherUtils.startToStoreByUrl(wwkk.app(), packageName)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * h5 触发分流
     */
    @JavascriptInterface
    fun triggerDiversion(paramKey: String) {
        // The three experiment methods below forward their arguments unchanged to the abtest
        // helper of wwkk.
        wwkk.abtest().triggerDiversion(paramKey);
    }

    /**
     * h5 获取分流的字符串
     */
    @JavascriptInterface
    fun getParamStringValue(paramKey: String, defaultValue: String): String {
        return wwkk.abtest().getParamStringValue(paramKey, defaultValue);
    }

    /**
     * h5 判断是否属于实验
     */
    @JavascriptInterface
    fun belongsToExperiment(paramKey: String): Boolean {
        return wwkk.abtest().belongsToExperiment(paramKey);
    }


    companion object {
        /**
         * Copies the top-level keys of a JSON object into a HashMap. Nested objects and arrays
         * stay as JSON values and are not flattened.
         */
        fun parseJsonToUsageMap(jsonStr: String): Map<String, Any> {
            val jsonMap = HashMap<String, Any>()
            // Empty input returns an empty map without trying to parse.
            if (TextUtils.isEmpty(jsonStr)) {
                return jsonMap
            }
            try {
                val jsonObject = JSONObject(jsonStr)
                val iterator: Iterator<*> = jsonObject.keys()
                while (iterator.hasNext()) {
                    // keys() yields strings, so the cast and the non-null assertion hold for any
                    // parsed object.
                    val key = iterator.next() as String?
                    val value = jsonObject[key!!]
                    jsonMap[key] = value
                }
            } catch (e: JSONException) {
                // On a parse failure the raw text is kept under one fixed key. For example, abc
                // gives a single entry whose value is abc, while {"a":1} gives {a=1}.
                jsonMap[StringFog.decrypt("")] = jsonStr
                e.printStackTrace()
            }
            return jsonMap
        }

        @JvmStatic
        fun startActivitySafely(context: Context, intent: Intent?){
            // Logs a fixed message before the null check, so it is written even when no activity
            // is started.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            // A null intent is ignored here without any error, which lets callers pass the result
            // of an intent lookup straight through.
            if (intent == null) return
            context.startActivity(intent)
        }
    }
}
