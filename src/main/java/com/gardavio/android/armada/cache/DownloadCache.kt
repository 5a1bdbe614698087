/*
 * Fetches a resource by key and returns the absolute path of a local copy. Keys carrying a fixed
 * prefix name an existing local file and are returned with the prefix stripped. Any other key is
 * fetched over HTTP and written under a fresh name into a subdirectory of the app's cache
 * directory. Failures end in null rather than an exception.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.utility.Clock
import com.gardavio.android.armada.utility.DeviceInfoUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads images into the cache directory and returns the path of the local file.
 */
internal class DownloadCache(
    private val context: Context, cacheDirectory: CacheDirectory, bitmapCache: BitmapCache
) : FileCache(cacheDirectory, bitmapCache) {

    /**
     * Recomputed on each access. It uses the external cache dir when the external storage state
     * equals a fixed value and the API level is KitKat or higher, otherwise the internal cache
     * dir. It then makes sure a fixed-name subdirectory exists there, deleting a plain file that
     * occupies that path.
     */
    private val cacheDirectory: File
        get() {
            var cacheDir: File? = null
            if (StringFog.decrypt("") == Environment.getExternalStorageState()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    cacheDir = context.getExternalCacheDir()
                }
            }
            if (cacheDir == null) {
                cacheDir = context.getCacheDir()
            }
            val file = File(cacheDir, StringFog.decrypt(""))
            if (file.exists()) {
                if (file.isFile) {
                    file.delete()
                }
                file.mkdir()
            } else {
                file.mkdir()
            }
            return file
        }

    override fun download(key: String): String? {
        // keys with this prefix already point to a local file
        if (key.startsWith(StringFog.decrypt(""))) {
            val filepath = key.substring(StringFog.decrypt("").length, key.length)
            // A missing local file yields null and triggers no download.
            return if (File(filepath).exists()) {
                filepath
            } else null
        }

        var success = false

        var conn: HttpURLConnection? = null
        var inputStream: InputStream? = null
        var targetFile: File? = null
        try {
            val url = URL(key)
            conn = url.openConnection() as HttpURLConnection
            // Waits up to 30 seconds for the connection to open.
            conn!!.connectTimeout = 30000
            conn.requestMethod = StringFog.decrypt("")
            var indexId = ""
            if (!TextUtils.isEmpty(url.getPath())) {
                indexId = DeviceInfoUtils.digestHex(url.getPath()!!.toByteArray())
            }
            // The name starts with the current Clock time so repeated downloads of one URL get
            // distinct files, followed, when the URL has a path, by a separator and the hex digest
            // of that path.
            val targetFilename = if (!TextUtils.isEmpty(indexId)) {
                Clock.now().toString() + StringFog.decrypt("") + indexId
            } else {
                Clock.now().toString()
            }

            targetFile = File(cacheDirectory, targetFilename)
            if (targetFile.exists()) {
                targetFile.delete()
            }
            val responseCode = conn.responseCode
            // Only a 200 response is saved; any other code leaves success false, so the method
            // returns null.
            if (responseCode == 200) {
                inputStream = conn.inputStream
                val buffer = ByteArray(1024)
                val outputStream = FileOutputStream(targetFile)
                var len = inputStream!!.read(buffer, 0, 1024)
                // read returns -1 at the end of the stream, which ends the copy; each pass writes
                // only the len bytes actually read.
                while (len > 0) {
                    outputStream.write(buffer, 0, len)
                    len = inputStream.read(buffer, 0, 1024)
                }
                conn.disconnect()
                inputStream.close()
                outputStream.close()
                success = true
            }

        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Runs after success, failure or exception alike, so the stream and connection are
            // released on every path.
            if (inputStream != null) {
                try {
                    inputStream.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            if (conn != null) {
                conn.disconnect()
            }
        }
        return if (success && targetFile != null)
            targetFile.absolutePath
        else
            null
    }
}
