/*
 * Base for HTTP result callbacks whose subclasses fix the result type. Both dispatch methods post
 * to the main thread, so onResult and onError always run there later and never inline in the
 * caller.
 */
package com.gardavio.android.armada.http

import android.os.Handler
import android.os.Looper
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * 网络请求回调
 * @param <T> 需要返回的结果泛型
 */
public abstract class ResultCallback<T> {

    abstract fun onResult(code: Int, data: T)

    /**
     * 请求失败或结果类型转换失败时在主线程回调此方法
     */
    abstract fun onError(exception: Exception)

    val responseType: Type
        get() {
            // Works only when the subclass directly extends ResultCallback with a concrete type
            // argument; otherwise the cast to ParameterizedType throws.
            val superclass = javaClass.genericSuperclass
            return (superclass as ParameterizedType).actualTypeArguments[0]
        }

    fun dispatchError(e: Exception) {
        Handler(Looper.getMainLooper()).post { onError(e) }
    }

    @Suppress("UNCHECKED_CAST")
    fun dispatchResult(code: Int, t: Any?) {
        Handler(Looper.getMainLooper()).post {
            try {
                // A ClassCastException raised while delivering the result goes to onError instead
                // of escaping the posted task.
                onResult(code, t as T)
            } catch (e: ClassCastException) {
                onError(e)
            }
        }
    }

}
