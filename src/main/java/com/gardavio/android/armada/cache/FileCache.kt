/*
 * Maps a URL to a locally cached file path and downloads the file in the background when no usable
 * copy exists. resolve returns a path only when the store has one and the file is present on disk.
 * Otherwise it starts at most one DownloadTask per URL on a five-thread pool and returns null.
 * After a download, the store records the path, and bitmapCache.promote moves targets queued under
 * the URL over to the file path and starts decoding it. Subclasses provide download.
 */
package com.gardavio.android.armada.cache

import android.os.AsyncTask
import android.text.TextUtils

import java.io.File
import java.util.concurrent.Executors

abstract class FileCache(private val store: CacheDirectory, private val bitmapCache: BitmapCache) {
    private val executor = Executors.newFixedThreadPool(5)
    private val loadingPaths = arrayListOf<String>()

    fun resolve(url: String, imageType: MaterialImageType): String? {
        val path = store.getCachedPath(url)
        val success = if (!TextUtils.isEmpty(path)) {
            val isCachedFile = isCachedFile(path!!)
            if (!isCachedFile) {
                // if cached Image missing but db record still there
                store.deleteEntry(url)
            }
            isCachedFile
        } else {
            false
        }
        if (success) {
            return path
        } else if (!loadingPaths.contains(url)) {
            loadingPaths.add(url)
            DownloadTask(url, imageType).executeOnExecutor(executor)
        }
        return null
    }

    abstract fun download(url: String): String?

    fun isCachedFile(path: String): Boolean {
        val file = File(path)
        return file.exists() && file.isFile
    }

    private inner class DownloadTask(private val url: String, private val imageType: MaterialImageType) : AsyncTask<Any, Void, String?>() {

        override fun doInBackground(vararg params: Any): String? {
            val path = download(url)
            // The path is saved on the worker thread before delivery, so a later resolve can find
            // the file even before promote runs.
            if (path != null && !TextUtils.isEmpty(path)) {
                store.saveFile(url, path)
            }
            return path
        }

        override fun onPostExecute(path: String?) {
            onDownloaded(path)
        }

        protected fun onDownloaded(path: String?) {
            if (!TextUtils.isEmpty(path)) {
                bitmapCache.promote(url, path!!, imageType)
            }
            // The URL is released even after a failed download, so the next resolve can start
            // another attempt.
            loadingPaths.remove(url)
        }
    }

}
