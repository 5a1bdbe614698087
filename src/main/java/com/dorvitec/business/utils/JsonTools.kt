/*
 * Uses one shared Gson with default settings to turn objects into JSON text and to parse JSON text
 * back into instances of a given class.
 */
package com.dorvitec.business.utils

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonIOException
import com.google.gson.JsonSyntaxException

object JsonTools {
    val gson: Gson = GsonBuilder().create()

    /**
     * json转换
     * @param obj
     * @return
     */
    @Throws(JsonIOException::class)
    fun buildJsonStr(obj: Any): String {
        return gson.toJson(obj)
    }

    /**
     * json解析
     * @param json
     * @return
     */
    @Throws(JsonSyntaxException::class)
    fun <T> fromJson(json: String?, cls: Class<T>): T? {
        // Null, empty or whitespace-only input such as "  " returns null without calling Gson;
        // malformed text still throws JsonSyntaxException.
        return if (json.isNullOrBlank()) null else gson.fromJson(json, cls)
    }

}
