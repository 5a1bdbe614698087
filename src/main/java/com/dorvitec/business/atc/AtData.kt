/*
 * Captures a snapshot of device and session context together with a list of touch samples, all at
 * construction time, and keeps it as serializable string fields. The init block reads locale, IP,
 * time zone offset, timestamp, network state, mobile network code, battery level and screen size.
 * It also flags whether any sample has keyword 1. If any step throws, the exception is reported,
 * and every field not yet assigned stays uninitialized, so reading it later, including through
 * toString, throws UninitializedPropertyAccessException.
 */
package com.dorvitec.business.atc

import android.content.Context
import android.text.TextUtils
import com.beauty.shooting.girl.StringFog
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.dorvitec.business.utils.NetworkUtils
import com.dorvitec.business.utils.Utility
import com.dorvitec.business.utils.Utils
import com.dorvitec.business.wwkk
import java.io.Serializable
import java.util.Locale
import java.util.TimeZone

class AtData(
  context: Context,
  typeCode: Int,
  motionEvents: java.util.ArrayList<MotionEventInfo>,
  length: Int
) : Serializable {
  lateinit var le: String
  lateinit var ip: String
  lateinit var tz: String
  lateinit var ts: String
  lateinit var nt: String
  lateinit var type: String
  lateinit var is_s: String
  lateinit var mes: java.util.ArrayList<MotionEventInfo>
  lateinit var mnc: String
  lateinit var cap: String
  lateinit var sx: String
  lateinit var sy: String
  lateinit var mlen: String

  /**
   * Joins the fields in a fixed order with decrypted separators; mes comes last and is rendered
   * through ArrayList.toString, which calls MotionEventInfo.toString for each sample.
   */
  override fun toString(): String {
    return StringFog.decrypt("") +
      le +
      StringFog.decrypt("") +
      StringFog.decrypt("") +
      ip +
      StringFog.decrypt("") +
      StringFog.decrypt("") +
      tz +
      StringFog.decrypt("") +
      StringFog.decrypt("") +
      ts + StringFog.decrypt("") +
      nt +
      StringFog.decrypt("") +
      StringFog.decrypt("") +
      type +
      StringFog.decrypt("") +
      is_s +
      StringFog.decrypt("") +
      cap +
      StringFog.decrypt("") +
      mnc +
      StringFog.decrypt("") +
      sx +
      StringFog.decrypt("") +
      sy +
      StringFog.decrypt("") +
      mlen +
      StringFog.decrypt("") +
      mes +
      StringFog.decrypt("")
  }

  init {
    try {
      this.le = Locale.getDefault().language + StringFog.decrypt("") + Locale.getDefault().country
      this.ip = NetworkUtils.getIpAddressString()
      val defaultTimeZone: TimeZone = TimeZone.getDefault()
      val rawOffset: Int = defaultTimeZone.getRawOffset()
      // Integer division truncates toward zero, so +5:30 (19800000 ms) gives 5 and -3:30 gives -3;
      // the raw offset also ignores daylight saving.
      val hour: Long = (rawOffset / 3600000).toLong()
      // The prefix is chosen by sign, while the minus of a negative hour already comes from Long's
      // own toString.
      tz = if (hour > 0) {
        StringFog.decrypt("") + hour
      } else {
        StringFog.decrypt("") + hour
      }
      this.ts = System.currentTimeMillis().toString()
      this.nt = NetworkUtils.getNetworkStateDisplayName(context)
      this.type = typeCode.toString()
      // is_s starts at "0" and becomes "1" at the first sample whose keyword is 1; the break stops
      // the scan there.
      this.is_s = 0.toString()
      // mes keeps a reference to the caller's list, not a copy, so the caller must not reuse that
      // list afterwards.
      this.mes = motionEvents
      for (i in 0 until this.mes.size) {
        var motionEventInfo: MotionEventInfo = motionEvents.get(i)
        if (motionEventInfo.keyword == 1) {
          this.is_s = 1.toString()
          break
        }
      }
      val mobileNetworkCode: String = Utility.getMncSim(wwkk.app())
      // Null or empty codes are stored as an empty literal, so mnc is always assigned when this
      // line is reached.
      this.mnc =
        if (TextUtils.isEmpty(mobileNetworkCode)) "" else mobileNetworkCode
      this.cap = WKBaseBatteryReceiver.BatteryHolder.getBatteryLevel().toString()
      this.sx = Utils.getTrueScreenWidth(wwkk.app()).toString()
      this.sy = Utils.getTrueScreenHeight(wwkk.app()).toString()
      // mlen is the gesture's full event count, passed separately because mes may be a
      // down-sampled list.
      this.mlen = length.toString()
    } catch (e: Exception) {
      e.printStackTrace()
      FirebaseCrashlytics.getInstance().recordException(e)
      wwkk.dp().recordForFirebase(StringFog.decrypt(""), StringFog.decrypt(""))
    }
  }
}
