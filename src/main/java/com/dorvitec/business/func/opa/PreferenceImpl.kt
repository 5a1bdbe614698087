/*
 * Backs the platform library's IPreference key-value store with one private SharedPreferences
 * file. It provides typed put/get overloads, and each get returns the caller's default when the
 * key or the preferences object is absent. Writes go through apply, so they update memory at once
 * and reach disk asynchronously. Doubles have no native SharedPreferences type and are stored as
 * their raw 64-bit pattern.
 */
package com.dorvitec.business.func.opa

import android.content.Context
import android.content.SharedPreferences
import com.beauty.shooting.girl.StringFog
import com.cloud.opa.platform.IPreference

class PreferenceImpl constructor(context: Context) : IPreference {
    /**
     * Declared nullable although init always assigns it. Every access therefore goes through ?.
     * and falls back to the supplied default.
     */
    private val mSharedPreferences: SharedPreferences?

    companion object {
        private val SHARED_PREFERENCE_NAME = StringFog.decrypt("")
    }

    init {
        mSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
    }

    override fun put(key: String, `val`: Boolean) {
        mSharedPreferences?.edit()?.putBoolean(key, `val`)?.apply()
    }

    override fun put(key: String, `val`: String) {
        mSharedPreferences?.edit()?.putString(key, `val`)?.apply()
    }

    override fun put(key: String, `val`: Int) {
        mSharedPreferences?.edit()?.putInt(key, `val`)?.apply()
    }

    override fun put(key: String, `val`: Long) {
        mSharedPreferences?.edit()?.putLong(key, `val`)?.apply()
    }

    override fun put(key: String, `val`: Double) {
        // The double is saved as a Long of its IEEE-754 bits, for example 1.5 becomes
        // 0x3FF8000000000000L, so it round-trips exactly. The key then holds a Long, so reading it
        // with a non-Long getter would fail with a type mismatch.
        mSharedPreferences?.edit()?.putLong(key, `val`.toRawBits())?.apply()
    }

    override fun get(key: String, defValue: Boolean): Boolean {
        return mSharedPreferences?.getBoolean(key, defValue) ?: defValue
    }

    override fun get(key: String, defValue: String?): String? {
        return mSharedPreferences?.getString(key, defValue) ?: defValue
    }

    override fun get(key: String, defValue: Int): Int {
        return mSharedPreferences?.getInt(key, defValue) ?: defValue
    }

    override fun get(key: String, defValue: Long): Long {
        return mSharedPreferences?.getLong(key, defValue) ?: defValue
    }

    override fun get(key: String, defValue: Double): Double {
        // The default is also converted to bits before the lookup. A missing key therefore decodes
        // back to exactly defValue.
        return Double.fromBits(mSharedPreferences?.getLong(key, defValue.toRawBits()) ?: defValue.toRawBits())
    }
}
