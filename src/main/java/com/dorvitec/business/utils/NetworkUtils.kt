/*
 * Answers connectivity questions from the active network info, and finds the device's IPv4 address
 * from its interfaces.
 */
package com.dorvitec.business.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import java.net.Inet4Address
import java.net.NetworkInterface

object NetworkUtils {

    /**
     * Null when the connectivity service or an active network is missing; the callers here treat
     * null as offline.
     */
    internal fun activeNetwork(context: Context): NetworkInfo? =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo

    /** The first IPv4 address of this device that is not a loopback one, or "". */
    fun getIpAddressString(): String = try {
        // Walks interfaces and their addresses in enumeration order. A null enumeration or any
        // exception yields an empty string.
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress ?: ""
    } catch (e: Exception) {
        ""
    }

    /** The type name of the connected network (e.g. WIFI, MOBILE), or "" when offline. */
    fun getNetworkStateDisplayName(context: Context): String =
        activeNetwork(context)?.takeIf { it.isConnected }?.typeName ?: ""

    /**
     * False when offline or connected to any other network type.
     */
    fun isWifi(context: Context): Boolean =
        activeNetwork(context)?.let { it.isConnected && it.type == ConnectivityManager.TYPE_WIFI } == true
}
