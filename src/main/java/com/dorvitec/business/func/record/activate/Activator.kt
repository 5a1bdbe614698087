/*
 * Runs app activation one request at a time and turns the returned token into stored settings and
 * listener callbacks. The singleton's init block migrates tokens on upgrade, starts a background
 * HandlerThread and registers ActivateAssist plus an internal listener with ActivateClient.
 * activate() hands the work to an IActivatorDelegate if one is set; otherwise it posts doActivate
 * to the handler thread. Both paths end in activateFinished, which logs events, stores the parsed
 * token and notifies OnTokenAvailable listeners. isActivating blocks a second request while one is
 * running.
 */
package com.dorvitec.business.func.record.activate

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import android.text.TextUtils

import com.beauty.shooting.girl.StringFog
import com.cloud.sdk.activate.ActivateClient
import com.cloud.sdk.activate.ActivateResult
import com.cloud.sdk.activate.IActivateListener
import com.dorvitec.business.wwkk
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.func.record.dp.DPConst
import com.dorvitec.business.locating.ServerLocator
import com.dorvitec.business.utils.SharePreUtils
import com.dorvitec.business.utils.Utils

class Activator private constructor(context: Context) {

    /**
     * Called from notifyTokenAvailable, on the thread running activateFinished or on the handler
     * thread for updateToken.
     */
    interface OnTokenAvailable {
        fun onTokenAvailable(token: String)
    }

    private val mContext: Context
    private var mHandler: Handler? = null
    private var mDelegate: IActivatorDelegate? = null

    /**
     * Set by activate(). It is cleared by the delegate's onResult, or by runnable 3 s after
     * activateFinished. While it is true, activate() returns at once.
     */
    @Volatile
    var isActivating = false
    var activateAssist: ActivateAssist? = null
        private set

    /**
     * elapsedRealtime when a request starts; activateFinished reports the time elapsed since then.
     */
    private var mStartActivateTime: Long = 0

    /**
     * Guarded by its own lock; register skips a listener that is already present.
     */
    private val mListeners = ArrayList<OnTokenAvailable>()

    fun setDelegate(delegate: IActivatorDelegate) {
        mDelegate = delegate
    }

    fun registerActivateListener(available: OnTokenAvailable?) {
        synchronized(mListeners) {
            available?.let {
                if (!mListeners.contains(available)) {
                    mListeners.add(it)
                }
            }
        }
    }

    fun unregisterActivateListener(available: OnTokenAvailable?) {
        synchronized(mListeners) {
            available?.let {
                mListeners.remove(it)
            }
        }
    }

    private fun notifyTokenAvailable(token: String) {
        // Copies the list under the lock and calls listeners outside it, so a callback can
        // register or unregister without a concurrent-modification error.
        val cache = synchronized(mListeners) { mListeners.toTypedArray() }
        for (listener in cache) {
            listener.onTokenAvailable(token)
        }
    }

    /**
     * Marks completion and sets the base init status to COMPLETE. Region recording errors are
     * printed and swallowed so token handling still runs. A null result or token falls back to the
     * client's own token.
     */
    private val mActivateListener: IActivateListener = object : IActivateListener {
        override fun onActivateResult(result: ActivateResult?) {
            isActivateComplete = true
            wwkk.Ext.curWKBaseInitStatus = wwkk.WKBaseInitStatus.COMPLETE
            wwkk.loge(StringFog.decrypt("") + result?.token)
            //激活完成后，记录当前的地区
            try {
                ServerLocator.recordServerRegion(true)
            }catch (ex:Exception){
                ex.printStackTrace()
            }
            val token = result?.token ?: ActivateClient.getInstance().token
            activateFinished(token)
        }

    }

    /**
     * Posted with a 3000 ms delay by activateFinished, so on the client path a new activate() is
     * refused for that window.
     */
    internal var runnable: Runnable = object : Runnable {
        override fun run() {
            isActivating = false
        }
    }

    /**
     * The thread is started here and never quit. mHandler is set before the constructor returns,
     * which the !! uses in activate, activateFinished and updateToken rely on.
     */
    private fun init(context: Context) {
        val handlerThread = HandlerThread(StringFog.decrypt(""))
        handlerThread.start()
        mHandler = Handler(handlerThread.looper)
        initActivate(context)
    }

