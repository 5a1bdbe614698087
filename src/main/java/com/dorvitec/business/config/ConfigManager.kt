/*
 * Reads a whole asset file as text through the application's AssetManager.
 */
package com.dorvitec.business.config

import com.dorvitec.business.wwkk

/** Config files shipped in the app's assets. */
object ConfigManager {
    const val ACCOUNT_CONFIG = "wkbase_account.json"

    /** The text of the asset [name], or null when there is none. */
    fun getConfig(name: String): String? = try {
        // A missing file or a read error gives null; use closes the reader either way.
        wwkk.app().assets.open(name).bufferedReader().use { it.readText() }
    } catch (e: Exception) {
        null
    }
}
