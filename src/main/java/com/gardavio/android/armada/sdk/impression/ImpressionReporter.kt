/*
 * Flattens one ImpressionState into a map with snake_case keys and hands it to the data collector
 * as an impression event; nothing is sent while ArmadaManager.sDataCollect is null.
 */
package com.gardavio.android.armada.sdk.impression

import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * 上报一条展示记录；live 为 false 表示上次运行遗留的记录
 */
object ImpressionReporter {

    fun report(state: ImpressionState, live: Boolean) {
        // A new map is built on every call, so one report's entries never carry over into the
        // next.
        val map = HashMap<String, Any?>()
        map["live"] = live
        // The impression_state key carries the row id, not a state code.
        map["impression_state"] = state.rowId
        map["click_state"] = state.clickState
        map["close_state"] = state.closeState
        map["download_state"] = state.downloadState
        map["visible"] = state.visible
        map["clickable"] = state.clickable
        map["loaded"] = state.loaded
        map["expired"] = state.expired
        map["start_time"] = state.startTime
        map["created_time"] = state.createdTime
        map["expose_time"] = state.exposeTime
        map["ssp_type"] = state.sspType
        map["search_id"] = state.searchId
        map["source_id"] = state.sourceId
        map["ssp_id"] = state.sspId
        map["placement_id"] = state.placementId
        map["ad_unit_id"] = state.adUnitId
        map["scene_type"] = state.sceneType
        map["click_time"] = state.clickTime
        // Each timer adds two entries, its accumulated milliseconds and its count, so the four
        // timers contribute eight keys.
        map["expose_ms"] = state.exposeTimer.getTotalMs()
        map["expose_count"] = state.exposeTimer.getCount()
        map["visible_ms"] = state.visibleTimer.getTotalMs()
        map["visible_count"] = state.visibleTimer.getCount()
        map["click_ms"] = state.clickTimer.getTotalMs()
        map["click_count"] = state.clickTimer.getCount()
        map["close_ms"] = state.closeTimer.getTotalMs()
        map["close_count"] = state.closeTimer.getCount()
        ArmadaManager.sDataCollect?.recordData("impression", map)
    }
}
