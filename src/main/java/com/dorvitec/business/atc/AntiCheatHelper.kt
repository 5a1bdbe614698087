/*
 * Provides a lazily created singleton that gathers device signals for anti-cheat checks:
 * downstream bandwidth, the default proxy, accelerometer movement and touch events. init hooks app
 * foreground and background changes, so the accelerometer listener is active only while the app is
 * in front. Each sensor sample compared with the previous one can latch isMoveInSection, which
 * stays set until resetMoveState clears it. Touch events pass to MotionEventProcessor only when
 * the account init flag enables anti-cheat.
 */
package com.dorvitec.business.atc

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.Proxy
import android.os.Build
import android.os.SystemClock
import android.view.MotionEvent

import com.beauty.shooting.girl.StringFog
import com.dorvitec.business.wwkk
import com.dorvitec.business.func.apptracer.AppStateChangedListener

import java.lang.ref.WeakReference

class AntiCheatHelper private constructor() {

    companion object {
        private var mHelper: AntiCheatHelper? = null
        private var THRESHOLD_MOVE = 1f
        /**
         * Double-checked creation: the outer check skips locking once the instance exists, and the
         * inner check stops two threads that both saw null from creating two instances.
         */
        fun get(): AntiCheatHelper? {
            if (mHelper == null) {
                synchronized(AntiCheatHelper::class.java) {
                    if (mHelper == null) {
                        mHelper = AntiCheatHelper()
                    }
                }
            }
            return mHelper
        }

        /**
         * 获取网络下行带宽
         *
         * @return [Long] 当前网络下行带宽，单位是Kbps
         */
        internal fun getLinkDownstreamBandwidthKbps(): Long {
            val cm =
                wwkk.app().getSystemService(StringFog.decrypt("")) as? ConnectivityManager ?: return -1
            // -1 is returned when the service is unavailable, the API level is below M, there is
            // no active network, or the lookup throws.
            var linkDownstreamBandwidthKbps = -1
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // 获取活动网络信息
                    val network = cm.activeNetwork
                    // 获取网络性能给信息
                    if (network != null) {
                        // If getNetworkCapabilities returns null, the !! throws into the catch
                        // below, so the result stays -1.
                        linkDownstreamBandwidthKbps = cm.getNetworkCapabilities(network)!!
                            .linkDownstreamBandwidthKbps
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return linkDownstreamBandwidthKbps.toLong()
        }

        /**
         * 获取代理IP&端口
         *
         * @return [String]
         */
        fun getProxy(): String {
            // With no proxy configured, the host is null and the port is -1, so this gives
            // "null:-1".
            return Proxy.getDefaultHost() + ":" + Proxy.getDefaultPort()
        }
    }

    /**
     * 传感器相关
     */
    private var mSensorManager: SensorManager? = null
    private var mAccelerometerSensor: Sensor? = null
    private var lastUpdateTime: Long = 0
    private var lastX = 0f
    private var lastY = 0f
    private var lastZ = 0f
    /**
     * This only latches to true on a strong enough reading and never clears itself; callers reset
     * it through resetMoveState.
     */
    internal var isMoveInSection = false
        private set


    /**
     * Each call adds another state listener and another battery receiver, so this must run only
     * once.
     */
    fun init() {
        wwkk.tracer().addAppStateChangedListener(object : AppStateChangedListener {
            override fun onAppEnterForeground(
                activityName: String, topActivityRef: WeakReference<Activity?>
            ) {
                // Clears the processor's send count on every return to the foreground, before
                // sensor tracking resumes.
                AntiCheatCollector.getProcessor()?.resetSendCount()
                registerSensorEventListener()
            }

            override fun onAppEnterBackground(
                activityName: String, topActivityRef: WeakReference<Activity?>
            ) {
                unregisterSensorEventListener()
            }
        })
        registerBatteryReceiver()
    }

    fun collectMainPageInfo(event: MotionEvent) {
        // Uses identity against true, so a null init result or a null flag both count as disabled.
        if (wwkk.account().getInit()?.isAnticheat !== true) {
            return
        }
        MotionEventProcessor.process(wwkk.app().getApplicationContext(), event, 0)
    }

    internal fun resetMoveState() {
        isMoveInSection = false
    }

    /**
     * 注册传感器监听器
     *
     * @return void
     */
    private fun registerSensorEventListener() {
        // The manager is fetched once and reused across foreground cycles, while the sensor is
        // looked up again on each registration.
        if (mSensorManager == null) {
            mSensorManager =
                wwkk.app().getSystemService(StringFog.decrypt("")) as? SensorManager
        }
        mAccelerometerSensor = mSensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        mSensorManager?.registerListener(
            mSensorEventListener, mAccelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL
        )
    }

    /**
     * 反注册传感器监听器
     *
     * @return void
     */
    private fun unregisterSensorEventListener() {
        // Uses the same listener and sensor fields as registration, so the pair matches; if
        // registration never ran, the manager is null and nothing happens.
        mSensorManager?.unregisterListener(mSensorEventListener, mAccelerometerSensor)
    }

    private val mSensorEventListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            //如果不是加速度传感器的值发生变化，直接退出
            val sensor = event.sensor
            if (sensor.type != Sensor.TYPE_ACCELEROMETER) {
                return
            }
            //判断加速度传感器的值变化频率，100ms执行一次
            val curTime = SystemClock.elapsedRealtime()
            val diffTime = curTime - lastUpdateTime
            // Samples closer than 100 ms apart are dropped without updating the stored values.
            if (diffTime < 100) {
                return
            }
            lastUpdateTime = curTime
            val values = event.values
            if (values == null || values.size < 3) {
                return
            }
            val x = values[0]
            val y = values[1]
            val z = values[2]
            //然后就是计算三个轴向上面的变化率
            val deltaX = x - lastX
            val deltaY = y - lastY
            val deltaZ = z - lastZ
            lastX = x
            lastY = y
            lastZ = z
            // Because the last values start at 0, the first delta is the full reading. For
            // example, z≈9.8 over a diffTime equal to the time since boot gives a tiny move.
            val deltaAcceleration =
                Math.sqrt((deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ).toDouble())
            //数值越大移动越剧烈
            val move = deltaAcceleration / diffTime * 100
            if (move >= THRESHOLD_MOVE) {
                isMoveInSection = true
            }
        }

        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
    }

    private fun registerBatteryReceiver() {
        val receiver: BroadcastReceiver = WKBaseBatteryReceiver()
        val filter = IntentFilter()
        filter.addAction(StringFog.decrypt(""))
        wwkk.app().registerReceiver(receiver, filter)
    }
}
