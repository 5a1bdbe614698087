/*
 * Resolves a deferred deep link from two sources and starts it once per source. The init method
 * resets the started flags and starts the Play install-referrer fetch. It also asks Facebook
 * AppLinkData for a deferred target asynchronously and stores it when non-empty. The referrer
 * string is split into key/value pairs, and the value under one key is the ad target URL.
 * handleDeferredDeepLink tries that referrer URL first and falls back to the Facebook URI. Each
 * source has its own flag, so it launches only once until resetHandleState. getTargetUri applies
 * the same priority without launching anything.
 */
package com.dorvitec.business.func.applink

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.beauty.shooting.girl.StringFog
import com.facebook.applinks.AppLinkData
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.safedk.android.utils.Logger
import com.dorvitec.business.func.referrer.InstallReferrer
import com.dorvitec.business.wwkk

class AppLinkManagerImpl private constructor() : AppLinkManager {

    companion object {
        @Volatile
        private var instance: AppLinkManagerImpl? = null
        private var TAG = StringFog.decrypt("")
        private var REFERRER_DATA_TARGET_URL_KEY = StringFog.decrypt("")

        init {
            TAG = StringFog.decrypt("")
            REFERRER_DATA_TARGET_URL_KEY = StringFog.decrypt("")
        }

        fun registerInstance() {
            wwkk.Ext.setAppLinkManager(instance ?: synchronized(this) {
                instance ?: AppLinkManagerImpl().also { instance = it }
            })
        }

        /**
         * 记录日志后启动Activity，intent为null时不做处理
         */
        @JvmStatic
        fun startActivityWithLog(context: Context, intent: Intent?) {
            // The log line is written before the null check, so it appears even when no activity
            // is started.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V")
            if (intent == null) {
                return
            }
            context.startActivity(intent)
        }
    }


    /**
     * Facebook 延延时深度链接地址Uri
     */
    private var facebookDeferredAppLinkTargetUri: Uri? = null

    /**
     * 是否已启动恢复的广告延时的深度链接地址Uri
     */
    private var isAdWordsDeferredAppLinkTargetUriStarted = false

    /**
     * 是否已启动恢复的Facebook延迟深度链接的地址Uri
     */
    private var isFacebookDeferredAppLinkTargetUriStarted = false

