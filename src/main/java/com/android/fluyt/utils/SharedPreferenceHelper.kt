/*
 * Gives typed reads and writes to one named, private SharedPreferences file of the host context,
 * looking the file up again on every call.
 */
package com.android.fluyt.utils

import android.content.Context
import android.content.SharedPreferences
import com.android.fluyt.sdk.Fluyt

class SharedPreferenceHelper(private val fileName: String) {

    // no prefs before Fluyt has a context: reads give the default, writes are dropped
    private val prefs: SharedPreferences?
        get() = Fluyt.hostContext?.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    // one key may hold an Int, a Long or a Boolean in turn: a value of another type reads as the default
    private inline fun <T> read(def: T, get: (SharedPreferences) -> T): T = try {
        // Catching here covers all four getters; when getString finds nothing, the elvis falls
        // back to def, which for strings is null too.
        prefs?.let(get) ?: def
    } catch (e: ClassCastException) {
        def
    }

    /**
     * Int and Long default to 0, so a missing key reads as zero.
     */
    fun getInt(key: String, def: Int = 0): Int = read(def) { it.getInt(key, def) }

    fun getLong(key: String, def: Long = 0L): Long = read(def) { it.getLong(key, def) }

    fun getBoolean(key: String, def: Boolean): Boolean = read(def) { it.getBoolean(key, def) }

    /**
     * A missing key, no context or a non-string value all read as null.
     */
    fun getString(key: String): String? = read(null) { it.getString(key, null) }

    fun setInt(key: String, value: Int) {
        // apply writes to disk in the background, but the next read through this helper already
        // sees the new value.
        prefs?.edit()?.putInt(key, value)?.apply()
    }

    fun setLong(key: String, value: Long) {
        prefs?.edit()?.putLong(key, value)?.apply()
    }

    fun setBoolean(key: String, value: Boolean) {
        prefs?.edit()?.putBoolean(key, value)?.apply()
    }

    /**
     * A missing or non-Long value starts at 0: addLong(k, 5) on an empty key stores 5, and a
     * second call stores 10. Without a context nothing is stored.
     */
    fun addLong(key: String, value: Long) {
        setLong(key, getLong(key) + value)
    }
}
