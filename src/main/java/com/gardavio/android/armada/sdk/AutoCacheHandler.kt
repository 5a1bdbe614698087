/*
 * Triggers automatic ad loading for a placement on the main looper, either at once or after a
 * random delay. For a delay, scheduleRequest posts a message carrying the placement in a Bundle,
 * and handleMessage unpacks it and calls requestAd. requestAd gives up under low memory or when
 * the network check fails. Otherwise it hands a visible MaterialLoadSession of type AT to the
 * placement's source, found through ArmadaManager.
 */
package com.gardavio.android.armada.sdk

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.beauty.shooting.girl.StringFog
import com.gardavio.android.armada.api.MaterialRequestType
import com.gardavio.android.armada.utility.AppLog
import com.gardavio.android.armada.utility.DeviceInfoUtils
import java.util.Random

class AutoCacheHandler(context: Context) : Handler(context.mainLooper) {

    companion object {
        /**
         * Every message uses this one code, so removeMessages in scheduleRequest drops any pending
         * request on this handler, whatever its placement.
         */
        private var messageWhat = 1
        private var extraKey = StringFog.decrypt("")
    }

    override fun handleMessage(msg: Message) {
        msg.data?.let { bundle ->
            val placement = bundle.getInt(extraKey, 0)
            // A missing key reads as the default 0, so such a message, like any placement of 0 or
            // below, requests nothing.
            if (placement > 0) {
                requestAd(placement)
            }
        }
    }

    private fun requestAd(placement: Int) {
        ArmadaManager.sHostContext?.let { context ->
            (context.getSystemService(StringFog.decrypt("")) as ActivityManager?)?.let {
                val outInfo = ActivityManager.MemoryInfo()
                it.getMemoryInfo(outInfo)
                if (outInfo.lowMemory) {
                    return
                }
            }
            val session = MaterialLoadSession(placement)
            session.isVisible = true
            session.requestType = MaterialRequestType.AT
            if (!DeviceInfoUtils.isWifiOrNot2G(context)) {
                return
            }
            val source = ArmadaManager.getInstance().findAdsSource(placement)
            // With no source found for the placement nothing loads, and this is logged only in
            // debug mode.
            if (source != null) {
                source.replaceSession(context, session)
            } else if (ArmadaManager.sDebugMode) {
                AppLog.error(AdSlot(placement), StringFog.decrypt(""))
            }
        }
    }

    fun scheduleRequest(placement: Int) {
        if (ArmadaManager.randomAutoCache) {
            // rand auto cache time
            val delay: Long = Random().nextInt(300) * 1000L
            if (ArmadaManager.sDebugMode) {
                AppLog.error(AdSlot(placement), StringFog.decrypt("") + delay)
            }
            removeMessages(messageWhat)
            val msg = Message()
            msg.what = messageWhat
            val bundle = Bundle()
            bundle.putInt(extraKey, placement)
            msg.data = bundle
            sendMessageDelayed(msg, delay)
        } else {
            requestAd(placement)
        }
    }

}
