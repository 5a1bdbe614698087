/*
 * Lazily created single entry point that queues image work on one background thread. load only
 * resolves a URL to a local file. loadTarget also hands that file to the bitmap cache for the
 * target, or enqueues the URL with the target there when no path comes back. remove drops the
 * target's callback. Every request goes to the same single-thread executor, so requests run one at
 * a time in the order submitted.
 */
package com.gardavio.android.armada.cache

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.text.TextUtils
import com.gardavio.android.armada.sdk.ArmadaManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal class CacheManager : ImageLoader {
    private var imageCache: BitmapCache
    private var fetcher: FileCache


    /**
     * Default wiring: a DownloadCache backed by an ImageCacheStore that feeds the same
     * FileBitmapCache used here.
     */
    private constructor(context: Context) {
        imageCache = FileBitmapCache(context)
        fetcher = DownloadCache(context, ImageCacheStore(context), imageCache)
    }

    constructor(fetcher: FileCache, imageCache: BitmapCache) {
        this.fetcher = fetcher
        this.imageCache = imageCache
    }

    override fun load(url: String, imageType: MaterialImageType) {
        val fetchTask = Runnable {
            fetcher.resolve(url, imageType)
        }
        RunnableTask(fetchTask).executeOnExecutor(EXECUTOR)
    }


    override fun loadTarget(url: String, target: ImageTarget) {
        val fetchTask = Runnable {
            val file = fetcher.resolve(url, target.displayType)
            if (!TextUtils.isEmpty(file)) {
                imageCache.load(file!!, target, target.displayType)
            } else {
                imageCache.enqueue(url, target)
            }
        }
        RunnableTask(fetchTask).executeOnExecutor(EXECUTOR)
    }

    override fun remove(target: ImageTarget) {
        val fetchTask = Runnable {
            imageCache.removeCallback(target)
        }
        RunnableTask(fetchTask).executeOnExecutor(EXECUTOR)
    }

    /**
     * Wraps a Runnable in an AsyncTask so it can be started on a chosen executor; it produces no
     * result.
     */
    private inner class RunnableTask(private val task: Runnable) : AsyncTask<Any, Any, Any>() {

        override fun doInBackground(vararg params: Any?): Any? {
            task.run()
            return null
        }
    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        private var instance: CacheManager? = null

        private val EXECUTOR: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * The first call builds the instance from ArmadaManager.sPluginContext, which must already
         * be set or the !! throws.
         */
        fun getInstance(): CacheManager {
            if (instance == null) {
                instance = CacheManager(ArmadaManager.sPluginContext!!)
            }
            return instance!!
        }
    }
}
