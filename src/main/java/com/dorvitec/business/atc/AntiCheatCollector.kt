/*
 * Turns one touch into a MotionEventInfo of strings: position, press time, pressure, touch size,
 * obscured flag, source, action, tool and device, plus the caller's group and active-area value.
 * It also sets a keyword marking touches that look synthetic. A single AntiCheatProcessor is
 * created lazily and shared.
 */
package com.dorvitec.business.atc

import android.util.DisplayMetrics
import android.view.MotionEvent

// 触摸事件采集
internal object AntiCheatCollector {

    /**
     * Volatile, with a second check inside synchronized, so only one AntiCheatProcessor is made
     * even when threads race on the first call.
     */
    @Volatile
    private var mProcessor: AntiCheatProcessor? = null

    fun getProcessor(): AntiCheatProcessor? {
        return mProcessor ?: synchronized(this) {
            mProcessor ?: AntiCheatProcessor().also { mProcessor = it }
        }
    }

    fun collect(event: MotionEvent, dm: DisplayMetrics, groupId: String, inActiveArea: Int): MotionEventInfo {
        val info = MotionEventInfo()
        info.horizontal_distance = event.rawX.toString()
        info.vertical_distance = event.rawY.toString()
        // Milliseconds since the gesture's down event; this is 0 on the down event itself.
        info.press_time = (event.eventTime - event.downTime).toString()
        info.pressure = event.pressure.toString()
        info.touch_major_distance = event.touchMajor.toString()
        info.touch_minor_distance = event.touchMinor.toString()
        // Pressure is scaled by 1000 and truncated, so 0.456 becomes 456; the touch sizes below
        // are truncated to whole pixels.
        info.accumulated_pressure = (event.pressure * 1000).toLong().toString()
        info.accumulated_touch_major_distance = event.touchMajor.toLong().toString()
        info.accumulated_touch_minor_distance = event.touchMinor.toLong().toString()
        // 1 when the system flagged the receiving window as partly or fully covered by another
        // window, otherwise 0.
        info.obscured = if (event.flags and MotionEvent.FLAG_WINDOW_IS_OBSCURED != 0) "1" else "0"
        info.source = event.source.toString()
        info.action = event.actionMasked.toString()
        // Only the first pointer's tool type is read.
        val toolType = event.getToolType(0)
        info.tool_type = toolType.toString()
        info.device_id = event.deviceId.toString()
        info.group = groupId
        info.in_active_area = inActiveArea.toString()
        // 未知输入工具或落在屏幕之外的点视为模拟点击
        val outside = event.rawX < 0 || event.rawY < 0 || event.rawX > dm.widthPixels || event.rawY > dm.heightPixels
        // Raw screen coordinates are compared with the display size, so a negative coordinate is
        // outside but a point exactly on the width or height edge is still inside.
        info.keyword = if (toolType == MotionEvent.TOOL_TYPE_UNKNOWN || outside) 1 else 0
        return info
    }
}
