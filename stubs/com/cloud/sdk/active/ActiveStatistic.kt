// Stand-in for the maker's active-report library (com.cloud.sdk.active): reports an active user to the server, on its own thread.
package com.cloud.sdk.active

import com.cloud.sdk.utils.CloudHttp
import com.google.gson.Gson
import org.json.JSONObject
import kotlin.concurrent.thread

object ActiveStatistic {
    @JvmStatic
    fun report(info: IActiveInfo, listener: IActiveResultListener) {
        val token = info.token
        if (token.isNullOrEmpty()) {
            listener.onActiveResult(1, "no token")
            return
        }
        val body = Gson().toJson(mapOf("token" to token, "identifier" to info.identifier, "channel" to info.channel,
            "version" to info.versionCode, "pkg" to info.pkg, "page" to info.page, "time" to System.currentTimeMillis()))
        val address = info.serverAddress
        thread(name = "active-report") {
            val answer = CloudHttp.post(address, "/active", body)
            val json = try { answer?.let { JSONObject(it) } } catch (e: Exception) { null }
            if (json == null) listener.onActiveResult(-1, "not sent") else listener.onActiveResult(json.optInt("code", -1), json.optString("msg"))
        }
    }
}
