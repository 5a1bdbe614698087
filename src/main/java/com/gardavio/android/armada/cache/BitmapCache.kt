/*
 * Loads bitmaps by key on a five-thread pool, keeps the decoded results in memory, and hands each
 * result to every target registered for that key. load registers a target and decodes directly.
 * enqueue parks targets under one key, and promote later moves them under a second key and starts
 * that decode. loadingKeys prevents duplicate decodes of the same key. removeCallback drops a
 * target everywhere and evicts and recycles the bitmap of any key left with no active targets.
 * Subclasses supply decodeBitmap, which runs on a worker thread.
 */
package com.gardavio.android.armada.cache

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors

abstract class BitmapCache(private val context: Context) {
    private val executor = Executors.newFixedThreadPool(5)
    private val loadingKeys = arrayListOf<String>()
    private val queuedCallbacks = ConcurrentHashMap<String, CopyOnWriteArraySet<ImageTarget>>()
    private val activeCallbacks = ConcurrentHashMap<String, CopyOnWriteArraySet<ImageTarget>>()
    private val memoryCache = ConcurrentHashMap<String, Bitmap>()

    abstract fun decodeBitmap(key: String, reqWidth: Int, reqHeight: Int): Bitmap?

    fun load(key: String, target: ImageTarget, imageType: MaterialImageType) {
        // The target is registered even when the bitmap is already cached, so it still receives
        // later deliveries and counts as a user of this key in removeCallback.
        val callbacks = activeCallbacks[key] ?: CopyOnWriteArraySet()
        callbacks.add(target)
        activeCallbacks[key] = callbacks

        val cached = memoryCache[key]
        when {
            cached != null -> target.setBitmap(cached)
            // If a decode for this key is already running, the target only waits in
            // activeCallbacks and is served by that task's deliver.
            !loadingKeys.contains(key) -> {
                loadingKeys.add(key)
                BitmapLoadTask(key, imageType).executeOnExecutor(executor)
            }
        }
    }

    fun enqueue(key: String, target: ImageTarget) {
        if (queuedCallbacks.containsKey(key)) {
            queuedCallbacks[key]?.add(target)
        } else {
            val set = CopyOnWriteArraySet<ImageTarget>()
            set.add(target)
            queuedCallbacks[key] = set
        }
    }

    /**
     * Moves the whole queued set from key to newKey and replaces any active set already under
     * newKey. Nothing happens if key has no queue or newKey is already loading, and in that case
     * the queue stays under key.
     */
    fun promote(key: String, newKey: String, imageType: MaterialImageType) {
        if (queuedCallbacks.containsKey(key) && !loadingKeys.contains(newKey)) {
            loadingKeys.add(newKey)
            queuedCallbacks.remove(key)?.apply {
                activeCallbacks[newKey] = this
                BitmapLoadTask(newKey, imageType).executeOnExecutor(executor)
            }
        }
    }

    fun removeCallback(target: ImageTarget) {
        val releasedKeys = ArrayList<String>()
        activeCallbacks.keys.forEach { key ->
            val callbacks = activeCallbacks[key]
            callbacks?.let {
                if (it.contains(target)) {
                    it.remove(target)
                }
                if (it.isEmpty()) {
                    releasedKeys.add(key)
                }
            }

        }
        // Each key whose active set became empty loses both its set and its cached bitmap, and
        // that bitmap is recycled.
        releasedKeys.forEach {
            activeCallbacks.remove(it)
            val bitmap = memoryCache.remove(it)
            bitmap?.recycle()
        }
        val emptyQueuedKeys = ArrayList<String>()
        queuedCallbacks.keys.forEach { key ->
            val callbacks = queuedCallbacks[key]
            callbacks?.let {
                if (it.contains(target)) {
                    it.remove(target)
                }
                if (it.isEmpty()) {
                    emptyQueuedKeys.add(key)
                }
            }

        }
        emptyQueuedKeys.forEach {
            queuedCallbacks.remove(it)
        }
    }

    private inner class BitmapLoadTask(private val key: String, private val imageType: MaterialImageType) : AsyncTask<Any, Void, Bitmap?>() {

        override fun doInBackground(vararg params: Any): Bitmap? {
            return loadBitmap(*params)
        }

        override fun onPostExecute(bitmap: Bitmap?) {
            deliver(bitmap)
        }

        protected fun loadBitmap(vararg params: Any): Bitmap? {
            return decodeBitmap(key, imageType.getMaxWidth(context), imageType.getMaxHeight(context))
        }

        /**
         * Runs on the main thread after decoding. A null bitmap is neither cached nor delivered,
         * but the key is still removed from loadingKeys so a later load can try again.
         */
        protected fun deliver(bitmap: Bitmap?) {
            bitmap?.let {
                memoryCache[key] = bitmap
                activeCallbacks[key]?.forEach {
                    it.setBitmap(bitmap)
                }
            }
            loadingKeys.remove(key)
        }
    }

}
