/*
 * Buffers the samples of one touch gesture and emits a single AtData when the gesture ends.
 * ACTION_DOWN starts a fresh list and a new random group id. Every event, including the down, is
 * converted by AntiCheatCollector.collect and appended. UP or CANCEL sums the accumulated values
 * into the last sample, samples long gestures, builds the AtData, hands it on and resets the list.
 * The state lives in a singleton without synchronization, so calls must arrive on one thread in
 * event order.
 */
package com.dorvitec.business.atc

import android.content.Context
import android.view.MotionEvent
import java.util.UUID

object MotionEventProcessor {
  const val POSITION_MAIN_PAGE = 0

  private var mMotionEventInfos: java.util.ArrayList<MotionEventInfo> = java.util.ArrayList()

  /**
   * Events that arrive before any ACTION_DOWN are grouped under this startup id.
   */
  private var touchGroupId: String = UUID.randomUUID().toString()
  fun process(
    context: Context,
    motionEvent: MotionEvent,
    typeCode: Int
  ) {
    if (motionEvent.action == MotionEvent.ACTION_DOWN) {
      mMotionEventInfos = java.util.ArrayList()
      touchGroupId = UUID.randomUUID().toString()
    }
    if (mMotionEventInfos == null) return
    mMotionEventInfos!!.add(
      AntiCheatCollector.collect(
        motionEvent,
        context.resources.displayMetrics,
        touchGroupId,
        1
      )
    )
    if (motionEvent.action == MotionEvent.ACTION_UP ||
      motionEvent.action == MotionEvent.ACTION_CANCEL
    ) {
      // The last sample receives the totals; both branches below always keep the last element, so
      // the totals survive sampling.
      val info: MotionEventInfo = mMotionEventInfos!!.get(mMotionEventInfos!!.size - 1)
      var mis: Long = 0
      var mas: Long = 0
      var pvs: Long = 0
      // Null or non-numeric entries throw NumberFormatException and add zero, so the values "3",
      // "x" and "4" total 7.
      for (eventInfo in mMotionEventInfos!!) {
        try {
          mas +=
            java.lang.Long.valueOf(eventInfo.accumulated_touch_major_distance)
        } catch (ignore: NumberFormatException) {
        }
        try {
          mis +=
            java.lang.Long.valueOf(eventInfo.accumulated_touch_minor_distance)
        } catch (ignore: NumberFormatException) {
        }
        try {
          pvs +=
            java.lang.Long.valueOf(eventInfo.accumulated_pressure)
        } catch (ignore: NumberFormatException) {
        }
      }
      info.accumulated_touch_minor_distance = mis.toString()
      info.accumulated_touch_major_distance = mas.toString()
      info.accumulated_pressure = pvs.toString()
      val eventCount = mMotionEventInfos!!.size
      var list = java.util.ArrayList<MotionEventInfo>()
      // Long gestures are sampled down to the first, 20 evenly spaced and the last event
      if (mMotionEventInfos!!.size > 22) {
        list.add(
          mMotionEventInfos!![0]
        )
        // For 50 events, step is 2 and positions 2 through 40 are taken; for 23 events, step is 1
        // and positions 1 through 20 are taken.
        val step = (mMotionEventInfos!!.size - 2) / 20
        for (i in 1..20) {
          val pos = i * step
          if (pos < mMotionEventInfos!!.size) {
            list.add(
              mMotionEventInfos!![pos]
            )
          }
        }
        list.add(
          mMotionEventInfos!![mMotionEventInfos!!.size - 1]
        )
      } else {
        // The list aliases the buffer, which is safe because the reset below assigns a new list
        // instead of clearing this one.
        list = mMotionEventInfos!!
      }
      val atData = AtData(
        context,
        typeCode,
        list, eventCount
      )
      // If no processor is available, the built data is dropped without notice.
      AntiCheatCollector.getProcessor()?.saveData(atData)
      mMotionEventInfos = java.util.ArrayList()
    }
  }
}
