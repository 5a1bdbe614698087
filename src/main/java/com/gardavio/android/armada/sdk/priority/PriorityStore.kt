/*
 * Reads and writes a package's token, channel, device ID, launch count and three timestamps as
 * separate entries behind PriorityContentProvider. Each entry is addressed by a URI built from the
 * package name, the entry's key and a string or long type tag. The no-argument properties and
 * setters use the host context's package name and delegate to the matching ...For(name) methods.
 * Reads take column 0 of the first result row and return "" or 0 when there is no context, cursor
 * or row, or when an exception is thrown. Writes report no result and swallow exceptions.
 */
package com.gardavio.android.armada.sdk.priority

import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * Reads and writes per-package values through [PriorityContentProvider].
 */
object PriorityStore {

    /**
     * Each key is used twice: as the ContentValues column name on insert and as the key segment
     * passed to buildUri, so reads and writes of one value must use the same key.
     */
    private var tokenKey: String = StringFog.decrypt("")
    private var channelKey: String = StringFog.decrypt("")
    private var lastTimeKey: String = StringFog.decrypt("")
    private var deviceIdKey: String = StringFog.decrypt("")

    private var firstLaunchTimeKey: String = StringFog.decrypt("")
    private var launchCountKey: String = StringFog.decrypt("")
    private var lastOpenTimeKey: String = StringFog.decrypt("")

    init {
        PriorityStore.tokenKey = StringFog.decrypt("")
        PriorityStore.channelKey = StringFog.decrypt("")
        PriorityStore.lastTimeKey = StringFog.decrypt("")
        PriorityStore.deviceIdKey = StringFog.decrypt("")
        PriorityStore.firstLaunchTimeKey = StringFog.decrypt("")
        PriorityStore.launchCountKey = StringFog.decrypt("")
        PriorityStore.lastOpenTimeKey = StringFog.decrypt("")
    }

    /**
     * Not cached; every access runs a fresh provider query.
     */
    val token: String
        get() {
            // With no host context the fallback name is used, so values are still read and written
            // under a fixed name instead of failing.
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            return getTokenFor(packageName)
        }

    val lastTime: Long
        get() {
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            return getLastTimeFor(packageName)
        }

    val deviceId: String
        get() {
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            return getDeviceIdFor(packageName)
        }


    val channel: String
        get() {
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            return getChannelFor(packageName)
        }

    val launchCount: Long
        get() {
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            return getLaunchCountFor(packageName)
        }

    val lastOpenTime: Long
        get() {
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            return getLastOpenTimeFor(packageName)
        }

    val firstLaunchTime: Long
        get() {
            val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
            return getFirstLaunchTimeFor(packageName)
        }

    @JvmStatic
    fun setToken(token: String) {
        val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        setTokenFor(packageName, token)
    }

    fun setLastTime(lastTime: Long) {
        val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        setLastTimeFor(packageName, lastTime)
    }

    fun setDeviceId(deviceId: String) {
        val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        setDeviceIdFor(packageName, deviceId)
    }

    fun setChannel(channel: String) {
        val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        setChannelFor(packageName, channel)
    }

    fun setLaunchCount(launchCount: Long) {
        val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        setLaunchCountFor(packageName, launchCount)
    }

    fun setLastOpenTime(lastOpenTime: Long) {
        val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        setLastOpenTimeFor(packageName, lastOpenTime)
    }

    fun setFirstLaunchTime(firstLaunchTime: Long) {
        val packageName = ArmadaManager.sHostContext?.packageName ?: StringFog.decrypt("")
        setFirstLaunchTimeFor(packageName, firstLaunchTime)
    }

    /**
     * Returns "" when no token is stored for this name.
     */
    fun getTokenFor(name: String): String {
        return queryString(name, tokenKey, "")
    }

    @JvmStatic
    fun setTokenFor(name: String, value: String) {
        insertString(name, tokenKey, value)
    }

    /**
     * Returns 0 when nothing is stored, so callers cannot tell an unset value from an explicit 0.
     */
    fun getLastTimeFor(name: String): Long {
        return queryLong(name, lastTimeKey, 0)
    }

