package com.gardavio.android.armada.sdk

import com.gardavio.android.armada.api.MtrErCd

import java.util.concurrent.ConcurrentHashMap

internal object ErrorCodeStore {

    private val errorCodes = ConcurrentHashMap<Int, MtrErCd>()
    private val retryCounts = ConcurrentHashMap<Int, Int>()

    fun clear(slotId: Int) {
        errorCodes.remove(slotId)
        retryCounts.remove(slotId)
    }

    fun setRetryCount(slotId: Int, count: Int) {
        errorCodes[slotId] = MtrErCd.CFG
        retryCounts[slotId] = count
    }

    fun setErrorCode(slotId: Int, code: MtrErCd) {
        errorCodes[slotId] = code
    }

    fun getErrorCode(slotId: Int): MtrErCd {
        return errorCodes[slotId] ?: MtrErCd.N
    }

    fun getRetryCount(slotId: Int): Int {
        return retryCounts[slotId] ?: 0
    }
}
