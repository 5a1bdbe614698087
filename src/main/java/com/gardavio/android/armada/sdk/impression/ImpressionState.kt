/*
 * Holds tracking data for one ad impression and advances it from monitor snapshots.
 * ImpressionUpdater copies SSP and search details into a state. applyResult then folds each
 * ImpressionMonitor.Snapshot into three step machines (clickState, closeState, downloadState), a
 * one-way visible flag and four Stopwatch timers. Each machine starts pending, settles on active
 * or none at its first snapshot, and can later reach done, while each timer starts or stops on its
 * matching snapshot code. Fields are plain mutable vars with no locking, shared by the updater and
 * any other caller.
 */
package com.gardavio.android.armada.sdk.impression

import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.utility.Clock
import com.gardavio.android.armada.utility.SSPInfo

/**
 * 不加锁，线程安全须有保障
 */
class ImpressionState {
    /**
     * -1 means no row has been assigned yet; createdTime below is taken when the object is
     * constructed.
     */
    var rowId: Int = -1
    var clickState: Int = STATE_PENDING
    var closeState: Int = STATE_PENDING
    var downloadState: Int = STATE_PENDING

    var visible: Boolean = false
    var clickable: Boolean = false

    var loaded: Boolean = false
    var expired: Boolean = false

    var startTime: Long = 0L
    var createdTime = System.currentTimeMillis()
    var exposeTime: Long = 0L

    var sspType: Int = 0
    //search info
    var searchId: String? = null
    var sourceId: Int = 0
    var sspId: Int = 0
    var placementId: String? = null

    var adUnitId: String? = null
    var clickTime: Long = 0L
    var sceneType = 0

    var exposeTimer = Stopwatch()
    var visibleTimer = Stopwatch()
    var clickTimer = Stopwatch()
    var closeTimer = Stopwatch()

    companion object {
        // Codes for the step machines: pending (-1) before any snapshot, then active (1) or none
        // (0), and finally done (2), which no updater method leaves.
        private const val STATE_PENDING = -1
        private const val STATE_NONE = 0
        private const val STATE_ACTIVE = 1
        private const val STATE_DONE = 2

        fun getStatePending() = STATE_PENDING

        fun getStateActive() = STATE_ACTIVE

        fun getStateNone() = STATE_NONE

        fun getStateDone() = STATE_DONE
    }

    /**
     * Accumulates running time across start/stop cycles and counts restarts; running is null until
     * the first setRunning call.
     */
    class Stopwatch() {
        private var running: Boolean? = null
        private var startedAt = 0L
        private var totalMs = 0L
        private var count = 0

        /**
         * Seeds a stopwatch with earlier totals; running stays null, so the next start is not
         * counted as a restart.
         */
        constructor(totalMs: Long , count: Int) : this() {
            this.totalMs = totalMs
            this.count = count
        }

        private fun setCount( newCount: Int) {
            count = newCount
        }

        fun getCount() = count

        /** Sim ms đã tích lũy (bao gồm khoảng đang chạy). */
        fun getTotalMs(): Long {
            // Adds the open interval so far and, while running, moves startedAt to now so the next
            // read or stop does not add that span again. Example: started at 1000 and read at 1500
            // gives 500 with startedAt 1500; stopping at 1800 then makes 800.
            if (startedAt > 0L) {
                val dt = Clock.now() - startedAt
                if (dt > 0L) totalMs += dt
                if (running == true) startedAt = Clock.now()
            }
            return totalMs
        }

        /** Bỏ qua giá trị lặp lại; true bắt đầu đếm, false dừng và cộng dồn thời gian. */
        fun setRunning(newRunning: Boolean) {
            // The first call always goes through because running is null; later calls with the
            // same value do nothing.
            if (running != null && running == newRunning) return
            val nowMs = Clock.now()
            if (newRunning) {//chuyển sang true
                startedAt = nowMs
                // Only a false-to-true change counts, so true, false, true leaves count at 1.
                if (running != null ) setCount( getCount()+1)//false -> true
            } else {// chuyển sang false
                // A startedAt of 0 means no open interval, so a stop without a start adds nothing.
                if (startedAt > 0L) {
                    val dt = nowMs - startedAt
                    if (dt > 0L) totalMs += dt
                    startedAt = 0L
                }
            }
            running = newRunning
        }

    }

    object ImpressionUpdater {

        fun applySspInfo(state: ImpressionState ,key: SSPInfo  ) {
            state.apply {
                searchId = key.searchId
                sourceId = key.sourceId
                sspId = key.sspId
                placementId = key.placementId
            }
        }

        fun applySearch(state: ImpressionState , placementId: String?, sceneType: Int, clickTime: Long) {
            state.apply {
                adUnitId = placementId
                this.sceneType = sceneType
                // Stores elapsed time, not the timestamp: a clickTime of 3200 read when the clock
                // is at 5000 stores 1800.
                this.clickTime = Clock.now() - clickTime
            }
        }

        /**
         * Every step reads the same snapshot, and the download and visibility steps also compare
         * it against creativeId.
         */
        fun applyResult(state: ImpressionState , info: ImpressionMonitor.Snapshot, creativeId: Int) {
            applyDownload(state, info, creativeId)
            applyImpression(state, info)
            applyClick(state, info)
            applyVisibility(state, info, creativeId)
            applyClose(state, info)
        }

