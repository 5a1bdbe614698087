/*
 * Fetches the newest function configuration for one ad space from Fluyt.armada.armadaManager on a
 * background thread. onPostExecute then stamps every entry with the ad space id, parses the
 * entries with the given parser and passes the list to the listener. Any failure along the way
 * ends without a callback. The listener has to be set before the task finishes, or the result is
 * dropped.
 */
package com.android.fluyt.function

import android.os.AsyncTask
import android.text.TextUtils
import com.android.fluyt.sdk.Fluyt
import com.android.fluyt.utils.TLog
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.IFunctionConfig
import org.json.JSONArray
import org.json.JSONException

internal class FunctionUpdateTask(private val mAdSpace: Int, private val mConfigParser: FunctionConfigManager.IParseConfig?) : AsyncTask<Any, Any, String?>() {

    /**
     * This stays null unless setFunctionUpDateListener is called, and then the parsed list is
     * discarded.
     */
    private var mFunctionUpDateListener: FunctionUpDateListener? = null

    override fun doInBackground(vararg params: Any): String? {
        if (TLog.DBG) TLog.i(TAG, String.format(StringFog.decrypt(""), mAdSpace))

        // A non-positive ad space or a missing parser returns null, which makes onPostExecute
        // return without a callback.
        if (mAdSpace <= 0 || mConfigParser == null) {
            if (TLog.DBG) TLog.i(TAG, StringFog.decrypt(""))
            return null
        }

        var configContent: String? = null
        //拉取最新的配置
        val functionConfig: IFunctionConfig? = try {
            // Any Throwable from the fetch is treated as "no configuration", not passed on.
            Fluyt.armada.armadaManager.updateFunctionConfig(mAdSpace)
        } catch (e: Throwable) {
            if (TLog.DBG) e.printStackTrace()
            null
        }

        if (functionConfig != null) {
            val version = functionConfig.version
            // A config with a null version yields null, so there is no callback. A config with a
            // version but empty content yields "[]", which later reaches the listener as an empty
            // list.
            if (version != null) {
                if (TLog.DBG) TLog.i(TAG, StringFog.decrypt("") + functionConfig.version)
                configContent = if (!TextUtils.isEmpty(functionConfig.functionConfig)) {
                    //返回的广告位配置不为空，使用当前广告位配置
                    functionConfig.functionConfig
                } else {
                    //返回的广告位配置为空，使用默认。
                    JSONArray().toString()
                }
            }
        }

        if (TLog.DBG) TLog.i(TAG, String.format(StringFog.decrypt(""), configContent))

        return configContent
    }

    /**
     * AsyncTask runs this on the main thread, so the listener is called there.
     */
    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        if (result == null || mConfigParser == null)
            return


        // Content that is not a valid JSON array gives null here and stops the update without a
        // callback.
        val configArray = convertConfigArray(result, mAdSpace) ?: return

        val functionList = mConfigParser.parseData(configArray)
        mFunctionUpDateListener?.onFunctionUpdate(mAdSpace, functionList)
    }

    fun setFunctionUpDateListener(functionUpDateListener: FunctionUpDateListener) {
        mFunctionUpDateListener = functionUpDateListener
    }

    interface FunctionUpDateListener {
        fun onFunctionUpdate(adSpaceId: Int, list: List<FunctionConfig>)
    }

    companion object {
        private val TAG = FunctionConfigManager.TAG

        /**
         * Puts KEY_CONFIG_TYPE = adSpace into each element object in place, then collects the
         * elements into a new array. getJSONObject throws on any element that is not an object, so
         * one bad element returns null for the whole content. FunctionConfigParser, by contrast,
         * skips such elements.
         */
        private fun convertConfigArray(configContent: String, adSpace: Int): JSONArray? {
            try {
                val source = JSONArray(configContent)
                val array = JSONArray()
                val length = source.length()
                for (index in 0 until length) {
                    val jsonObject = source.getJSONObject(index)
                    jsonObject.put(FunctionConfig.KEY_CONFIG_TYPE, adSpace)
                    array.put(jsonObject)
                }
                return array
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            return null
        }
    }

}