    @JvmStatic
    fun setLastTimeFor(name: String, value: Long) {
        insertLong(name, lastTimeKey, value)
    }

    fun getDeviceIdFor(name: String): String {
        return queryString(name, deviceIdKey, "")

    }

    @JvmStatic
    fun setDeviceIdFor(name: String, value: String) {
        insertString(name, deviceIdKey, value)
    }

    fun getChannelFor(name: String): String {
        return queryString(name, channelKey, "")
    }

    fun setChannelFor(name: String, value: String) {
        insertString(name, channelKey, value)
    }

    fun getLaunchCountFor(name: String): Long {
        return queryLong(name, launchCountKey, 0)
    }

    fun setLaunchCountFor(name: String, value: Long) {
        insertLong(name, launchCountKey, value)
    }

    fun getLastOpenTimeFor(name: String): Long {
        return queryLong(name, lastOpenTimeKey, 0)
    }

    fun setLastOpenTimeFor(name: String, value: Long) {
        insertLong(name, lastOpenTimeKey, value)
    }

    fun getFirstLaunchTimeFor(name: String): Long {
        return queryLong(name, firstLaunchTimeKey, 0)
    }

    @JvmStatic
    fun setFirstLaunchTimeFor(name: String, value: Long) {
        return insertLong(name, firstLaunchTimeKey, value)
    }

    /**
     * Uses the string type tag. Reading a value stored with insertLong through this method goes to
     * a different URI type.
     */
    private fun queryString(name: String, key: String, defValue: String): String {
        try {
            // A null host context makes the whole chain null, and readString then returns defValue
            // without any query.
            val cursor = ArmadaManager.sHostContext?.contentResolver?.query(
                buildUri(name, key, PriorityContentProvider.getTypeString()),
                null, null, null, null)
            return readString(cursor, defValue)
        } catch (e: Exception) {
            e.printStackTrace()
            return defValue
        }
    }

    /**
     * The Uri returned by insert is ignored, so callers cannot learn whether the write was stored.
     */
    private fun insertString(name: String, key: String, value: String) {
        val cv = ContentValues()
        cv.put(key, value)
        try {
            ArmadaManager.sHostContext?.contentResolver?.insert(
                buildUri(name, key, PriorityContentProvider.getTypeString()), cv)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Same path as queryString but with the long type tag and readLong.
     */
    private fun queryLong(name: String, key: String, defValue: Long): Long {
        try {
            val cursor = ArmadaManager.sHostContext?.contentResolver?.query(
                buildUri(name, key, PriorityContentProvider.getTypeLong()),
                null, null, null, null)
            return readLong(cursor, defValue)
        } catch (e: Exception) {
            e.printStackTrace()
            return defValue
        }
    }

    /**
     * With no host context, nothing is written and nothing is reported.
     */
    private fun insertLong(name: String, key: String, value: Long) {
        val cv = ContentValues()
        cv.put(key, value)
        try {
            ArmadaManager.sHostContext?.contentResolver?.insert(
                buildUri(name, key, PriorityContentProvider.getTypeLong()), cv)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun buildUri(name: String, key: String, type: String): Uri {
        return PriorityContentProvider.buildUri(name, key, type)
    }

    /**
     * Owns the cursor. It closes the cursor on every path where it is non-null, including when
     * getString throws.
     */
    private fun readString(cursor: Cursor?, defValue: String): String {
        var temp = defValue
        if (cursor == null) {
            return temp
        }
        try {
            // An empty result leaves temp at defValue. Only the first row and first column are
            // read, and extra rows or columns are ignored.
            if (cursor.moveToFirst()) {
                temp = cursor.getString(0)
            }
        } finally {
            cursor.close()
        }
        return temp
    }

    /**
     * Same as readString but reads column 0 as a long. For example, a stored launch count of 3
     * comes back as 3, and an empty cursor gives defValue 0.
     */
    private fun readLong(cursor: Cursor?, defValue: Long): Long {
        var temp = defValue
        if (cursor == null) {
            return temp
        }
        try {
            if (cursor.moveToFirst()) {
                temp = cursor.getLong(0)
            }
        } finally {
            cursor.close()
        }
        return temp
    }
}
