/*
 * Collects SSPInfo items under a lock and sends them in batches; flush takes the queue under the
 * lock and sends outside it, so add never waits on sending.
 */
package com.gardavio.android.armada.utility

object SSPInfoBuffer {

    private val pending = ArrayList<SSPInfo>()

    @Synchronized
    fun add(info: SSPInfo) {
        pending.add(info)
    }

    fun flush() {
        val infos = synchronized(this) {
            ArrayList(pending).also { pending.clear() }
        }
        infos.forEach { it.sendSSP() }
    }
}
