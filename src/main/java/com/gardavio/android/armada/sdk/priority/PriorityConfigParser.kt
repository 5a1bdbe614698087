/*
 * Turns a JSON object whose keys are integer strings and whose values are arrays into a map from
 * each parsed integer to that array's JSON text. The example in the class comment shows the
 * expected input. Keys that are empty, and values that are missing, not arrays or empty arrays,
 * are skipped. Any parse failure yields an empty map and is reported through the data collector.
 */
package com.gardavio.android.armada.sdk.priority

import android.text.TextUtils

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.AppLog

import org.json.JSONException
import org.json.JSONObject

/**
 *
 * {"1":["ab", "ac"],"3":["not", "net"],"4":["dd", "se", "15"]}
 */
internal object PriorityConfigParser {
    private val TAG = PriorityConfigParser::class.java.simpleName
    var configKey: String = StringFog.decrypt("")
        private set
    private var configValue: String = StringFog.decrypt("")
    private var configDefault: String = StringFog.decrypt("")

    fun parsePriorityConfig(priorityConfig: String): HashMap<Int, String> {
        val priorityList = HashMap<Int, String>()

        if (TextUtils.isEmpty(priorityConfig)) {
            return priorityList
        }

        // Each catch branch assigns this, so it always holds a value by the time the failure
        // report reads it.
        val errorLeading: String
        try {
            val configObject = JSONObject(priorityConfig)
            val keyIterator = configObject.keys()

            while (keyIterator.hasNext()) {
                val key = keyIterator.next()

                if (!TextUtils.isEmpty(key)) {
                    val value = configObject.optJSONArray(key)
                    if (value != null && value.length() > 0) {
                        // A key that is not a number, such as "ab", throws NumberFormatException
                        // here and ends parsing of the whole object.
                        val parentId = Integer.parseInt(key)
                        // Stores the array as its compact JSON text, so ["dd", "se", "15"] becomes
                        // ["dd","se","15"].
                        priorityList[parentId] = value.toString()
                    }
                }
            }
            if (ArmadaManager.sDebugMode) {
                AppLog.info(TAG, StringFog.decrypt("") + priorityList)
            }
            return priorityList
        } catch (e: JSONException) {
            errorLeading = StringFog.decrypt("")
            e.printStackTrace()
        } catch (e: NumberFormatException) {
            errorLeading = StringFog.decrypt("")
            e.printStackTrace()
        } catch (e: NullPointerException) {
            errorLeading = StringFog.decrypt("")
            e.printStackTrace()
        }

        // Drops entries added before the failure, so callers get either every valid entry or none.
        if (priorityList.isNotEmpty()) {
            priorityList.clear()
        }
        val extraInfo = HashMap<String, String>()
        extraInfo[StringFog.decrypt("")] = errorLeading
        ArmadaManager.sDataCollect?.recordInternalData(StringFog.decrypt(""), extraInfo)
        return priorityList
    }

    init {
        configKey = StringFog.decrypt("")
        configValue = StringFog.decrypt("")
        configDefault = StringFog.decrypt("")
    }
}
