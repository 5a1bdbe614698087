/*
 * Device and app helpers: real screen size, version code, a per-install random identifier, MD5
 * hex, and network checks passed on to NetworkUtils or Utility.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import androidx.core.content.pm.PackageInfoCompat
import com.dorvitec.business.wwkk
import java.security.MessageDigest
import java.util.UUID

object Utils {
    private const val IDENTIFIER = "wkbase_identifier"

    private fun realMetrics(context: Context): DisplayMetrics {
        val dm = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(dm)
        return dm
    }

    fun getTrueScreenWidth(context: Context): Int = realMetrics(context).widthPixels

    fun getTrueScreenHeight(context: Context): Int = realMetrics(context).heightPixels

    fun getVersionCode(context: Context): Int = try {
        // The long version code is cut to an Int; any failure gives 0.
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
    } catch (e: Exception) {
        0
    }

    /** A random id made once per install and kept. */
    @Synchronized
    fun getIdentifier(context: Context): String {
        // The lock stops two first calls in one process from making different ids. apply writes to
        // disk in the background, but the in-memory value is visible at once.
        val prefs = context.getSharedPreferences(IDENTIFIER, Context.MODE_PRIVATE)
        return prefs.getString(IDENTIFIER, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(IDENTIFIER, it).apply() }
    }

    /**
     * Lowercase hex of the string's UTF-8 bytes, two digits per byte and 32 characters in all; a
     * negative byte such as -1 formats as ff.
     */
    fun getStringMD5(str: String): String =
        MessageDigest.getInstance("MD5").digest(str.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * False when no network is active or it is not connected.
     */
    fun isNetworkAvailable(context: Context): Boolean = NetworkUtils.activeNetwork(context)?.isConnected == true

    fun getMncNetwork(context: Context): String = Utility.getMncNetwork(context)

    fun getNetworkType(): String = NetworkUtils.getNetworkStateDisplayName(wwkk.app())

    fun isWifi(): Boolean = NetworkUtils.isWifi(wwkk.app())
}