        private fun applyImpression(state: ImpressionState ,info: ImpressionMonitor.Snapshot) {
            // clickState follows visibility: pending becomes active if visible, else none; none
            // becomes done once visible appears; active becomes done only on a hidden code, so any
            // other code keeps it active.
            if (state.clickState == getStatePending()) {
                state.clickState = if (info.visibility()== ImpressionMonitor.Code.visible())
                    getStateActive() else getStateNone()
            } else if (state.clickState == getStateNone()) {
                state.clickState = if (info.visibility() == ImpressionMonitor.Code.visible())
                    getStateDone() else getStateNone()
            } else if (state.clickState == getStateActive()) {
                state.clickState = if (info.visibility() == ImpressionMonitor.Code.hidden())
                    getStateDone() else getStateActive()
            }
            // Codes other than visible or hidden leave the timer as it is.
            if (info.visibility() == ImpressionMonitor.Code.visible()) {
                state.visibleTimer.setRunning(true)
            } else if (info.visibility() == ImpressionMonitor.Code.hidden()) {
                state.visibleTimer.setRunning(false)
            }
        }

        private fun applyClick(state: ImpressionState , info: ImpressionMonitor.Snapshot) {
            // closeState follows click status through the same pending, none and active steps,
            // with clickOff ending the active phase.
            if (state.closeState == getStatePending()) {
                state.closeState = if (info.clickStatus() == ImpressionMonitor.Code.clickOn())
                    getStateActive() else getStateNone()
            } else if (state.closeState == getStateNone()) {
                state.closeState = if (info.clickStatus() == ImpressionMonitor.Code.clickOn())
                    getStateDone() else getStateNone()
            } else if (state.closeState == getStateActive()) {
                state.closeState = if (info.clickStatus() == ImpressionMonitor.Code.clickOff())
                    getStateDone() else getStateActive()
            }
            if (info.clickStatus() == ImpressionMonitor.Code.clickOn()) {
                state.clickTimer.setRunning(true)
            } else if (info.clickStatus() == ImpressionMonitor.Code.clickOff()) {
                state.clickTimer.setRunning(false)
            }
        }

        private fun applyDownload(state: ImpressionState , info: ImpressionMonitor.Snapshot, creativeId: Int) {
            // A creativeId of 0 skips both the download state and the expose timer.
            if (creativeId == 0) {
                return
            }
            if (state.downloadState == getStatePending()) {
                state.downloadState = if (info.activeCreativeId() == creativeId)
                    getStateActive() else getStateNone()
            } else if (state.downloadState == getStateNone()) {
                state.downloadState = if (info.activeCreativeId() == creativeId)
                    getStateDone() else getStateNone()
            } else if (state.downloadState == getStateActive()) {
                // Unlike the other two machines, any active creative id other than this one ends
                // the active phase.
                state.downloadState = if (info.activeCreativeId() != creativeId)
                    getStateDone() else getStateActive()
            }
            // If the id matches both the inactive and the active creative, the stop wins.
            if (info.inactiveCreativeId() == creativeId) {
                state.exposeTimer.setRunning(false)
            } else if (info.activeCreativeId() == creativeId) {
                state.exposeTimer.setRunning(true)
            }
        }

        private fun applyVisibility(state: ImpressionState , info: ImpressionMonitor.Snapshot, creativeId: Int) {
            // Once set, visible is never cleared here; it turns true only on a snapshot that is
            // visible, has click status on and has this creative active.
            if (!state.visible) {
                state.visible = (info.visibility() == ImpressionMonitor.Code.visible()
                        && info.clickStatus() == ImpressionMonitor.Code.clickOn()
                        && info.activeCreativeId() == creativeId)
            }
        }

        private fun applyClose(state: ImpressionState ,info: ImpressionMonitor.Snapshot) {
            // Close codes drive only closeTimer; no state field changes.
            if (info.closeStatus() == ImpressionMonitor.Code.closeOff()) {
                state.closeTimer.setRunning(false)
            } else if (info.closeStatus() == ImpressionMonitor.Code.closeOn()) {
                state.closeTimer.setRunning(true)
            }
        }

    }

    /**
     * Concatenates most fields, each preceded by a string from StringFog.decrypt, and leaves out
     * adUnitId, clickTime, sceneType and the timers.
     */
    override fun toString(): String {
        return StringFog.decrypt("") + rowId + StringFog.decrypt("") + clickState +
                StringFog.decrypt("") + closeState + StringFog.decrypt("") + downloadState +
                StringFog.decrypt("") + visible + StringFog.decrypt("") + clickable +
                StringFog.decrypt("") + loaded + StringFog.decrypt("") + expired +
                StringFog.decrypt("") + startTime + StringFog.decrypt("") +
                createdTime + StringFog.decrypt("") + exposeTime +
                StringFog.decrypt("") + sspType + StringFog.decrypt("") + searchId +
                StringFog.decrypt("") + StringFog.decrypt("") + sourceId +
                StringFog.decrypt("") + sspId + StringFog.decrypt("") + placementId +
                StringFog.decrypt("") + StringFog.decrypt("")

    }
}