    /**
     * 获取从Google Play安装引荐人接口回调中获取安装引荐人的数据。
     */
    override fun getInstallReferrerData(): HashMap<String, String?> {
        val kvMap = HashMap<String, String?>()
        val referrerString = InstallReferrer.getInstallReferrer()
        // A null or empty referrer yields an empty map, so the ad-link paths see no target URL.
        if (TextUtils.isEmpty(referrerString)) {
            return kvMap
        }
        // dropLastWhile removes trailing empty pieces left by the split, so a trailing separator
        // adds no blank entry.
        val entries = referrerString!!.split(StringFog.decrypt("").toRegex())
            .dropLastWhile { it.isEmpty() }.toTypedArray()
        for (entry in entries) {
            val keyValue = entry.split(StringFog.decrypt("").toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()
            // 保证获取到的键值对是成对的
            if (keyValue.size >= 2) {
                // Pieces beyond the second are ignored, so a split giving ["k","v","x"] stores
                // k→v. A repeated key keeps its last value, and entries with fewer than two pieces
                // are skipped.
                kvMap[keyValue[0]] = keyValue[1]
            }
        }
        return kvMap
    }

    /**
     * @Nullable
     * 获取前端应该显示的页面的地址Uri
     *
     * @return
     * 1. 成功 -> 返回广告推广深度链接地址（非空）
     * 2. 失败 -> 返回Facebook延迟深度链接的地址（可能为null）
     */
    override fun getTargetUri(): Uri? {
        val adWordsUri = adWordsDeferredAppLinkTargetUri
        // The referrer is parsed again on every call. The ad URL therefore wins whenever the
        // referrer holds one, even if the Facebook URI was stored first.
        return adWordsUri ?: facebookDeferredAppLinkTargetUri
    }

    /**
     * @Nullable
     * 仅获取广告推广深度链接的地址Uri
     *
     * @return
     * 1. 成功 -> 返回广告推广深度链接地址（非空）
     * 2. 失败 -> 返回null
     */
    private val adWordsDeferredAppLinkTargetUri: Uri?
        get() {
            val deferredAppLinkTargetUrl = getInstallReferrerData()[REFERRER_DATA_TARGET_URL_KEY]
            return if (TextUtils.isEmpty(deferredAppLinkTargetUrl)) {
                null
            } else Uri.parse(deferredAppLinkTargetUrl)
        }

    /**
     * 初始化管理器
     */
    override fun init() {
        this.resetHandleState()
        InstallReferrer.fetch(wwkk.app())
        AppLinkData.fetchDeferredAppLinkData(wwkk.app(),
            object : AppLinkData.CompletionHandler {
                // This callback runs after init returns. Until it stores a URI, the Facebook
                // fallback finds null and returns false.
                override fun onDeferredAppLinkDataFetched(appLinkData: AppLinkData?) {
                    if (appLinkData != null) {
                        val deferredAppLinkUri = appLinkData.targetUri
                        wwkk.log(TAG, StringFog.decrypt("") + deferredAppLinkUri)
                        // Only non-null URIs with non-empty text are kept, so a blank result never
                        // replaces an earlier stored one.
                        if (deferredAppLinkUri != null) {
                            if (!TextUtils.isEmpty(deferredAppLinkUri.toString())) {
                                facebookDeferredAppLinkTargetUri = deferredAppLinkUri
                            }
                        }
                    } else {
                        wwkk.log(TAG, StringFog.decrypt(""))
                    }
                }
            })
    }

    override fun handleDeferredDeepLink(context: Context): Boolean {
        // 恢复广告的地址
        val isStarted = handleAdWordsDeferredAppLinkTargetUrl(context)
        // The Facebook path also runs when the ad link was already started. A second call after a
        // successful ad launch can therefore start the Facebook link too.
        return if (isStarted) {
            true
        } else {
            handleFacebookDeferredAppLinkTargetUrl(context)
        }
    }

    /**
     * 启动恢复广告地址的Activity
     *
     * @param context 上下文对象
     * @return
     * 1. 成功 -> true
     * 2. 失败 -> false
     */
    private fun handleAdWordsDeferredAppLinkTargetUrl(context: Context): Boolean {
        // 如果之前打开过应该显示的界面activity，则不做出响应

        if (isAdWordsDeferredAppLinkTargetUriStarted) {
            wwkk.log(TAG, StringFog.decrypt(""))
            return false
        }

        // referrer中没有目标URL时不做处理
        val deferredAppLinkTargetUrl = getInstallReferrerData()[REFERRER_DATA_TARGET_URL_KEY]
        if (TextUtils.isEmpty(deferredAppLinkTargetUrl)) {
            return false
        }
        // 启动深度链接
        val intent = Intent()
        // Parsing and starting sit inside the try. Any exception is logged and recorded, and it
        // leaves the started flag false, so the next call tries again.
        try {
            intent.data = Uri.parse(deferredAppLinkTargetUrl)
            if ((context is Activity)) {
            } else {
                // Starting an activity from a non-Activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivityWithLog(context, intent)
            // The flag is set only after startActivity returns, so a failed launch does not block
            // a retry.
            isAdWordsDeferredAppLinkTargetUriStarted = true
            return true
        } catch (e: Exception) {
            wwkk.loge(TAG, StringFog.decrypt("") + deferredAppLinkTargetUrl)
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return false
    }

    private fun handleFacebookDeferredAppLinkTargetUrl(context: Context): Boolean {
        // 1. 检查是否已启动，如果启动了，则不做任何响应
        if (isFacebookDeferredAppLinkTargetUriStarted) {
            wwkk.log(TAG, StringFog.decrypt(""))
            return false
        }

        // 2. 判断uri是否为null，是则直接退出
        if (facebookDeferredAppLinkTargetUri == null) {
            // A null URI means the Facebook fetch has not finished, returned nothing, or had an
            // empty target.
            return false
        }

        // 3. 启动Activity
        val intent = Intent()
        intent.data = facebookDeferredAppLinkTargetUri
        try {
            if ((context is Activity)) {
            } else {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            startActivityWithLog(context, intent)
            // Same rule as the ad path: the flag is set only on success.
            isFacebookDeferredAppLinkTargetUriStarted = true
            return true
        } catch (e: Exception) {
            wwkk.loge(TAG, StringFog.decrypt("") + facebookDeferredAppLinkTargetUri)
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        return false
    }

    /**
     * 重置所有状态，使交互能够重新来过
     */
    override fun resetHandleState() {
        // Only the flags are cleared. The stored Facebook URI and the referrer data remain, so the
        // next handleDeferredDeepLink can launch the same links again.
        isAdWordsDeferredAppLinkTargetUriStarted = false
        isFacebookDeferredAppLinkTargetUriStarted = false
    }
}
