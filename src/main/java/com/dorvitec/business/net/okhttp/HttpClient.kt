/*
 * Holds one OkHttp client for the business layer.
 */
package com.dorvitec.business.net.okhttp

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The shared HTTP client of the business layer. */
object HttpClient {
    /**
     * Built on first use with 15-second connect and read timeouts; later calls share the same
     * client.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    fun getClient(): OkHttpClient? = okHttpClient
}
