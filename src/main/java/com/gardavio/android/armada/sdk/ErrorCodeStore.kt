/*
 * Keeps a per-slot error code and retry count in concurrent maps, so any thread can record or read
 * them.
 */
package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.api.MaterialErrorCode

import java.util.concurrent.ConcurrentHashMap

internal object ErrorCodeStore {

    private val errorCodes = ConcurrentHashMap<Int, MaterialErrorCode>()
    private val retryCounts = ConcurrentHashMap<Int, Int>()

    fun clear(slotId: Int) {
        errorCodes.remove(slotId)
        retryCounts.remove(slotId)
    }

    /**
     * Recording a retry count also sets the slot's error code to CFG.
     */
    fun setRetryCount(slotId: Int, count: Int) {
        errorCodes[slotId] = MaterialErrorCode.CFG
        retryCounts[slotId] = count
    }

    fun setErrorCode(slotId: Int, code: MaterialErrorCode) {
        errorCodes[slotId] = code
    }

    /**
     * A slot with nothing recorded reports N here and a retry count of 0.
     */
    fun getErrorCode(slotId: Int): MaterialErrorCode {
        return errorCodes[slotId] ?: MaterialErrorCode.N
    }

    fun getRetryCount(slotId: Int): Int {
        return retryCounts[slotId] ?: 0
    }
}
