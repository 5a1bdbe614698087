/*
 * Wraps an OkHttp client for GET and JSON POST calls, built once as a lazy singleton whose
 * constructor reads the host context and utility from ArmadaManager and optionally installs a
 * trust store loaded from a certificate file. Every request goes through buildRequest, which
 * appends a query string from buildQuery, adds a token header and caller headers, and switches to
 * POST when a body is given. Asynchronous calls hand results to a ResultCallback through
 * buildCallback, which parses 200 responses with Gson into the callback's responseType. If setup
 * failed, client stays null and every request reports or throws IllegalStateException.
 */
package com.gardavio.android.armada.http

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.text.TextUtils
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.sdk.ArmadaManager
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.resource.ui.core.CoreHelper
import com.google.gson.Gson
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ArmadaHttpClient private constructor() {

    /**
     * Null when the host context or utility was missing at construction, or when SSL setup or
     * build() failed; each request method checks this before sending.
     */
    private var client: OkHttpClient? = null

    init {
        // Both connect and read timeouts are 10 seconds for every request made through this
        // client.
        val builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)

        // These are read only once, because the lazy instance runs this block a single time;
        // ArmadaManager must have them set before the first access to instance, or client stays
        // null for the process.
        val context = ArmadaManager.sHostContext
        val utility = ArmadaManager.sUtility
        val success = if (context != null && utility != null) {
            // Skipping configureSsl leaves the builder with OkHttp's default TLS setup instead of
            // a trust store built from the certificate file.
            if (utility.ignoreSSLCertificate()) {
                true
            } else {
                configureSsl(
                    context,
                    builder,
                    utility.getCertificatePathType(),
                    utility.getCertificateFilePath(),
                    utility.getCertificatePassword()
                )
            }
        } else {
            false
        }

        // Only a successful setup builds the client; a failing build() is printed and client stays
        // null.
        if (success) {
            try {
                client = builder.build()
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * Builds a KeyStore from the certificate, turns it into trust managers and an SSLContext, and
     * sets the resulting socket factory on builder. Returns true once the store is loaded and the
     * context is initialised, and false on any earlier failure, logging the accumulated message
     * only in debug mode.
     */
    private fun configureSsl(
        context: Context,
        builder: OkHttpClient.Builder,
        certificateType: String?,
        certificateFile: String?,
        certificatePassword: String?
    ): Boolean {
        val inputStream: InputStream
        val keyStore: KeyStore
        try {
            // The certificate type chooses where the file lives: the app assets, the app's
            // internal files directory, the app's external Downloads directory, or a path used as
            // given.
            when (certificateType) {
                StringFog.decrypt("") -> {
                    inputStream = BufferedInputStream(context.resources.assets.open(certificateFile))
                }
                StringFog.decrypt("") -> {
                    inputStream = BufferedInputStream(FileInputStream(File(context.filesDir, certificateFile)))
                }
                StringFog.decrypt("") -> {
                    inputStream = BufferedInputStream(FileInputStream(File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), certificateFile)))
                }
                StringFog.decrypt("") -> {
                    inputStream = BufferedInputStream(FileInputStream(File(certificateFile)))
                }
                else -> {
                    // An unknown certificate type ends setup before any stream is opened.
                    return false
                }
            }
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        } catch (ex: KeyStoreException) {
            return false
        } catch (ex: RuntimeException) {
            return false
        } catch (ex: IOException) {
            return false
        }

        // message gathers text from each failed step, and throwable keeps the first exception so
        // the final log names the original cause.
        var loadStoreSuccess = false
        var message = ""
        var throwable: Throwable? = null

        try {
            // Marking with the largest limit lets reset() rewind to the start however much the key
            // store load consumed, so the same bytes can be reread as certificates below.
            inputStream.mark(Int.MAX_VALUE)
            // First attempt treats the stream as a complete key store; a null password is passed
            // through as a null char array.
            keyStore.load(inputStream, certificatePassword?.toCharArray())
            loadStoreSuccess = true
        } catch (ex: IOException) {
            message += StringFog.decrypt("")
            message += ex.toString()
            throwable = ex
        } catch (ex: NoSuchAlgorithmException) {
            message += StringFog.decrypt("")
            message += ex.toString()
            throwable = ex
        } catch (ex: RuntimeException) {
            message += StringFog.decrypt("")
            message += ex.toString()
            throwable = ex
        } catch (ex: CertificateException) {
            message += StringFog.decrypt("")
            message += ex.toString()
            throwable = ex
        }

        // Read the stream as plain certificates; the key store and the stream are reset first if loading it failed
        try {
            if (throwable != null) {
                // Loading with nulls initialises an empty key store, which setCertificateEntry
                // requires after a failed load.
                keyStore.load(null, null)
                inputStream.reset()
            }
            val certificateFactory = CertificateFactory.getInstance(StringFog.decrypt(""))
            // generateCertificates reads every certificate in the stream, so a file with three
            // certificates yields entries named 0, 1 and 2.
            val entryIterator = certificateFactory.generateCertificates(inputStream).iterator()
            var certificateIndex = 0
            while (entryIterator.hasNext()) {
                val certificate = entryIterator.next()
                keyStore.setCertificateEntry("$certificateIndex", certificate)
                certificateIndex++
            }
            // If this block throws after a successful first load, loadStoreSuccess keeps its
            // earlier true value.
            loadStoreSuccess = true
        } catch (ex: KeyStoreException) {
            // A separator is added only when an earlier step already wrote to message, and
            // throwable is replaced only if no earlier exception was kept.
            if (!TextUtils.isEmpty(message)) {
                message += StringFog.decrypt("")
            }
            if (throwable == null) {
                throwable = ex
            }
            message += StringFog.decrypt("")
            message += ex.toString()
        } catch (ex: RuntimeException) {
            if (!TextUtils.isEmpty(message)) {
                message += StringFog.decrypt("")
            }
            if (throwable == null) {
                throwable = ex
            }
            message += StringFog.decrypt("")
            message += ex.toString()
        } catch (ex: IOException) {
            if (!TextUtils.isEmpty(message)) {
                message += StringFog.decrypt("")
            }
            if (throwable == null) {
                throwable = ex
            }
            message += StringFog.decrypt("")
            message += ex.toString()
        } catch (ex: NoSuchAlgorithmException) {
            if (!TextUtils.isEmpty(message)) {
                message += StringFog.decrypt("")
            }
            if (throwable == null) {
                throwable = ex
            }
            message += StringFog.decrypt("")
            message += ex.toString()
        } catch (ex: CertificateException) {
            if (!TextUtils.isEmpty(message)) {
                message += StringFog.decrypt("")
            }
            if (throwable == null) {
                throwable = ex
            }
            message += StringFog.decrypt("")
            message += ex.toString()
        }

        // Reached with a key store holding either the loaded store or the parsed certificates.
        if (loadStoreSuccess) {
            val factory: TrustManagerFactory
            val sslContext: SSLContext
            try {
                factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                // The trust manager factory is initialised from the key store, so the certificates
                // placed in it become the ones the TLS connection trusts.
                factory.init(keyStore)

                sslContext = SSLContext.getInstance(StringFog.decrypt(""))
                sslContext.init(null, factory.trustManagers, SecureRandom())
            } catch (ex: KeyStoreException) {
                // Each failure here also logs the message collected earlier, so a fallback that
                // succeeded only partway is still visible in debug logs.
                val logMessage = StringFog.decrypt("") + ex + StringFog.decrypt("")
                if (ArmadaManager.sDebugMode) {
                    AppLog.error(StringFog.decrypt("") + logMessage + StringFog.decrypt("") + message)
                }
                return false
            } catch (ex: KeyManagementException) {
                val logMessage = StringFog.decrypt("") + ex + StringFog.decrypt("")
                if (ArmadaManager.sDebugMode) {
                    AppLog.error(StringFog.decrypt("") + logMessage + StringFog.decrypt("") + message)
                }
                return false
            } catch (ex: RuntimeException) {
                val logMessage = StringFog.decrypt("") + ex + StringFog.decrypt("")
                if (ArmadaManager.sDebugMode) {
                    AppLog.error(StringFog.decrypt("") + logMessage + StringFog.decrypt("") + message)
                }
                return false
            } catch (ex: NoSuchAlgorithmException) {
                val logMessage = StringFog.decrypt("") + ex + StringFog.decrypt("")
                if (ArmadaManager.sDebugMode) {
                    AppLog.error(StringFog.decrypt("") + logMessage + StringFog.decrypt("") + message)
                }
                return false
            }
            val socketFactory = sslContext.socketFactory
            // With no socket factory, the builder is left unchanged but setup still reports
            // success.
            if (socketFactory != null) {
                val trustManagers = factory.trustManagers
                // OkHttp's two-argument overload needs an X509TrustManager, so the first trust
                // manager is cast; with none, the single-argument overload is used.
                if (trustManagers.size > 0) {
                    builder.sslSocketFactory(socketFactory, trustManagers[0] as X509TrustManager)
                } else {
                    builder.sslSocketFactory(socketFactory)
                }
            }
            return true
        }

        // Reached only when both the key store load and the certificate parse failed.
        if (ArmadaManager.sDebugMode) {
            AppLog.error(StringFog.decrypt("") + message + StringFog.decrypt("") + throwable)
        }

        return false
    }

    fun get(url: String, querys: MutableMap<String, Any>, callback: ResultCallback<*>) {
        getWithHeaders(url, null, querys, callback)
    }

    /**
     * Sends an asynchronous GET. Errors found before sending go to callback.dispatchError, and the
     * response goes through buildCallback.
     */
    fun getWithHeaders(
        url: String,
        headers: Map<String, String>?,
        querys: MutableMap<String, Any>,
        callback: ResultCallback<*>?
    ) {
        // With a callback, an empty URL is reported as IllegalArgumentException and nothing is
        // sent.
        if (TextUtils.isEmpty(url) && callback != null) {
            callback.dispatchError(IllegalArgumentException(StringFog.decrypt("")))
            return
        }

        val okClient = client
        if (okClient == null) {
            callback?.dispatchError(IllegalStateException(StringFog.decrypt("")))
            return
        }

        val request: Request
        try {
            val utility = ArmadaManager.sUtility
            // A null utility means no token, so no token header is added.
            val token: String? = utility?.getToken()
            request = buildRequest(url, headers, querys, null, token)
        } catch (ex: Exception) {
            callback?.dispatchError(ex)
            return
        }

        okClient.newCall(request).enqueue(buildCallback(callback))
    }

    /**
     * Blocking GET run on the calling thread. Exceptions from building the request propagate, and
     * the caller owns the returned Response and must close it.
     */
    @Throws(Exception::class)
    fun getSync(url: String, querys: MutableMap<String, Any>): Response {
        val utility = ArmadaManager.sUtility
        val token: String? = utility?.getToken()
        val request = buildRequest(url, null, querys, null, token)
        val okClient = client
        if (okClient == null) {
            throw IllegalStateException(StringFog.decrypt(""))
        } else {
            return okClient.newCall(request).execute()
        }
    }

    fun postJson(url: String, content: Any, callback: ResultCallback<*>) {
        postJson(url, null, content, callback)
    }

    /**
     * Serialises content with Gson and POSTs it asynchronously as a body of mediaType, reporting
     * early failures to the callback.
     */
    fun postJson(url: String, headers: Map<String, String>?, content: Any, callback: ResultCallback<*>?) {
        if (TextUtils.isEmpty(url) && callback != null) {
            callback.dispatchError(IllegalArgumentException(StringFog.decrypt("")))
            return
        }

        val okClient = client
        if (okClient == null) {
            callback?.dispatchError(IllegalStateException(StringFog.decrypt("")))
            return
        }

        // Both an Exception and an Error from creating Gson go to the callback; an Error is
        // wrapped as IllegalStateException, with its class name and message, so the callback gets
        // an Exception.
        val gson: Gson = try {
            Gson()
        } catch (ex: Exception) {
            callback?.dispatchError(ex)
            return
        } catch (ex: Error) {
            callback?.dispatchError(IllegalStateException(ex.javaClass.simpleName + StringFog.decrypt("") + ex.message))
            return
        }
        // toJson runs outside the try, so an exception while serialising reaches the caller
        // instead of the callback.
        val json: String = gson.toJson(content)

        val body = RequestBody.create(mediaType, json)
        val request: Request
        try {
            val utility = ArmadaManager.sUtility
            val token: String? = utility?.getToken()
            request = buildRequest(url, headers, null, body, token)
        } catch (ex: Exception) {
            callback?.dispatchError(ex)
            return
        }

        okClient.newCall(request).enqueue(buildCallback(callback))
    }

    /**
     * Blocking JSON POST; the Gson, request-building and network exceptions all propagate to the
     * caller, which must close the Response.
     */
    @Throws(Exception::class)
    fun postJsonSync(url: String, headers: Map<String, String>?, content: Any): Response {
        val utility = ArmadaManager.sUtility
        val token: String? = utility?.getToken()
        val gson = Gson()
        val json = gson.toJson(content)
        val body = RequestBody.create(mediaType, json)
        val request = buildRequest(url, headers, null, body, token)
        val okClient = client
        if (okClient == null) {
            throw IllegalStateException(StringFog.decrypt(""))
        } else {
            return okClient.newCall(request).execute()
        }
    }

    /**
     * Assembles the Request shared by all four public calls; a non-null querys map makes it a GET
     * with a query string, and a non-null body makes it a POST.
     */
    private fun buildRequest(
        url: String,
        headers: Map<String, String>?,
        querys: MutableMap<String, Any>?,
        body: RequestBody?,
        token: String?
    ): Request {
        val builder = Request.Builder()
        if (querys != null) {
            val query = buildQuery(querys)
            // The query string is concatenated to url as it stands, so url is expected to carry no
            // query of its own.
            builder.url(url + query)
        } else {
            builder.url(url)
        }

        val tokenHeader = StringFog.decrypt("")
        // The token header is added only when both the token and the header name are non-empty;
        // its value is a fixed prefix followed by the token.
        if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(tokenHeader)) {
            builder.addHeader(tokenHeader, StringFog.decrypt("") + token)
        }

        if (headers != null) {
            for ((key, value) in headers) {
                // addHeader appends, so a caller header with the same name as the token header is
                // sent alongside it.
                builder.addHeader(key, value)
            }
        }

        if (body != null) {
            builder.post(body)
        }

        return builder.build()
    }

    /**
     * Adapts OkHttp's callback to ResultCallback; a null callback still lets the response be
     * received and its body closed.
     */
    private fun buildCallback(callback: ResultCallback<*>?): Callback {
        return object : Callback {
            override fun onFailure(call: Call, exception: IOException) {
                callback?.dispatchError(exception)
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body()
                if (callback != null) {
                    val status = response.code()
                    // Only status 200 reads the body; any other status is passed on with a null
                    // result and its body left unread.
                    if (status == 200) {
                        if (responseBody == null) {
                            callback.dispatchResult(status, null)
                        } else {
                            try {
                                val json = responseBody.string()
                                // A String responseType receives the raw body text; any other type
                                // is parsed with Gson, so a response like {"id":1} becomes an
                                // instance of that type.
                                if (callback.responseType == String::class.java) {
                                    callback.dispatchResult(status, json)
                                } else {
                                    val gson = Gson()
                                    val response = gson.fromJson<Any>(json, callback.responseType)
                                    callback.dispatchResult(status, response)
                                }
                            } catch (ex: Exception) {
                                // A body read or JSON parse failure goes to dispatchError instead
                                // of dispatchResult.
                                callback.dispatchError(ex)
                            }

                        }
                    } else {
                        callback.dispatchResult(status, null)
                    }
                }
                // Runs after every response, whatever its status or whether a callback exists, so
                // the connection is released.
                closeBody(responseBody)
            }
        }
    }

    private fun closeBody(body: ResponseBody?) {
        if (body != null) {
            try {
                body.close()
            } catch (ex: IllegalStateException) {
                ex.printStackTrace()
            }

        }
    }

    /**
     * Turns the map into the text appended to the URL. It mutates the caller's map, because the
     * batch flag key is removed whenever it is present.
     */
    private fun buildQuery(query: MutableMap<String, Any>): String {
        val stringBuilder = StringBuilder()
        // The flag key is removed whenever it is present, but batch mode is chosen only when its
        // value is Boolean true.
        val isBatch = query.containsKey(StringFog.decrypt("")) && query.remove(StringFog.decrypt("")) as? Boolean == true
        if (isBatch) {
            // All parameters go as one encoded JSON value
            val array = JSONObject()
            for ((key, value) in query) {
                try {
                    // A list value becomes a JSONArray under its key, and a value JSONObject
                    // rejects is printed and skipped so the rest still go out.
                    if (value is List<*>) {
                        val valueArray = JSONArray()
                        for (content in value) {
                            valueArray.put(content)
                        }
                        array.put(key, valueArray)
                    } else {
                        array.put(key, value)
                    }
                } catch (ex: JSONException) {
                    ex.printStackTrace()
                }

            }
            if (array.length() > 0) {
                val arrayString = array.toString()
                // The whole JSON text is passed through CoreHelper.set and URI-encoded, then sent
                // as a single parameter after a fixed prefix; an empty map sends nothing.
                val code = CoreHelper.set(arrayString)
                stringBuilder.append(StringFog.decrypt(""))
                stringBuilder.append(Uri.encode(code))
            }
        } else {
            var count = 0
            for ((key, value) in query) {
                // Each list element becomes its own parameter with the same key, so {a=1, b=[2,3]}
                // yields three pairs: a, b, b.
                if (value is List<*>) {
                    for (content in value) {
                        appendParam(stringBuilder, key, content)
                        count++
                    }
                } else {
                    appendParam(stringBuilder, key, value)
                    count++
                }
            }
            if (count > 0) {
                // Replaces the first character written by the first appendParam with a fixed
                // leading string, turning the run of separated pairs into a query string.
                stringBuilder.replace(0, 1, StringFog.decrypt(""))
            }
        }
        return stringBuilder.toString()
    }

    /**
     * Writes a separator, the key, another separator and the value's toString(); a null value
     * writes nothing.
     */
    private fun appendParam(builder: StringBuilder?, key: String, value: Any?) {
        if (builder != null && value != null) {
            builder.append(StringFog.decrypt(""))
            builder.append(key)
            builder.append(StringFog.decrypt(""))
            builder.append(value)
        }
    }

    companion object {

        /**
         * Media type shared by every JSON body sent from postJson and postJsonSync.
         */
        val mediaType = MediaType.parse(StringFog.decrypt(""))

        /**
         * Kotlin's lazy is synchronised by default, so the constructor and its SSL setup run once,
         * on the thread that first reads instance.
         */
        val instance: ArmadaHttpClient by lazy { ArmadaHttpClient() }
    }
}
