/*
 * Builds the extra parameter string for CMS native loads. The result is a JSON object holding the
 * flag under a fixed key plus every supplied extra, encoded as UTF-8 and then Base64 without line
 * breaks.
 */
package com.gardavio.android.armada.impl.cms

import android.util.Base64
import com.beauty.shooting.girl.StringFog
import org.json.JSONException
import org.json.JSONObject

internal class ExtraParamsBuilder {
    private val extras: MutableMap<String, String> = HashMap()
    private var extraFlag = false
    fun withFlag(flag: Boolean): ExtraParamsBuilder {
        extraFlag = flag
        return this
    }

    fun withExtras(extras: Map<String, String>?): ExtraParamsBuilder {
        // A null or empty map adds nothing. Repeated calls merge, with later values replacing
        // earlier ones for the same key.
        if (!(extras == null || extras.isEmpty())) {
            this.extras.putAll(extras)
        }
        return this
    }

    fun build(): String? {
        return try {
            val extraParamsJson = JSONObject()
            extraParamsJson.put(StringFog.decrypt(""), extraFlag)
            if (!extras.isEmpty()) {
                for ((key, value) in extras) {
                    // An extra that uses the flag's key overwrites the flag, because it is put
                    // afterwards.
                    extraParamsJson.put(key, value)
                }
            }
            val encoded = Base64.encodeToString(
                extraParamsJson.toString().toByteArray(
                    Charsets.UTF_8
                ), Base64.NO_WRAP
            )
            // NO_WRAP already leaves out newlines, so trimming normally changes nothing.
            encoded.trim { it <= ' ' }
        } catch (ignore: JSONException) {
            // A JSONException yields null, and the loader then sets no extra.
            null
        }
    }
}
