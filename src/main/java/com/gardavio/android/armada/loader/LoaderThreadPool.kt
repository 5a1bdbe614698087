/*
 * Hands out one started HandlerThread per loader type; the thread is created on the first request
 * and reused afterwards.
 */
package com.gardavio.android.armada.loader

import android.os.HandlerThread
import com.gardavio.android.armada.api.IMaterialLoaderType

// 每种加载器类型共用一个已启动的工作线程
object LoaderThreadPool {
    private val threads = HashMap<IMaterialLoaderType, HandlerThread>()

    /**
     * Synchronized so that two callers cannot both create and start a thread for the same type.
     */
    @Synchronized
    fun obtainThread(type: IMaterialLoaderType): HandlerThread {
        return threads.getOrPut(type) { HandlerThread(type.getTypeName()).apply { start() } }
    }
}
