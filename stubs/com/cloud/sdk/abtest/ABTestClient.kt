// Stand-in for the maker's A/B-test library (com.cloud.sdk.abtest): fetches this device's experiment parameters from the server and answers queries from them.
package com.cloud.sdk.abtest

import android.content.Context
import com.cloud.sdk.utils.CloudHttp
import com.google.gson.Gson
import com.nip.p.TrustMeta
import org.json.JSONObject
import kotlin.concurrent.thread

class ABTestClient private constructor() {
    private var pkg: String? = null
    private var identifier = ""
    private val diversions = LinkedHashSet<String>()
    private var token: String? = null
    private var server: String? = null
    @Volatile private var params: Map<String, String> = emptyMap()
    @Volatile private var experiments: List<String> = emptyList()

    val experimentMark: String
        get() = experiments.joinToString(",")

    fun initialize(context: Context, pkg: String?, identifier: String, trustMeta: TrustMeta, autoTriggerDivs: ArrayList<String>) {
        this.pkg = pkg ?: trustMeta.pkg ?: context.packageName
        this.identifier = identifier
        synchronized(diversions) { diversions.addAll(autoTriggerDivs) }
    }

    fun triggerTokenUpdate(token: String?, serverAddress: String) {
        this.token = token
        this.server = serverAddress
        fetch()
    }

    fun triggerDiversion(types: ArrayList<String>) {
        if (synchronized(diversions) { diversions.addAll(types) }) fetch()
    }

    // POST {token, pkg, identifier, diversions}; the answer is {"params": {name: value}, "experiments": [name]}.
    private fun fetch() {
        val token = token ?: return
        val body = Gson().toJson(mapOf("token" to token, "pkg" to pkg, "identifier" to identifier,
            "diversions" to synchronized(diversions) { diversions.toList() }))
        val address = server
        thread(name = "abtest") {
            val json = try { CloudHttp.post(address, "/abtest/params", body)?.let { JSONObject(it) } } catch (e: Exception) { null }
                ?: return@thread
            val p = json.optJSONObject("params")
            params = p?.keys()?.asSequence()?.associateWith { p.optString(it) } ?: emptyMap()
            val e = json.optJSONArray("experiments")
            experiments = (0 until (e?.length() ?: 0)).map { e!!.optString(it) }
        }
    }

    fun getParamValue(name: String, defaultValue: String): String = params[name] ?: defaultValue

    fun belongsToExperiment(name: String): Boolean = name in experiments

    companion object {
        private val sIns = ABTestClient()
        private var debug = false

        @JvmStatic
        fun getInstance() = sIns

        @JvmStatic
        fun setDebugMode(debug: Boolean) {
            this.debug = debug
        }
    }
}
