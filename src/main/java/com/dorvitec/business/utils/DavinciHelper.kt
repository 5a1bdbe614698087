/*
 * Derives the base server's address and port from the common server-address setting.
 */
package com.dorvitec.business.utils

import com.dorvitec.business.locating.ServerLocator
import java.net.URI

/** The base server (activation, anti-cheat upload, data-point ports): the server-address setting of ServerLocator. */
object DavinciHelper {

    val domain: String
        get() = ServerLocator.getServerAddress()

    /** The port of the base address, or the scheme's default one. */
    fun getServerPort(https: Boolean): Int {
        val port = try {
            URI(domain).port
        } catch (e: Exception) {
            -1
        }
        return if (port > 0) port else if (https) 443 else 80
    }
}
