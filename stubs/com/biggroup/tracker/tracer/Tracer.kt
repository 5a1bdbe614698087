// Stand-in for the maker's tracker library (com.biggroup.tracker.tracer): keeps the id of the current gesture (each traced event) and of the page (ad space) it happened on.
package com.biggroup.tracker.tracer

class Tracer private constructor() {
    private var gesId = 0L
    private var pageId: String? = null

    @Synchronized
    internal fun trace(pageId: String) {
        gesId++
        this.pageId = pageId
    }

    @Synchronized
    fun peekGesId(): Long = gesId

    @Synchronized
    fun peekPageId(): String? = pageId

    companion object {
        @Volatile
        private var sIns: Tracer? = null

        @JvmStatic
        fun isInitialized() = sIns != null

        @JvmStatic
        fun getInstance(): Tracer = sIns ?: synchronized(this) { sIns ?: Tracer().also { sIns = it } }
    }
}
