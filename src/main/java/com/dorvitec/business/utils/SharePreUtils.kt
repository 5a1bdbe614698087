/*
 * Keeps app settings in one SharedPreferences file behind four per-type in-memory caches, so reads
 * after the first come from memory and writes are visible at once. The put and remove calls update
 * a cache and then queue the disk write as a message to a handler on its own background thread,
 * which applies messages in the order sent. The setIntValue and setStringValue paths instead
 * commit on the caller's thread, then re-fetch the preferences and hand the new instance to the
 * handler. Reads by SettingId fall back to an app resource named after the key when the key is
 * stored nowhere.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import com.beauty.shooting.girl.StringFog
import com.dorvitec.business.config.SettingConst
import com.dorvitec.business.config.SettingId
import com.dorvitec.business.wwkk

class SharePreUtils private constructor(context: Context) {
    /**
     * Per-type caches. A key mapped to null means removed: getters return the caller's default and
     * contains reports false without asking the file. A key is cached only in the map of the type
     * it was read or written as.
     */
    private val mLongMap: MutableMap<String?, Long?>
    private val mIntMap: MutableMap<String?, Int?>
    private val mStringMap: MutableMap<String?, String?>
    private val mBoolMap: MutableMap<String?, Boolean?>

    /**
     * Reassigned by updatePreferences after each synchronous write; the handler keeps its own
     * reference and switches to the new one by message.
     */
    private var mPrefs: SharedPreferences
    private val mHandler: SharedPreferenceHandler

    init {
        mLongMap = HashMap()
        mIntMap = HashMap()
        mStringMap = HashMap()
        mBoolMap = HashMap()

        mPrefs = context.getSharedPreferences(StringFog.decrypt(""), Context.MODE_PRIVATE)
        val handlerThread = HandlerThread(StringFog.decrypt(""))
        handlerThread.start()
        val looper = handlerThread.looper
        mHandler = SharedPreferenceHandler(looper, mPrefs)
    }

    /**
     * Checks the caches in the order long, int, string, boolean, and the first map that has the
     * key decides; only a key absent from all four falls through to the file. After removeKey the
     * long map holds null, so this returns false even before the background removal has run.
     */
    operator fun contains(key: String): Boolean {
        if (mLongMap.containsKey(key)) {
            return mLongMap[key] != null
        } else if (mIntMap.containsKey(key)) {
            return mIntMap[key] != null
        } else if (mStringMap.containsKey(key)) {
            return mStringMap[key] != null
        } else if (mBoolMap.containsKey(key)) {
            return mBoolMap[key] != null
        } else {
            return mPrefs.contains(key)
        }
    }

    /**
     * Marks the key as removed in every cache at once, so reads return defaults right away, while
     * the file entry is deleted later on the handler thread.
     */
    fun removeKey(key: String): SharePreUtils {
        mIntMap[key] = null
        mLongMap[key] = null
        mStringMap[key] = null
        mBoolMap[key] = null

        mHandler.remove(key)

        return this
    }

    /**
     * Cache first, then the queued write, so a getBoolean right after returns the new value even
     * if the disk write has not run yet.
     */
    fun putBoolean(key: String, value: Boolean): SharePreUtils {
        mBoolMap[key] = value
        mHandler.sendBoolean(key, value)
        return this
    }

    /**
     * On a cache miss the stored value, or defValue when absent, is read once and cached, so later
     * calls skip the file; a default cached this way is returned even if a later call passes a
     * different default.
     */
    fun getBoolean(key: String, defValue: Boolean): Boolean {
        if (mBoolMap.containsKey(key)) {
            val `val` = mBoolMap[key]
            return `val` ?: defValue
        }

        val value = mPrefs.getBoolean(key, defValue)
        mBoolMap[key] = value
        return value
    }

    fun putInt(key: String, value: Int): SharePreUtils {
        mIntMap[key] = value
        mHandler.sendInt(key, value)
        return this
    }

    /**
     * Same lookup as getBoolean; a null entry left by removeKey returns defValue.
     */
    fun getInt(key: String, defValue: Int): Int {
        if (mIntMap.containsKey(key)) {
            val `val` = mIntMap[key]
            return `val` ?: defValue
        }

        // one key may hold a value of another type: it reads as the default
        val value = try {
            mPrefs.getInt(key, defValue)
        } catch (e: ClassCastException) {
            defValue
        }
        // The fallback is cached too: a key holding a String read with getInt(k, 5) caches and
        // returns 5.
        mIntMap[key] = value
        return value
    }

    fun putLong(key: String, value: Long): SharePreUtils {
        mLongMap[key] = value
        mHandler.sendLong(key, value)
        return this
    }

    fun getLong(key: String, defValue: Long): Long {
        if (mLongMap.containsKey(key)) {
            val `val` = mLongMap[key]
            return `val` ?: defValue
        }

        // one key may hold a value of another type: it reads as the default
        val value = try {
            mPrefs.getLong(key, defValue)
        } catch (e: ClassCastException) {
            defValue
        }
        mLongMap[key] = value
        return value
    }

    fun putString(key: String, value: String?): SharePreUtils {
        mStringMap[key] = value
        mHandler.sendString(key, value)
        return this
    }

    fun getString(key: String, defVal: String?): String? {
        if (mStringMap.containsKey(key)) {
            val `val` = mStringMap[key]
            return `val` ?: defVal
        }

        val value = mPrefs.getString(key, defVal)
        mStringMap[key] = value
        return value
    }

    /**
     * Writes under the SettingId's base key through the synchronous path.
     */
    fun setStringValue(settingId: SettingId, settingValue: String?) {
        setStringValue(getKey(settingId), settingValue)
    }

    /**
     * A missing setting reads as 0 unless an integer resource named after the key exists.
     */
    fun getIntValue(settingId: SettingId): Int {
        return getIntValue(getKey(settingId), 0)
    }

    fun setIntValue(settingId: SettingId, settingValue: Int) {
        setIntValue(getKey(settingId), settingValue)
    }

    /**
     * Unlike putInt, commits on the calling thread and blocks until the file write finishes, then
     * re-fetches the preferences through writeBack.
     */
    private fun setIntValue(key: String?, settingValue: Int) {
        mIntMap[key] = settingValue
        val editor = mPrefs.edit()
        editor.putInt(key, settingValue)
        writeBack(editor)
    }

    fun getStringValue(settingId: SettingId): String? {
        return getStringValue(getKey(settingId), SettingConst.EMPTY_STRING)
    }

    /**
     * Queues a switch message, so writes already queued still go to the previous instance and
     * later ones to this one.
     */
    private fun updatePreferences(context: Context) {
        mPrefs = wwkk.app().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        mHandler.updateSharedPreferences(mPrefs)
    }

    /**
     * A null SettingId gives a null key, which the value getters turn into 0 or null.
     */
    private fun getKey(settingId: SettingId?): String? {
        return settingId?.baseKey
    }

    /**
     * Returns 0 for a null key whatever defaultValue is. A stored key is read from cache or file;
     * otherwise the resource default is used, and defaultValue only when no resource is found.
     */
    private fun getIntValue(key: String?, defaultValue: Int): Int {
        if (key == null) {
            return 0
        }
        return if (contains(key)) {
            getInt(key, defaultValue)
        } else {
            val res = getDefaultValueFromRes(wwkk.app(), key)
            res as Int? ?: defaultValue
        }
    }

    /**
     * Same order as getIntValue, but a null key returns null.
     */
    fun getStringValue(key: String?, defaultValue: String?): String? {
        if (key == null) {
            return null
        }
        return if (contains(key)) {
            getString(key, defaultValue)
        } else {
            val res = getDefaultValueFromRes(wwkk.app(), key)
            res as String? ?: defaultValue
        }
    }

    /**
     * Synchronous like setIntValue; the cache entry is set before the commit.
     */
    fun setStringValue(key: String?, settingValue: String?) {
        mStringMap[key] = settingValue
        val editor = mPrefs.edit()
        editor.putString(key, settingValue)
        writeBack(editor)
    }

    /**
     * commit is synchronous, so the value is on disk before the preferences are re-fetched and the
     * handler told to switch.
     */
    private fun writeBack(editor: SharedPreferences.Editor) {
        editor.commit()
        updatePreferences(wwkk.app())
    }

    /**
     * Prefixes the key with the app's package name and probes three resource types in turn,
     * reading the first match as an integer, a string or a boolean; getIdentifier returns 0 when
     * nothing matches. Any lookup error is printed and null returned, which callers treat as no
     * resource.
     */
    private fun getDefaultValueFromRes(context: Context, key: String): Any? {
        var key = key
        key = wwkk.app().packageName + StringFog.decrypt("") + key

        val resources = context.resources
        var res: Any? = null
        try {
            var resId = resources.getIdentifier(key, StringFog.decrypt(""), null)
            if (resId > 0) {
                res = resources.getInteger(resId)
            } else {
                resId = resources.getIdentifier(key, StringFog.decrypt(""), null)
                if (resId > 0) {
                    res = context.getString(resId)
                } else {
                    resId = resources.getIdentifier(key, StringFog.decrypt(""), null)
                    if (resId > 0) {
                        res = resources.getBoolean(resId)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return res
    }

    /**
     * Joins screen and setting names with a fixed separator into one key, so the same pair always
     * maps to the same entry.
     */
    fun getBooleanValue(screenName: String, settingName: String, defaultValue: Boolean): Boolean {
        return getBoolean(screenName + StringFog.decrypt("") + settingName, defaultValue)
    }

    fun setBooleanValue(screenName: String, settingName: String, value: Boolean) {
        putBoolean(screenName + StringFog.decrypt("") + settingName, value)
    }

    /**
     * Runs on the background looper, so each write below is a blocking commit off the caller's
     * thread; messages are handled one at a time in send order.
     */
    private class SharedPreferenceHandler(looper: Looper, private var sharedPreferences: SharedPreferences?) : Handler(looper) {
        /**
         * Set on the caller's thread and read when the update message is handled, so that message
         * carries no payload; if two updates are queued, both apply the latest instance.
         */
        private var mUpdatedSharedPreferences: SharedPreferences? = null

        companion object {
            private val EXTRA_KEY = StringFog.decrypt("")
            private val EXTRA_VALUE = StringFog.decrypt("")

            private const val MSG_UPDATE_PREFERENCE = 1
            private const val MSG_REMOVE = 2
            private const val MSG_SET_LONG = 3
            private const val MSG_SET_INT = 4
            private const val MSG_SET_STRING = 5
            private const val MSG_SET_BOOL = 6
        }

        internal fun updateSharedPreferences(ps: SharedPreferences?) {
            mUpdatedSharedPreferences = ps
            sendEmptyMessage(MSG_UPDATE_PREFERENCE)
        }

        /**
         * Non-update messages are dropped when there are no preferences, no bundle or an empty
         * key; write failures are printed rather than thrown.
         */
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_UPDATE_PREFERENCE) {
                // switch to the updated preferences
                sharedPreferences = mUpdatedSharedPreferences
            } else {
                if (sharedPreferences == null) {
                    return
                }

                val args = msg.data ?: return

                val key = args.getString(EXTRA_KEY)
                if (TextUtils.isEmpty(key)) {
                    return
                }

                val msgWhat = msg.what
                try {
                    if (msgWhat == MSG_REMOVE) {
                        sharedPreferences!!.edit().remove(key).commit()
                    } else if (msgWhat == MSG_SET_LONG) {
                        val `val` = args.getLong(EXTRA_VALUE)
                        sharedPreferences!!.edit().putLong(key, `val`).commit()
                    } else if (msgWhat == MSG_SET_INT) {
                        val `val` = args.getInt(EXTRA_VALUE)
                        sharedPreferences!!.edit().putInt(key, `val`).commit()
                    } else if (msgWhat == MSG_SET_STRING) {
                        val `val` = args.getString(EXTRA_VALUE)
                        sharedPreferences!!.edit().putString(key, `val`).commit()
                    } else if (msgWhat == MSG_SET_BOOL) {
                        val `val` = args.getBoolean(EXTRA_VALUE)
                        sharedPreferences!!.edit().putBoolean(key, `val`).commit()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * Each sender packs the key and, for setters, the value into a Bundle under the fixed
         * extra names that handleMessage reads back.
         */
        internal fun remove(key: String) {
            val msg = Message()
            msg.what = MSG_REMOVE

            val data = Bundle()
            data.putString(EXTRA_KEY, key)
            msg.data = data

            sendMessage(msg)
        }

        internal fun sendLong(key: String, value: Long) {
            val msg = Message()
            msg.what = MSG_SET_LONG

            val data = Bundle()
            data.putString(EXTRA_KEY, key)
            data.putLong(EXTRA_VALUE, value)
            msg.data = data

            sendMessage(msg)
        }

        internal fun sendInt(key: String, value: Int) {
            val msg = Message()
            msg.what = MSG_SET_INT

            val data = Bundle()
            data.putString(EXTRA_KEY, key)
            data.putInt(EXTRA_VALUE, value)
            msg.data = data

            sendMessage(msg)
        }

        internal fun sendString(key: String, value: String?) {
            val msg = Message()
            msg.what = MSG_SET_STRING

            val data = Bundle()
            data.putString(EXTRA_KEY, key)
            data.putString(EXTRA_VALUE, value)
            msg.data = data

            sendMessage(msg)
        }

        internal fun sendBoolean(key: String, value: Boolean) {
            val msg = Message()
            msg.what = MSG_SET_BOOL

            val data = Bundle()
            data.putString(EXTRA_KEY, key)
            data.putBoolean(EXTRA_VALUE, value)
            msg.data = data

            sendMessage(msg)
        }
    }

    companion object {
        @JvmField
        val APPSFLYER_NEXT_ACTIVE_TIME = StringFog.decrypt("")
        @JvmField
        val FIRST_INSTALL_TIME = StringFog.decrypt("")
        @JvmField
        val EFFECTIVE_OPEN = StringFog.decrypt("")
        @JvmField
        val CATEGORY_RETENTION_REPORTED = StringFog.decrypt("")
        @JvmField
        val WKBASE_LAST_ACTIVATE_SUCCESS_TIME = StringFog.decrypt("")
        @JvmField
        val ADVERTISING_ID = StringFog.decrypt("")
        @JvmField
        val PREFERENCES_NAME = StringFog.decrypt("")

        /**
         * Double-checked locking: the volatile read lets later callers skip the lock, and the
         * second check inside it stops two threads from both building an instance.
         */
        @Volatile
        private var sInstance: SharePreUtils? = null
        /**
         * Only ever set to true, once the instance exists.
         */
        var isInitialized = false
            private set(isInitialized) {
                field = isInitialized
            }

        @JvmStatic
        fun getInstance(): SharePreUtils = getInstance(wwkk.app())

        /**
         * The context is used only by the call that creates the instance; later calls ignore it.
         */
        @JvmStatic
        fun getInstance(context: Context): SharePreUtils {
            if (sInstance == null) {
                synchronized(this) {
                    if (sInstance == null) {
                        sInstance = SharePreUtils(context)
                        this.isInitialized = true
                    }
                }
            }
            return sInstance!!
        }
    }
}
