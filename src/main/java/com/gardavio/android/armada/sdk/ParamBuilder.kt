/*
 * Builds a parameter string by appending a separator, the key, a connector and the value for each
 * non-null value, skipping null values entirely; build then replaces the first character with a
 * leading token.
 */
package com.gardavio.android.armada.sdk

import com.beauty.shooting.girl.StringFog

internal class ParamBuilder {

    private val builder: StringBuilder = StringBuilder()

    fun appendParam(key: String, value: Any?) {
        if (value != null) {
            builder.append(StringFog.decrypt(""))
            builder.append(key)
            builder.append(StringFog.decrypt(""))
            builder.append(value)
        }
    }

    fun build(): String {
        if (builder.isNotEmpty()) {
            //replace the leading character
            builder.replace(0, 1, StringFog.decrypt(""))
        }
        return builder.toString()
    }

}
