// Part of the stand-ins for the maker's cloud libraries (com.cloud.*): the JSON POST they share.
package com.cloud.sdk.utils

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

internal object CloudHttp {
    private val client = OkHttpClient()

    /** POSTs [json] to [path] under [address] (a host, host:port or URL; [port] is added to a bare host). Returns the
     *  answer's body, or null when there is no address or the call fails; [code] gets the HTTP status (0 on no answer). */
    fun post(address: String?, path: String, json: String, port: Int = 0, code: IntArray? = null): String? {
        if (address.isNullOrEmpty()) return null
        var base = if (address.startsWith("http")) address else "http://$address"
        if (port > 0 && !address.startsWith("http") && !address.contains(':')) base += ":$port"
        return try {
            val request = Request.Builder().url(base.trimEnd('/') + path)
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()
            client.newCall(request).execute().use {
                code?.set(0, it.code())
                if (it.isSuccessful) it.body()?.string() else null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
