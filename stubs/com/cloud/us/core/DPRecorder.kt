// Stand-in for the maker's data-point library (com.cloud.us.core): queues records and uploads them as JSON to the configured server.
package com.cloud.us.core

import com.cloud.sdk.utils.CloudHttp
import com.google.gson.Gson
import java.util.concurrent.Executors

object DPRecorder {
    private val executor = Executors.newSingleThreadExecutor()
    private val queue = ArrayList<Map<String, Any?>>()
    private var config: IDPConfig? = null
    private var lastSend = System.currentTimeMillis()

    @JvmStatic
    fun initialize(config: IDPConfig) {
        this.config = config
    }

    @JvmStatic
    fun record(type: String, action: String, values: Map<String, Any>) {
        val c = config ?: throw IllegalStateException("DPRecorder is not initialized")
        synchronized(queue) {
            queue.add(mapOf("type" to type, "action" to action, "values" to HashMap(values), "time" to System.currentTimeMillis()))
        }
        if (System.currentTimeMillis() - lastSend >= c.forceUploadInterval) send(false)
    }

    /** Uploads the queued records; they leave the queue once the server answers 200. A 401 asks the host for a new token. */
    @JvmStatic
    fun send(force: Boolean) {
        val c = config ?: return
        lastSend = System.currentTimeMillis()
        executor.execute {
            val batch = synchronized(queue) { ArrayList(queue) }
            if (batch.isEmpty() && !force) return@execute
            val code = IntArray(1)
            val body = Gson().toJson(mapOf("token" to c.token, "pkg" to c.trustMeta?.pkg, "records" to batch))
            if (CloudHttp.post(c.serverAddress, "/dp/upload", body, c.httpPort, code) != null) {
                synchronized(queue) { queue.removeAll(batch) }
            } else if (code[0] == 401) {
                c.onTokenInvalid()
            }
        }
    }
}
