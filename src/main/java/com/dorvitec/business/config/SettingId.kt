/*
 * Names the stored activation settings: the token, the old token and the last activated version,
 * each with its own preference key from baseKey.
 */
package com.dorvitec.business.config

import com.beauty.shooting.girl.StringFog

enum class SettingId {
    ACTIVATE_TOKEN,
    ACTIVATE_OLD_TOKEN,
    LAST_ACTIVATE_VERSION;

    // The blank prefix plus the name keeps the keys apart.
    val baseKey: String?
        get() = StringFog.decrypt("") + name
}
