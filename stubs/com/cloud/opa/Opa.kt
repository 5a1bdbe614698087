// Stand-in for the maker's push platform library (com.cloud.opa): holds the host's platform and store; start pulls the pushes waiting on the server.
package com.cloud.opa

import com.cloud.opa.platform.IPlatform
import com.cloud.opa.platform.IPreference
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.nip.proto.PushProto
import com.nip.s.PushMeta
import com.cloud.sdk.utils.CloudHttp
import kotlin.concurrent.thread

class Opa private constructor() {
    var platform: IPlatform? = null
        private set
    var preference: IPreference? = null
        private set

    fun initPlatform(platform: IPlatform?) {
        this.platform = platform
    }

    fun initPreference(preference: IPreference?) {
        this.preference = preference
    }

    companion object {
        private val sIns = Opa()

        @JvmStatic
        fun getInstance() = sIns

        // Pulls once: POST {token, user, app, version, region} to the server address; the answer is an array of {meta, schema}.
        @JvmStatic
        fun start() {
            val p = sIns.platform ?: return
            thread(name = "opa-pull") {
                try {
                    val body = Gson().toJson(mapOf("token" to p.token, "user" to p.userId, "app" to p.appName,
                        "version" to p.appVersion, "region" to p.region))
                    val text = CloudHttp.post(p.serverAddress, "/opa/pull", body) ?: return@thread
                    for (item in JsonParser.parseString(text).asJsonArray) {
                        val o = item.asJsonObject
                        OpaHelper.dispatch(Gson().fromJson(o.get("meta"), PushMeta::class.java),
                            Gson().fromJson(o.get("schema"), PushProto.RecommendAndroidPushSchemaV1::class.java))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }
}