    private fun initActivate(context: Context) {
        activateAssist = ActivateAssist(context)
        ActivateClient.getInstance().initialize(activateAssist!!, mActivateListener)
    }

    /**
     * Synchronized on the instance, as is activateFinished. On the delegate path, an empty result
     * token only clears isActivating and is not passed on.
     */
    @Synchronized
    fun activate() {
        if (isActivating) {
            wwkk.loge(StringFog.decrypt(""))
            return
        }
        isActivating = true
        if (mDelegate != null) {
            mStartActivateTime = SystemClock.elapsedRealtime()
            wwkk.loge(StringFog.decrypt(""))
            mDelegate!!.activate(object : IActivatorDelegate.IActivateResult {
                override fun onResult(token: String) {
                    isActivating = false
                    wwkk.loge(StringFog.decrypt("") + token)
                    if (!TextUtils.isEmpty(token)) {
                        activateFinished(token)
                    }
                }
            })
        } else {
            // Without a delegate, isActivating stays true until runnable fires after the result
            // arrives.
            mHandler!!.post { doActivate() }
        }

    }

    private fun doActivate() {
        mStartActivateTime = SystemClock.elapsedRealtime()
        wwkk.loge(StringFog.decrypt(""))
        // Example: if ACTIVATE_OLD_TOKEN holds a value, type is 1. The second request event is
        // logged, and the old token is handed to the client before the request.
        val type = activateType
        if (type == 0) {
            wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_REQUEST, StringFog.decrypt(""))
        } else if (type == 1) {
            wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_REQUEST, StringFog.decrypt(""))
        }
        setupOldToken(type)
        ActivateClient.getInstance().activate(mContext, type)
    }

    private fun setupOldToken(activateType: Int) {
        if (activateType == 0) {
            return
        }
        val token = SharePreUtils.getInstance(mContext).getStringValue(SettingId.ACTIVATE_OLD_TOKEN)
        // The stored old token gets a decrypted prefix before it is given to the client.
        ActivateClient.getInstance().setToken(StringFog.decrypt("") + token)
    }

    @Synchronized
    private fun activateFinished(token: String) {
        // Posted before the empty check, so isActivating is cleared after every result, including
        // an empty one.
        mHandler!!.postDelayed(runnable, (3 * 1000).toLong())
        if (TextUtils.isEmpty(token)) {
            return
        }
        val currentToken = parseToken(token)
        val oldToken = SharePreUtils.getInstance(mContext).getStringValue(SettingId.ACTIVATE_OLD_TOKEN)
        wwkk.loge(StringFog.decrypt("") + token)
        wwkk.loge(StringFog.decrypt("") + oldToken)
        val extras = HashMap<String, Any>()
        extras[StringFog.decrypt("")] = currentToken
        // An empty old token is stored as "" because the map does not accept null values.
        extras[StringFog.decrypt("")] = if (TextUtils.isEmpty(oldToken)) "" else oldToken as Any
        extras[StringFog.decrypt("")] = isActivateComplete
        // If the listener fires without activate() having run, mStartActivateTime is 0 and this
        // value is the time since boot.
        extras[StringFog.decrypt("")] = SystemClock.elapsedRealtime() - mStartActivateTime
        // An empty token, or one equal to the stored old token, is only logged as invalid: nothing
        // is stored and no listener is notified.
        if (TextUtils.isEmpty(currentToken) || currentToken == oldToken) {
            wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_TOKEN_INVALID, extras)
        } else {
            wwkk.dp().recordNoFireBase(DPConst.ACTIVATE_FINISH, extras)
            val currentVersion = Utils.getVersionCode(mContext)
            wwkk.loge(StringFog.decrypt(""), StringFog.decrypt("") + currentVersion)
            SharePreUtils.getInstance(mContext).setIntValue(SettingId.LAST_ACTIVATE_VERSION, currentVersion)
            SharePreUtils.getInstance(mContext).setStringValue(SettingId.ACTIVATE_TOKEN, currentToken)
            // Saving the same token as the old token makes the next activateType return 1.
            SharePreUtils.getInstance(mContext).setStringValue(SettingId.ACTIVATE_OLD_TOKEN, currentToken)
            SharePreUtils.getInstance(mContext).putLong(StringFog.decrypt(""), System.currentTimeMillis())
            notifyTokenAvailable(currentToken)
        }
    }

    /**
     * Splits the input into entries on one decrypted separator, then splits each entry into key
     * and value on another. For the first entry whose trimmed key matches, it returns the value
     * with a decrypted substring removed. If no key matches, it returns the whole input with that
     * substring removed. Null or empty input gives "".
     */
    private fun parseToken(token: String?): String {
        if (TextUtils.isEmpty(token)) {
            return ""
        }
        val tokens = token!!.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (entry in tokens) {
            val keyValue = entry.split(StringFog.decrypt("").toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // Entries without a second part are skipped; any parts after the second are ignored.
            if (keyValue.size > 1) {
                val key = keyValue[0].trim { it <= ' ' }
                val value = keyValue[1].trim { it <= ' ' }
                if (StringFog.decrypt("") == key) {
                    return value.replace(StringFog.decrypt(""), "")
                }
            }
        }
        return token.replace(StringFog.decrypt(""), "")
    }

    /**
     * Accepts a token from outside the request flow. It skips empty tokens and tokens equal to
     * TokenProvider's current one, stores settings on the calling thread, then sets the client
     * token and notifies listeners on the handler thread. It logs no events and leaves
     * isActivating unchanged.
     */
    fun updateToken(tokenModelStr: String) {
        val parsedToken = parseToken(tokenModelStr)
        if (TextUtils.isEmpty(parsedToken)) {
            return
        }
        if (parsedToken==TokenProvider.getToken(wwkk.app())){
            // 重复更新
            return
        }
        SharePreUtils.getInstance(mContext).setIntValue(SettingId.LAST_ACTIVATE_VERSION, Utils.getVersionCode(mContext))
        SharePreUtils.getInstance(mContext).setStringValue(SettingId.ACTIVATE_TOKEN, parsedToken)
        SharePreUtils.getInstance(mContext).setStringValue(SettingId.ACTIVATE_OLD_TOKEN, parsedToken)
        mHandler!!.post {
            ActivateClient.getInstance().setToken(parsedToken)
            notifyTokenAvailable(parsedToken)
        }
    }

    /**
     * 1 when an old token is stored, otherwise 0; this decides the event label and whether
     * setupOldToken runs.
     */
    private val activateType: Int
        private get() {
                return if (!TextUtils.isEmpty(SharePreUtils.getInstance(mContext)
                                .getStringValue(SettingId.ACTIVATE_OLD_TOKEN))) {
                    1
                } else {
                    0
                }
        }

    companion object {
        @Volatile
        private var sIns: Activator? = null
        /**
         * Shared across instances; only mActivateListener sets it to true, nothing resets it, and
         * it is reported in the finish extras.
         */
        private var isActivateComplete = false
        /**
         * Double-checked locking. The first caller's context is converted to the application
         * context, and contexts passed later are ignored.
         */
        fun getInstance(context: Context): Activator {
            return sIns ?: synchronized(this) {
                sIns ?: Activator(context).also { sIns = it }
            }
        }
    }

    init {
        this.mContext = context.applicationContext
        // On upgrade, a non-empty token parsed from the login token becomes the old token;
        // otherwise the previous ACTIVATE_TOKEN is promoted. In both cases ACTIVATE_TOKEN is then
        // cleared. This runs before init, so the migrated value decides the first activateType.
        if (TokenProvider.isUpgrade(mContext)) {
            val oldToken: String = parseToken(wwkk.ibc().loginToken)
            //对于不带token的不做处理
            if (!TextUtils.isEmpty(oldToken)) {
                SharePreUtils.getInstance(mContext).setStringValue(SettingId.ACTIVATE_OLD_TOKEN, oldToken)
            } else {
                //把以前的激活成功的存上
                val activateToken = SharePreUtils.getInstance(mContext).getStringValue(SettingId.ACTIVATE_TOKEN)
                if (!TextUtils.isEmpty(activateToken)){
                    SharePreUtils.getInstance().setStringValue(SettingId.ACTIVATE_OLD_TOKEN, activateToken)
                }
            }
            //原激活token置空
            SharePreUtils.getInstance().setStringValue(SettingId.ACTIVATE_TOKEN, null)
        }
        // Runs after migration, so ActivateClient is initialized only after the token settings are
        // final.
        init(mContext)
    }
}
