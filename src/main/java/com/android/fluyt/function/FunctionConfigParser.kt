/*
 * Turns a JSON array of function settings into a list of FunctionConfig objects, filling each one
 * through its own parseJson, to serve as the FunctionConfigManager.IParseConfig used by
 * FunctionUpdateTask.
 */
package com.android.fluyt.function

import com.android.fluyt.utils.TLog
import com.beauty.shooting.girl.StringFog
import org.json.JSONArray

internal class FunctionConfigParser : FunctionConfigManager.IParseConfig {

    companion object {
        private val TAG = FunctionConfigParser::class.java.simpleName
    }

    override fun parseData(array: JSONArray): List<FunctionConfig> {
        if (TLog.DBG) TLog.i(TAG, StringFog.decrypt("") + array)

        val functions = ArrayList<FunctionConfig>()
        if (array != null) {
            val length = array.length()
            if (TLog.DBG) TLog.i(TAG, StringFog.decrypt("") + length)
            for (index in 0 until length) {
                // Elements that are null or not JSON objects are skipped instead of failing, so
                // the list can be shorter than the array; for example [{…}, 5, {…}] yields two
                // configs, in array order.
                val jsonObject = array.optJSONObject(index) ?: continue
                val config = FunctionConfig()
                config.parseJson(jsonObject)
                functions.add(config)
            }
        }
        if (TLog.DBG) TLog.i(TAG, StringFog.decrypt("") + functions.size)

        return functions
    }
}
